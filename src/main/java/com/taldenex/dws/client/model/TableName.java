package com.taldenex.dws.client.model;

import com.taldenex.dws.client.util.IdentifierUtil;

import java.io.Serializable;
import java.util.Objects;

/**
 * Table name: schema and table.
 *
 */
public class TableName implements Serializable {
    /**
     * Schema used when a name has none
     */
    public static final String DEFAULT_SCHEMA_NAME = "public";

    private final String schemaName;

    private final String tableName;

    public TableName(String schemaName, String tableName) {
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    /**
     * Parses "schema.table" or "table"; the latter is in the public schema.
     */
    public static TableName valueOf(String name) {
        int dot = name.indexOf('.');
        return dot < 0 ? new TableName(DEFAULT_SCHEMA_NAME, name)
                : new TableName(name.substring(0, dot), name.substring(dot + 1));
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * The quoted name, for use in SQL.
     */
    public String getFullName() {
        return IdentifierUtil.quoteIdentifier(schemaName) + "." + IdentifierUtil.quoteIdentifier(tableName);
    }

    /**
     * The plain name, for logs and traces.
     */
    public String concatName() {
        return schemaName + "." + tableName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TableName that = (TableName) o;
        return schemaName.equals(that.schemaName) && tableName.equals(that.tableName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemaName, tableName);
    }

    @Override
    public String toString() {
        return concatName();
    }
}
