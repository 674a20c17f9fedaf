package com.taldenex.dws.client.type.conver.jdbc;

import com.huawei.gauss200.jdbc.util.PGobject;
import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.exception.InvalidException;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.type.conver.IConvert;

import java.sql.SQLException;

/**
 * Other columns (json, jsonb, point, varbit, ...): a value to a PGobject of the column's type name
 * holding the value's text.
 */
public class OtherType implements IConvert<Object, Object> {
    private final Column column;

    public OtherType(TableConfig config, Column column) {
        this.column = column;
    }

    @Override
    public Object convert(Object data) {
        if (data == null || data instanceof PGobject) {
            return data;
        }
        PGobject object = new PGobject();
        object.setType(column.getTypeName());
        try {
            object.setValue(data.toString());
        } catch (SQLException e) {
            throw new InvalidException(e);
        }
        return object;
    }
}
