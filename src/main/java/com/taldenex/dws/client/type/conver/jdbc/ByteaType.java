/*
 * Encodes strings bound for bytea columns as UTF-8, so "é" becomes two bytes. Byte arrays and all
 * other values pass unchanged, and config and column are ignored.
 */
package com.taldenex.dws.client.type.conver.jdbc;

import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.type.conver.IConvert;

import java.nio.charset.StandardCharsets;

/**
 * Bytea columns: a String to its UTF-8 bytes.
 */
public class ByteaType implements IConvert<Object, Object> {
    public ByteaType(TableConfig config, Column column) {
    }

    @Override
    public Object convert(Object data) {
        return data instanceof String ? ((String) data).getBytes(StandardCharsets.UTF_8) : data;
    }
}
