package com.taldenex.dws.client.type.conver.jdbc;

import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_DATE_0000;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_DATE_STRING_FORMAT;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_INT_TO_DATE_TYPE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_LONG_TO_DATE_TYPE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_NUMBER_STRING_TO_DATE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_NUMBER_TO_DATE;

import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.config.ConfigOp;
import com.taldenex.dws.client.exception.InvalidException;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.model.NumberDateType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.LongFunction;

/**
 * The rules the date, timestamp and time converters share. A value they convert becomes epoch
 * milliseconds, read in the JVM's time zone, which the converter's type wraps.
 */
final class Dates {
    private Dates() {
    }

    /**
     * Converts a string by its pattern: the column's own in WRITE_FORMAT_DATE_STRING_FORMAT (a map
     * of column name to pattern), else the type's format op; a string without pattern passes
     * through. Only for dates and timestamps (date true): a year 0000 string with
     * WRITE_FORMAT_DATE_0000 is written as null, which the server cannot store otherwise, and with
     * WRITE_FORMAT_NUMBER_TO_DATE an Integer or Long counts WRITE_FORMAT_INT_TO_DATE_TYPE or
     * WRITE_FORMAT_LONG_TO_DATE_TYPE units, a numeric string, with
     * WRITE_FORMAT_NUMBER_STRING_TO_DATE, long ones.
     */
    static Object convert(Object data, TableConfig config, Column column, ConfigOp<String> format,
                          boolean date, LongFunction<Object> type) {
        boolean numbers = date && config.get(WRITE_FORMAT_NUMBER_TO_DATE);
        if (data instanceof String) {
            String value = (String) data;
            if (date && config.get(WRITE_FORMAT_DATE_0000) && value.startsWith("0000")) {
                return null;
            }
            if (numbers && config.get(WRITE_FORMAT_NUMBER_STRING_TO_DATE) && value.matches("-?\\d{1,18}")) {
                data = Long.valueOf(value);
            } else {
                String pattern = config.get(WRITE_FORMAT_DATE_STRING_FORMAT).getOrDefault(column.getName(), config.get(format));
                try {
                    return pattern == null ? data : type.apply(new SimpleDateFormat(pattern).parse(value).getTime());
                } catch (ParseException e) {
                    throw new InvalidException(e);
                }
            }
        }
        if (numbers && (data instanceof Integer || data instanceof Long)) {
            long number = ((Number) data).longValue();
            NumberDateType unit = config.get(data instanceof Integer ? WRITE_FORMAT_INT_TO_DATE_TYPE : WRITE_FORMAT_LONG_TO_DATE_TYPE);
            return type.apply(unit == NumberDateType.MS ? number
                : LocalDate.ofEpochDay(number).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        return data;
    }
}
