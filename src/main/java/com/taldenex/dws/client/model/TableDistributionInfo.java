/*
 * Mutable bean recording where a table's rows live: the table name, the zero-based distribution
 * column indexes, the node list, group name, bucket strings and relation options. Setters keep the
 * references they are given, so later changes to a passed list, array or map show through.
 */
package com.taldenex.dws.client.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * How a table is distributed over the data nodes
 *
 */
public class TableDistributionInfo implements Serializable {
    private TableName tableName;

    /**
     * Zero-based indexes of the distribution columns
     */
    private List<Integer> distributeKeys;

    private List<DataNode> nodes;

    private String groupName;

    /**
     * Compared by content, not identity: equals uses Arrays.equals and hashCode uses
     * Arrays.hashCode. Two infos holding separate arrays with the same strings are therefore
     * equal.
     */
    private String[] buckets;

    private Map<String, String> relOptions;

    public TableName getTableName() {
        return tableName;
    }

    public void setTableName(TableName tableName) {
        this.tableName = tableName;
    }

    public List<Integer> getDistributeKeys() {
        return distributeKeys;
    }

    public void setDistributeKeys(List<Integer> distributeKeys) {
        this.distributeKeys = distributeKeys;
    }

    public List<DataNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<DataNode> nodes) {
        this.nodes = nodes;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setBuckets(String[] buckets) {
        this.buckets = buckets;
    }

    public void setRelOptions(Map<String, String> relOptions) {
        this.relOptions = relOptions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TableDistributionInfo that = (TableDistributionInfo) o;
        // A null field equals only null. The lists are compared element by element, so the order
        // of the nodes matters.
        return Objects.equals(tableName, that.tableName) && Objects.equals(distributeKeys, that.distributeKeys)
                && Objects.equals(nodes, that.nodes) && Objects.equals(groupName, that.groupName)
                && Arrays.equals(buckets, that.buckets) && Objects.equals(relOptions, that.relOptions);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode is hashed in place of the array itself, which matches the content
        // comparison in equals.
        return Objects.hash(tableName, distributeKeys, nodes, groupName, Arrays.hashCode(buckets), relOptions);
    }
}
