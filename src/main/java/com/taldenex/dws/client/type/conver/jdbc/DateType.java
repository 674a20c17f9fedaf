/*
 * Hands every value to Dates with date set to true, so the year-0000 and number rules apply, and
 * wraps the resulting epoch milliseconds in java.sql.Date. The config and column kept here feed
 * the pattern lookup.
 */
package com.taldenex.dws.client.type.conver.jdbc;

import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_STRING_TO_DATE;

import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.type.conver.IConvert;

/**
 * Date columns: strings by WRITE_FORMAT_STRING_TO_DATE and numbers to java.sql.Date, as Dates says.
 */
public class DateType implements IConvert<Object, Object> {
    private final TableConfig config;

    private final Column column;

    public DateType(TableConfig config, Column column) {
        this.config = config;
        this.column = column;
    }

    @Override
    public Object convert(Object data) {
        return Dates.convert(data, config, column, WRITE_FORMAT_STRING_TO_DATE, true, java.sql.Date::new);
    }
}
