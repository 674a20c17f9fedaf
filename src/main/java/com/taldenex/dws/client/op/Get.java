package com.taldenex.dws.client.op;

import com.taldenex.dws.client.model.Record;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Reads one row by the primary key set in its record.
 */
@Getter
@AllArgsConstructor
public class Get {
    private final Record record;
}
