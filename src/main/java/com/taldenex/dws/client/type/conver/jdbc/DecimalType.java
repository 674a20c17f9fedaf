/*
 * Converts strings bound for decimal columns to BigDecimal and keeps their scale, so "12.50" stays
 * 12.50. Non-strings pass unchanged.
 */
package com.taldenex.dws.client.type.conver.jdbc;

import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_DECIMAL_DEF_CUSTOM;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_DECIMAL_DEF_TYPE;

import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.type.conver.IConvert;

import java.math.BigDecimal;

/**
 * Decimal columns: an empty string as WRITE_FORMAT_DECIMAL_DEF_TYPE says, numeric strings to BigDecimal.
 */
public class DecimalType implements IConvert<Object, Object> {
    private final TableConfig config;

    public DecimalType(TableConfig config) {
        this.config = config;
    }

    @Override
    public Object convert(Object data) {
        if (!(data instanceof String)) {
            return data;
        }
        String value = (String) data;
        // Only an empty string gets the default. " " is not empty, so it fails to parse and comes
        // back as " ".
        if (value.isEmpty()) {
            DecimalDef def = config.get(WRITE_FORMAT_DECIMAL_DEF_TYPE);
            // ZERO gives "0" and CUSTOM the configured text. NULL, or any other value, gives null,
            // which is returned without parsing.
            value = def == DecimalDef.ZERO ? "0" : def == DecimalDef.CUSTOM ? config.get(WRITE_FORMAT_DECIMAL_DEF_CUSTOM) : null;
        }
        try {
            return value == null ? null : new BigDecimal(value);
        } catch (NumberFormatException e) {
            // An unparseable value, including an unparseable custom default, is returned as its
            // string.
            return value;
        }
    }
}
