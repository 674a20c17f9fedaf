// Stand-in for the warehouse's JDBC driver class: accepts jdbc:gaussdb: URLs and connects
// through pgjdbc.
package com.huawei.gauss200.jdbc;

import com.huawei.gauss200.jdbc.jdbc.PgConnection;

import org.postgresql.PGProperty;
import org.postgresql.util.HostSpec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for jdbc:gaussdb: URLs. The URL is read as the same jdbc:postgresql: URL and the
 * connection is opened by pgjdbc.
 */
public class Driver implements java.sql.Driver {
    private static final String PREFIX = "jdbc:gaussdb:";

    private static final String PG_PREFIX = "jdbc:postgresql:";

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Opens a connection, or returns null when the URL is not a jdbc:gaussdb: URL.
     *
     * @param url  the JDBC URL
     * @param info connection properties such as user and password
     * @return the connection, or null
     * @throws SQLException when the connection fails
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties props = org.postgresql.Driver.parseURL(PG_PREFIX + url.substring(PREFIX.length()),
                info == null ? new Properties() : info);
        if (props == null) {
            return null;
        }
        String[] hosts = PGProperty.PG_HOST.getOrDefault(props).split(",");
        String[] ports = PGProperty.PG_PORT.getOrDefault(props).split(",");
        HostSpec[] specs = new HostSpec[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            specs[i] = new HostSpec(hosts[i], Integer.parseInt(ports[i]));
        }
        return new PgConnection(specs, props, url);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
