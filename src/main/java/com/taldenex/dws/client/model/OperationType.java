package com.taldenex.dws.client.model;

/**
 * Record operation type
 *
 */
public enum OperationType {
    /**
     * Deletion
     */
    DELETE,
    /**
     * Insert/Update
     */
    UPSERT
}
