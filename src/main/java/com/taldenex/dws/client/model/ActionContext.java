/*
 * Carries one batch's table config, schema and log flag, all fixed at construction, and two
 * running minimums that callers lower record by record through the update methods.
 */
package com.taldenex.dws.client.model;

import com.taldenex.dws.client.TableConfig;

/**
 * What a batch is written with: its table's config and schema, and the earliest data and submit
 * times of its records.
 *
 */
public class ActionContext {
    private final TableConfig tableConfig;

    private final TableSchema tableSchema;

    private final boolean logEnable;

    /**
     * Starts at Long.MAX_VALUE so the first update always sets it, and a context that is never
     * updated reports Long.MAX_VALUE. Updates of 500 and then 300 leave 300.
     */
    private long minDataTime = Long.MAX_VALUE;

    private long minSubmitTime = Long.MAX_VALUE;

    public ActionContext(TableConfig tableConfig, TableSchema tableSchema, boolean logEnable) {
        this.tableConfig = tableConfig;
        this.tableSchema = tableSchema;
        this.logEnable = logEnable;
    }

    public TableConfig getTableConfig() {
        return tableConfig;
    }

    public TableSchema getTableSchema() {
        return tableSchema;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    public void updateMinDataTime(long dataTime) {
        minDataTime = Math.min(minDataTime, dataTime);
    }

    /**
     * Follows the same rule as the data time: only a smaller value replaces the current one.
     */
    public void updateMinSubmitTime(long submitTime) {
        minSubmitTime = Math.min(minSubmitTime, submitTime);
    }

    public long getMinDataTime() {
        return minDataTime;
    }

    public long getMinSubmitTime() {
        return minSubmitTime;
    }
}
