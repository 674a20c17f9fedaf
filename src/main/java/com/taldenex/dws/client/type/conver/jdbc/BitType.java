package com.taldenex.dws.client.type.conver.jdbc;

import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.type.conver.IConvert;

/**
 * Bit columns: a Boolean or number to its bits, left-padded with zeros to the column's length, the
 * text the ?::bit(n) cast of the insert statement takes; bit strings such as "0101" pass as given.
 */
public class BitType implements IConvert<Object, Object> {
    private final Column column;

    public BitType(TableConfig config, Column column) {
        this.column = column;
    }

    @Override
    public Object convert(Object data) {
        if (!(data instanceof Boolean || data instanceof Number)) {
            return data;
        }
        String bits = data instanceof Boolean ? ((Boolean) data ? "1" : "0") : Long.toBinaryString(((Number) data).longValue());
        StringBuilder padded = new StringBuilder();
        for (int i = bits.length(); i < column.getPrecision(); i++) {
            padded.append('0');
        }
        return padded.append(bits).toString();
    }
}
