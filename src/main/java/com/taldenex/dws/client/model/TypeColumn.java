/*
 * Mutable bean for one attribute of a composite type: its name, type name, oid, typType and
 * java.sql.Types code. It keeps the default identity equals, so two instances holding the same
 * values are not equal.
 */
package com.taldenex.dws.client.model;

import java.io.Serializable;

/**
 * Attribute of a composite type
 *
 */
public class TypeColumn implements Serializable {
    private String attrName;

    private String typeName;

    /**
     * Held as an int, unlike the long oid of DataNode.
     */
    private int oid;

    private String typType;

    /**
     * java.sql.Types code
     */
    private int type;

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    public String getTypType() {
        return typType;
    }

    public void setTypType(String typType) {
        this.typType = typType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
