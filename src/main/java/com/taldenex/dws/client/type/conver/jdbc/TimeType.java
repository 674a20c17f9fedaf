package com.taldenex.dws.client.type.conver.jdbc;

import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_STRING_TO_TIME;

import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.type.conver.IConvert;

import java.time.Instant;
import java.time.ZoneId;

/**
 * Time columns: strings by WRITE_FORMAT_STRING_TO_TIME to a LocalTime, which keeps the
 * milliseconds in a copy too, as Dates says.
 */
public class TimeType implements IConvert<Object, Object> {
    private final TableConfig config;

    private final Column column;

    public TimeType(TableConfig config, Column column) {
        this.config = config;
        this.column = column;
    }

    @Override
    public Object convert(Object data) {
        return Dates.convert(data, config, column, WRITE_FORMAT_STRING_TO_TIME, false,
            ms -> Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalTime());
    }
}
