package com.taldenex.dws.client.model;

/**
 * Kind of staging table, placed before "temp table"
 *
 */
public enum TempType {
    /**
     * An ordinary temp table
     */
    COMMON("");

    private final String value;

    TempType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
