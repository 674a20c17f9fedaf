package com.taldenex.dws.client.model;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Objects;

/**
 * Key of record column
 *
 */
public class ColumnKey implements Serializable {
    /**
     * Indicate whether the column is filled
     */
    private BitSet columnBit;

    /**
     * Indicate whether the column is added to the null value list
     */
    private BitSet ignoreUpdateBit;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ColumnKey columnKey = (ColumnKey) o;
        // Both bitsets take part, so records that fill the same columns with the same ignore flags
        // give equal keys.
        return Objects.equals(columnBit, columnKey.columnBit) && Objects.equals(ignoreUpdateBit, columnKey.ignoreUpdateBit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnBit, ignoreUpdateBit);
    }

    /**
     * The bitsets are kept by reference; changing them after this key is used in a hash map
     * changes its hash.
     */
    public ColumnKey(BitSet columnBit, BitSet ignoreUpdateBit) {
        this.columnBit = columnBit;
        this.ignoreUpdateBit = ignoreUpdateBit;
    }
}
