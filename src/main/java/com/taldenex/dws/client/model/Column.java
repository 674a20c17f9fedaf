/*
 * Mutable description of one table column, filled through setters. Two columns are equal when
 * their index, name, type code, type name, precision, scale, nullability and primary-key flag all
 * match.
 */
package com.taldenex.dws.client.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Column of a table
 *
 */
public class Column implements Serializable {
    private int index;

    private String name;

    /**
     * java.sql.Types code
     */
    private int type;

    private String typeName;

    /**
     * BitType pads its bit strings with leading zeros up to this value, so with a precision of 8
     * the number 5 becomes 00000101.
     */
    private int precision;

    private int scale;

    private boolean allowNull;

    /**
     * Set but left out of equals and hashCode, as attCollation is, so columns that differ only in
     * comment or collation are equal.
     */
    private String comment;

    private int attCollation;

    /**
     * Boxed and false by default. setPrimaryKey(null) is accepted, and equals compares this field
     * with Objects.equals, so a null flag still compares without failing.
     */
    private Boolean primaryKey = false;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setAttCollation(int attCollation) {
        this.attCollation = attCollation;
    }

    public Boolean getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Column column = (Column) o;
        // Primitive fields are compared first. The reference fields go through Objects.equals,
        // which treats two nulls as equal.
        return index == column.index && type == column.type && precision == column.precision && scale == column.scale
                && allowNull == column.allowNull && Objects.equals(name, column.name)
                && Objects.equals(typeName, column.typeName) && Objects.equals(primaryKey, column.primaryKey);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal columns always get the same
        // hash.
        return Objects.hash(index, name, type, typeName, precision, scale, allowNull, primaryKey);
    }
}
