package com.taldenex.dws.client.op;

import com.taldenex.dws.client.model.Record;

import java.util.BitSet;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Reads the rows equal to the columns set in its record; null selected columns read them all.
 */
@Getter
@AllArgsConstructor
public class Scan {
    private final Record record;

    private final BitSet selectedColumns;
}
