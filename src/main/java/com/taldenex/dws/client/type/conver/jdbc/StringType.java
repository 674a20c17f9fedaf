package com.taldenex.dws.client.type.conver.jdbc;

import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_STRING_U0000;

import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.type.conver.IConvert;
import com.taldenex.dws.client.util.IdentifierUtil;

/**
 * String columns: the NUL character, which the server cannot store in text, is dropped with
 * WRITE_FORMAT_STRING_U0000.
 */
public class StringType implements IConvert<Object, Object> {
    private final TableConfig config;

    public StringType(TableConfig config) {
        this.config = config;
    }

    @Override
    public Object convert(Object data) {
        return data instanceof String && config.get(WRITE_FORMAT_STRING_U0000) ? IdentifierUtil.replaceValue((String) data) : data;
    }
}
