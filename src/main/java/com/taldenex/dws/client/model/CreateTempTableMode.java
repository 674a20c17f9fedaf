package com.taldenex.dws.client.model;

/**
 * How the staging table of a copy is created
 *
 */
public enum CreateTempTableMode {
    /**
     * create temp table ... like the target
     */
    LIKE,
    /**
     * create temp table ... as select from the target
     */
    AS,
    /**
     * like the target, with the configured including, with and distribute clauses
     */
    CUSTOM
}
