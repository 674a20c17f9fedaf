/*
 * Turns values for bool columns into Boolean where a rule fits and passes anything else on. Config
 * and column are ignored.
 */
package com.taldenex.dws.client.type.conver.jdbc;

import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.type.conver.IConvert;

import java.math.BigDecimal;

/**
 * Bool columns: "true"/"false", numbers and numeric strings (non-zero is true) to Boolean.
 */
public class BoolType implements IConvert<Object, Object> {
    public BoolType(TableConfig config, Column column) {
    }

    @Override
    public Object convert(Object data) {
        if (data instanceof String) {
            String value = ((String) data).trim();
            // Case-insensitive after trimming, so " TRUE " gives true.
            if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                return Boolean.valueOf(value);
            }
            // Only plain decimals match, so "2.5" goes on to become true and "0" false, while
            // "yes" or "1e3" stay strings.
            data = value.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(value) : data;
        }
        return data instanceof Number ? ((Number) data).doubleValue() != 0 : data;
    }
}
