package com.taldenex.dws.client.model;

import com.taldenex.dws.client.exception.InvalidException;
import com.taldenex.dws.client.util.AssertUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Recording data write
 *
 */
public class Record implements Serializable {
    /**
     * Empty string
     */
    public final static String EMPTY = "";

    /**
     * Table structure information
     */
    private final TableSchema schema;

    /**
     * Operation Type
     */
    private OperationType type = OperationType.UPSERT;

    /**
     * Column value
     */
    private final Object[] values;

    /**
     * Indicate whether the column is filled
     */
    private final BitSet columnBit;

    /**
     * Indicate whether the null value list is added
     */
    private final BitSet ignoreUpdate;

    /**
     * When the record was made
     */
    private final long dataTime = System.currentTimeMillis();

    /**
     * When the record was handed to the client
     */
    private long submitTime = dataTime;

    /**
     * Obtain the primary key
     *
     * @return
     */
    public Record getRecordKey() {
        // Returns a new record holding only the primary-key columns, with the same operation type.
        Record result = new Record(schema);
        result.type = type;
        List<String> keyNames = schema.getPrimaryKeyNames();
        // The key record is built only when the table has key columns and at least one of them is
        // set; otherwise this record itself is returned.
        if (!keyNames.isEmpty() && !EMPTY.equals(keyNames.stream().filter(this::isSet).findAny().orElse(EMPTY))) {
            for (String name : keyNames) {
                Integer index = schema.getColumnIndex(name);
                // Unset key columns are copied as null and still marked as filled in the result.
                result.setValue(index, values[index]);
            }
        } else {
            return this;
        }
        return result;
    }

    public OperationType getType() {
        return type;
    }

    /**
     * Constructor for creating a record
     *
     */
    public Record(TableSchema schema) {
        AssertUtil.nonNull(schema, new InvalidException("schema is null"));

        this.schema = schema;
        // Values and both bitsets are sized by the column count at construction time.
        this.columnBit = new BitSet(schema.getColumns().size());
        this.ignoreUpdate = new BitSet(schema.getColumns().size());
        this.values = new Object[schema.getColumns().size()];
    }

    /**
     * Constructor for creating a record
     *
     * @param schema table structure information
     * @param type   type of table operation
     */
    public Record(TableSchema schema, OperationType type) {
        this(schema);

        // The one-argument constructor defaults the type to UPSERT; here a null type is rejected.
        AssertUtil.nonNull(type, new InvalidException("operation type is null"));

        this.type = type;
    }

    /**
     * Obtain the table structure information
     *
     * @return
     */
    public TableSchema getTableSchema() {
        return schema;
    }

    /**
     * Set the field value
     *
     * @param index index of the column in the table
     * @param value
     * @return
     */
    public Record setValue(int index, Object value) {
        return setValue(index, value, false);
    }

    /**
     * Set the field value
     *
     * @param name         column name
     * @param value
     * @param ignoreUpdate indicates whether the nullable column is required. In most cases, set this parameter to false.
     * @return
     */
    public Record setValue(String name, Object value, boolean ignoreUpdate) {
        return setValue(getAndCheckIndex(name), value, ignoreUpdate);
    }

    /**
     * Set the field value
     *
     * @param index        index of the column in the table
     * @param value
     * @param ignoreUpdate indicates whether the nullable column is required. In most cases, set this parameter to false.
     * @return
     */
    public Record setValue(int index, Object value, boolean ignoreUpdate) {
        checkIdx(index);

        this.values[index] = schema.getColumnConverts() == null ? value : schema.getColumnConverts().get(index).convert(value);
        // Setting any value, null included, marks the column as filled.
        this.columnBit.set(index);

        // This method only ever sets the ignore flag, never clears it, so a later call with false
        // keeps an earlier true.
        if (ignoreUpdate) {
            this.ignoreUpdate.set(index);
        }

        return this;
    }

    /**
     * Obtain the field value
     *
     * @param index index of the column in the table
     * @return
     */
    public Object getValue(int index) {
        checkIdx(index);

        return this.values[index];
    }

    /**
     * Obtain the field value
     *
     * @param name column name
     * @return
     */
    public Object getValue(String name) {
        return getValue(getAndCheckIndex(name));
    }

    private Integer getAndCheckIndex(String name) {
        Integer index = this.schema.getColumnIndex(name);
        // Unknown names already throw inside getColumnIndex; this check guards the returned index.
        checkIdx(index);

        return index;
    }

    /**
     * Check whether the field value is set
     *
     * @param name column name
     * @return
     */
    public boolean isSet(String name) {
        Integer index = getAndCheckIndex(name);
        return this.columnBit.get(index);
    }

    /**
     * A nullable column is required. In most cases, this parameter is set to false.
     *
     * @param name column name
     * @return
     */
    public boolean isIgnoreUpdate(String name) {
        Integer index = getAndCheckIndex(name);
        return this.ignoreUpdate.get(index);
    }

    private void checkIdx(int i) {
        // Valid indexes run from 0 to the column count minus 1; for example, 3 columns allow 0, 1
        // and 2.
        AssertUtil.isTrue(i < this.values.length && i >= 0, new InvalidException("not allowed i " + i));
    }

    /**
     * Cover data with the same schema and primary key as the current record.
     *
     * @param newRecord
     */
    public void cover(Record newRecord) {
        // The schemas must match by table name and column list.
        if (!this.schema.equals(newRecord.schema)) {
            throw new InvalidException("schema not match");
        }

        // Only the columns filled in newRecord overwrite values here; the others keep their
        // current values, and ignore flags can be added but not removed.
        newRecord.columnBit.stream().forEach(i -> setValue(i, newRecord.getValue(i), newRecord.ignoreUpdate.get(i)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Record)) {
            return false;
        }
        Record record = (Record) o;
        // Equality compares values only, not schema, type or bitsets, so a DELETE and an UPSERT
        // with equal values are equal.
        return Arrays.deepEquals(this.values, record.values);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(values);
    }

    @Override
    public String toString() {
        return "Record{" +
                "schema=" + schema +
                ", values=" + Arrays.toString(values) +
                ", columnBit=" + columnBit +
                ", ignoreUpdate=" + ignoreUpdate +
                '}';
    }

    /**
     * Returns the live bitset; changing it changes this record.
     */
    public BitSet getColumnBit() {
        return columnBit;
    }

    public BitSet getIgnoreUpdate() {
        return ignoreUpdate;
    }

    public long getDataTime() {
        return dataTime;
    }

    public long getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(long submitTime) {
        this.submitTime = submitTime;
    }

}
