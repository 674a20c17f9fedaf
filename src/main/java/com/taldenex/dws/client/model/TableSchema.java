/*
 * Describes a table's name and ordered columns, and resolves column names to positions for Record.
 * Record sizes its value arrays from the column list and, when converters are set, converts each
 * value with the converter at that column's position. The name-to-index and name-to-column maps
 * are built lazily on first lookup, using double-checked locking over volatile fields, so each map
 * is built at most once per instance. Fluent setters attach distribution info, converters, charset
 * and hashing flags after construction. Equality and hash use only the table name and columns.
 */
package com.taldenex.dws.client.model;

import com.taldenex.dws.client.exception.InvalidException;
import com.taldenex.dws.client.type.conver.IConvert;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Table architecture description
 *
 */
public class TableSchema implements Serializable {
    /**
     * Table name
     */
    private final TableName tableName;

    /**
     * Column information
     */
    private final List<Column> columns;

    /**
     * Column Index Table
     */
    private volatile Map<String, Integer> columnIndex;

    /**
     * Column name and column object mapping
     */
    private volatile Map<String, Column> columnNameMap;

    /**
     * Set only by the three-argument constructor; false otherwise.
     */
    private boolean caseSensitive;

    private TableDistributionInfo tableDistributionInfo;

    /**
     * One converter per column, in column order; null for a schema built by hand
     */
    private List<IConvert<Object, Object>> columnConverts;

    /**
     * Transient, so it is null after a schema is deserialized until setCharset is called again.
     */
    private transient Charset charset;

    private boolean strHashCompat;

    private boolean tdRtrim;

    /**
     * Keeps the given list itself; the lazy lookup maps are built from it on first use and do not
     * follow later changes to it.
     */
    public TableSchema(TableName tableName, List<Column> columns) {
        this.tableName = tableName;
        this.columns = columns;
    }

    public TableSchema(TableName tableName, List<Column> columns, boolean caseSensitive) {
        this(tableName, columns);
        this.caseSensitive = caseSensitive;
    }

    public TableSchema setTableDistributionInfo(TableDistributionInfo tableDistributionInfo) {
        this.tableDistributionInfo = tableDistributionInfo;
        return this;
    }

    public TableSchema setColumnConverts(List<IConvert<Object, Object>> columnConverts) {
        this.columnConverts = columnConverts;
        return this;
    }

    public TableSchema setCharset(Charset charset) {
        this.charset = charset;
        return this;
    }

    public TableSchema setStrHashCompat(boolean strHashCompat) {
        this.strHashCompat = strHashCompat;
        return this;
    }

    public TableSchema setTdRtrim(boolean tdRtrim) {
        this.tdRtrim = tdRtrim;
        return this;
    }

    public TableDistributionInfo getTableDistributionInfo() {
        return tableDistributionInfo;
    }

    /**
     * When non-null, Record.setValue converts each value stored at column i with entry i, so the
     * list needs one entry per column, in column order.
     */
    public List<IConvert<Object, Object>> getColumnConverts() {
        return columnConverts;
    }

    public Column getColumn(int index) {
        return columns.get(index);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public TableName getTableName() {
        return tableName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TableSchema that = (TableSchema) o;
        // Converters, charset, distribution info and the flags are ignored, so schemas differing
        // only in those compare equal.
        return tableName.equals(that.tableName) && columns.equals(that.columns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, columns);
    }

    /**
     * Obtain the primary key column
     *
     * @return
     */
    public List<Column> getPrimaryKeys() {
        // A null or empty column list yields an empty immutable list.
        return columns != null && !columns.isEmpty() ? columns.stream()
                .filter(Column::getPrimaryKey)
                .collect(Collectors.toList()) : Collections.emptyList();
    }

    /**
     * Get the primary key column name
     *
     * @return
     */
    public List<String> getPrimaryKeyNames() {
        // Names come back in the order the key columns appear in the column list.
        return columns != null && !columns.isEmpty() ? columns.stream()
                .filter(Column::getPrimaryKey).map(Column::getName)
                .collect(Collectors.toList()) : Collections.emptyList();
    }

    public boolean isPrimaryKey(String name) {
        // Unknown names raise InvalidException.
        return Optional.ofNullable(getColumn(name)).orElseThrow(
            () -> new InvalidException("can not find column " + name)).getPrimaryKey();
    }

    /**
     * Get the column name
     *
     * @return
     */
    public List<String> getColumnNames() {
        return columns == null || columns.isEmpty() ? Collections.emptyList()
                : columns.stream().map(Column::getName).collect(Collectors.toList());
    }

    public Column getColumn(String name) {
        // The volatile field lets readers skip the lock once the map is published, and the map is
        // filled completely in a local before it is assigned.
        if (columnNameMap == null) {
            synchronized (this) {
                if (columnNameMap == null) {
                    Map<String, Column> tmp = new HashMap<>(columns.size());
                    for (Column column : columns) {
                        // With duplicate names the later column replaces the earlier one.
                        tmp.put(column.getName(), column);
                    }
                    this.columnNameMap = tmp;
                }
            }
        }
        if (!columnNameMap.containsKey(name)) {
            throw new InvalidException(name);
        }
        return columnNameMap.get(name);
    }

    /**
     * Obtain the column index from the column name
     *
     * @param name column name
     * @return
     */
    public Integer getColumnIndex(String name) {
        if (columnIndex == null) {
            synchronized (this) {
                if (columnIndex == null) {
                    Map<String, Integer> tmp = new HashMap<>(columns.size());
                    for (int i = 0; i < columns.size(); i++) {
                        // Positions follow list order; for columns id, name, id, looking up id
                        // returns 2 because the later put wins.
                        tmp.put(columns.get(i).getName(), i);
                    }
                    this.columnIndex = tmp;
                }
            }
        }

        // A missing name throws rather than returning null, so Record's name-based accessors
        // reject unknown columns before touching their arrays.
        if (!columnIndex.containsKey(name)) {
            throw new InvalidException(name);
        }
        return columnIndex.get(name);
    }

    @Override
    public String toString() {
        // Prints only the name and columns, the same fields equals compares.
        return "TableSchema{" +
                "tableName=" + tableName +
                ", columns=" + columns +
                '}';
    }
}
