package com.taldenex.dws.client.model;

/**
 * Write mode
 *
 */
public enum WriteMode {
    /**
     * Automatic policy: uses upsert when there are fewer records than the copy write batch size, otherwise COPY UPSERT
     */
    AUTO,

    /**
     * Use COPY MERGE to write data
     */
    COPY_MERGE,

    /**
     * Use copy to write data. If a primary key exists, the data is overwritten.
     */
    COPY_UPSERT,

    /**
     * Only use upsert to write data
     */
    UPSERT
}
