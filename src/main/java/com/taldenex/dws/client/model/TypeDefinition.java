/*
 * Names a composite type by schema and name through a TableName, and keeps its attributes in the
 * order addTypeColumn is called.
 */
package com.taldenex.dws.client.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A composite type and its attributes
 *
 */
public class TypeDefinition implements Serializable {
    private final TableName typeName;

    private final List<TypeColumn> typeColumns = new ArrayList<>();

    public TypeDefinition(TableName typeName) {
        this.typeName = typeName;
    }

    public void addTypeColumn(TypeColumn column) {
        typeColumns.add(column);
    }

    public TableName getTypeName() {
        return typeName;
    }

    /**
     * Returns the live list, so anything a caller adds to it also changes this definition.
     */
    public List<TypeColumn> getTypeColumns() {
        return typeColumns;
    }
}
