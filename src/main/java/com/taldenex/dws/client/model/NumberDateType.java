package com.taldenex.dws.client.model;

/**
 * What a number written to a date column counts
 *
 */
public enum NumberDateType {
    /**
     * Days since 1970-01-01
     */
    DAYS,
    /**
     * Milliseconds since the epoch
     */
    MS
}
