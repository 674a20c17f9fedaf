package com.taldenex.dws.client.model;

/**
 * What a write does when its primary key already exists
 *
 */
public enum ConflictStrategy {
    /**
     * Update the existing row
     */
    INSERT_OR_UPDATE,
    /**
     * Keep the existing row
     */
    INSERT_OR_IGNORE
}
