/*
 * Turns values for bigint columns into Long where it can and otherwise passes the value on
 * unchanged. The column argument is ignored.
 */
package com.taldenex.dws.client.type.conver.jdbc;

import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_DATE_LONG_AS_EPOCH_MS;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_NUMBER_TO_DATE;

import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.type.conver.IConvert;

import java.util.Date;

/**
 * Bigint columns: a date or timestamp to epoch milliseconds with WRITE_FORMAT_DATE_LONG_AS_EPOCH_MS and
 * its rel WRITE_FORMAT_NUMBER_TO_DATE on, numeric strings to Long.
 */
public class BigIntType implements IConvert<Object, Object> {
    private final TableConfig config;

    public BigIntType(TableConfig config, Column column) {
        this.config = config;
    }

    @Override
    public Object convert(Object data) {
        // Checked before the string case and needs both flags on. java.sql.Date and Timestamp
        // extend java.util.Date, so they are caught here too.
        if (data instanceof Date && config.get(WRITE_FORMAT_NUMBER_TO_DATE) && config.get(WRITE_FORMAT_DATE_LONG_AS_EPOCH_MS)) {
            return ((Date) data).getTime();
        }
        try {
            // Trims the string first, so " 42 " becomes 42L. "4.2" or "abc" throws and comes back
            // as the original string.
            return data instanceof String ? Long.valueOf(((String) data).trim()) : data;
        } catch (NumberFormatException e) {
            return data;
        }
    }
}
