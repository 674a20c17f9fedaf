// Stand-in for the warehouse driver's CopyManager: pgjdbc's CopyManager.
package com.huawei.gauss200.jdbc.copy;

import com.huawei.gauss200.jdbc.core.BaseConnection;

import java.sql.SQLException;

/**
 * Runs COPY statements on a connection, as pgjdbc's CopyManager.
 */
public class CopyManager extends org.postgresql.copy.CopyManager {
    /**
     * Creates a manager for the connection.
     *
     * @param connection the connection
     * @throws SQLException when the connection cannot be used
     */
    public CopyManager(BaseConnection connection) throws SQLException {
        super(connection);
    }
}
