/*
 * Writes batch timings as debug log lines, one per call, tagged with the table name and
 * milliseconds; nothing is aggregated or stored.
 */
package com.taldenex.dws.client.util;

import com.taldenex.dws.client.model.TableName;

import lombok.extern.slf4j.Slf4j;

/**
 * Reports the cost of batch writes.
 */
@Slf4j
public class Metrics {
    public static void addBatchCost(TableName tableName, long costMs) {
        log.debug("metric add_batch_cost table={} ms={}", tableName, costMs);
    }

    public static void executeBatchCost(TableName tableName, long costMs) {
        log.debug("metric execute_batch_cost table={} ms={}", tableName, costMs);
    }
}
