package com.taldenex.dws.client.type.conver.jdbc;

import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.type.conver.IConvert;

/**
 * Converter of the column type its name says.
 */
public class OtherType implements IConvert<Object, Object> {
    private final TableConfig config;

    private final Column column;

    public OtherType(TableConfig config, Column column) {
        this.config = config;
        this.column = column;
    }

    @Override
    public Object convert(Object data) {
        return data;
    }
}
