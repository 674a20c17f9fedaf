package com.taldenex.dws.client.util;

import com.taldenex.dws.client.model.Column;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A column and its index in the schema.
 */
@Getter
@AllArgsConstructor
public class ColumnIndex {
    private final Column column;

    private final int index;
}
