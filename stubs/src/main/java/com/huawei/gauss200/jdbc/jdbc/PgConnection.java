// Stand-in for the warehouse driver's connection class: pgjdbc's PgConnection plus the
// getConnectionInfo method the client calls reflectively.
package com.huawei.gauss200.jdbc.jdbc;

import com.huawei.gauss200.jdbc.Driver;
import com.huawei.gauss200.jdbc.core.BaseConnection;

import org.postgresql.util.HostSpec;

import java.sql.SQLException;
import java.util.Properties;

/**
 * A pgjdbc connection that also answers the driver's name and version.
 */
public class PgConnection extends org.postgresql.jdbc.PgConnection implements BaseConnection {
    /**
     * Opens a connection to the first reachable host.
     *
     * @param hostSpecs the hosts to try
     * @param info      connection properties
     * @param url       the URL the connection was asked for
     * @throws SQLException when the connection fails
     */
    public PgConnection(HostSpec[] hostSpecs, Properties info, String url) throws SQLException {
        super(hostSpecs, info, url);
    }

    /**
     * Returns the driver's name and version as a JSON object.
     *
     * @param withDriver ignored; kept for the caller's signature
     * @return a JSON object string
     */
    public String getConnectionInfo(boolean withDriver) {
        Driver driver = new Driver();
        return "{\"driver_name\":\"" + Driver.class.getName() + "\",\"driver_version\":\""
            + driver.getMajorVersion() + "." + driver.getMinorVersion() + "\"}";
    }
}
