// Stand-in for the warehouse driver's BaseConnection interface: pgjdbc's, under this package.
package com.huawei.gauss200.jdbc.core;

/**
 * A driver connection, as pgjdbc's BaseConnection.
 */
public interface BaseConnection extends org.postgresql.core.BaseConnection {
}
