/*
 * Hands every value to Dates with date set to true and wraps the epoch milliseconds in
 * java.sql.Timestamp. With WRITE_FORMAT_NUMBER_TO_DATE on and the days unit, the Integer 1 becomes
 * the start of the day after epoch day 0 in the JVM's time zone.
 */
package com.taldenex.dws.client.type.conver.jdbc;

import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_STRING_TO_TIMESTAMP;

import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.type.conver.IConvert;

/**
 * Timestamp columns: strings by WRITE_FORMAT_STRING_TO_TIMESTAMP and numbers to Timestamp, as Dates
 * says.
 */
public class TimestampType implements IConvert<Object, Object> {
    private final TableConfig config;

    private final Column column;

    public TimestampType(TableConfig config, Column column) {
        this.config = config;
        this.column = column;
    }

    @Override
    public Object convert(Object data) {
        return Dates.convert(data, config, column, WRITE_FORMAT_STRING_TO_TIMESTAMP, true, java.sql.Timestamp::new);
    }
}
