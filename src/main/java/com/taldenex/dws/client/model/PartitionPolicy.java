package com.taldenex.dws.client.model;

/**
 * Partition policy of writes
 *
 */
public enum PartitionPolicy {
    /**
     * Partitions follow the load
     */
    DYNAMIC
}
