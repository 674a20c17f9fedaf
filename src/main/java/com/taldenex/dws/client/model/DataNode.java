/*
 * Immutable record of one data node: its oid, name, primary flag and two host/port pairs, all
 * fixed by the constructor. Equality and hashing cover all seven fields, so nodes can be set
 * members or map keys. TableDistributionInfo's equality depends on this through its node list.
 */
package com.taldenex.dws.client.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A data node of the cluster, from pgxc_node
 *
 */
public class DataNode implements Serializable {
    private final long oid;

    private final String name;

    private final int port;

    private final String host;

    private final boolean primary;

    private final String host1;

    private final int port1;

    public DataNode(long oid, String name, int port, String host, boolean primary, String host1, int port1) {
        this.oid = oid;
        this.name = name;
        this.port = port;
        this.host = host;
        this.primary = primary;
        this.host1 = host1;
        this.port1 = port1;
    }

    public long getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public boolean isPrimary() {
        return primary;
    }

    public String getHost1() {
        return host1;
    }

    public int getPort1() {
        return port1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DataNode dataNode = (DataNode) o;
        // Two nodes with the same oid but a different host1 or port1 are not equal.
        return oid == dataNode.oid && port == dataNode.port && primary == dataNode.primary && port1 == dataNode.port1
                && Objects.equals(name, dataNode.name) && Objects.equals(host, dataNode.host)
                && Objects.equals(host1, dataNode.host1);
    }

    @Override
    public int hashCode() {
        return Objects.hash(oid, name, port, host, primary, host1, port1);
    }

    @Override
    public String toString() {
        // Prints only oid, name, host and port. Because primary, host1 and port1 are left out, two
        // unequal nodes can print the same text.
        return "DataNode{oid=" + oid + ", name=" + name + ", host=" + host + ", port=" + port + '}';
    }
}
