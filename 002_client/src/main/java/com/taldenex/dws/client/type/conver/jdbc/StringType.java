package com.taldenex.dws.client.type.conver.jdbc;

import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.type.conver.IConvert;

/**
 * Converter of the column type its name says.
 */
public class StringType implements IConvert<Object, Object> {
    private final TableConfig config;

    public StringType(TableConfig config) {
        this.config = config;
    }

    @Override
    public Object convert(Object data) {
        return data;
    }
}
