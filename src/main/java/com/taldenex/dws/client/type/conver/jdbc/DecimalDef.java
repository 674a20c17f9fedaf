package com.taldenex.dws.client.type.conver.jdbc;

/**
 * What an empty value written to a decimal column becomes
 */
public enum DecimalDef {
    /**
     * null
     */
    NULL,
    /**
     * 0
     */
    ZERO,
    /**
     * the value of WRITE_FORMAT_DECIMAL_DEF_CUSTOM
     */
    CUSTOM
}
