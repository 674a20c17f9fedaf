package com.taldenex.dws.connectors.flink.config;

import java.io.Serializable;

/**
 * How the Flink source reaches the table: JDBC URL, user, password, driver class, the statement
 * timeout set on each connection, and the table's name.
 */
public class DwsConnectionOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String url;

    private final String username;

    private final String password;

    /**
     * Null keeps the client's default driver.
     */
    private final String driver;

    /**
     * In milliseconds.
     */
    private final long connectionTimeOut;

    /**
     * "schema.table", or a table in the public schema.
     */
    private final String tableName;

    public DwsConnectionOptions(String url, String username, String password, String driver,
                                long connectionTimeOut, String tableName) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.driver = driver;
        this.connectionTimeOut = connectionTimeOut;
        this.tableName = tableName;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDriver() {
        return driver;
    }

    public long getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public String getTableName() {
        return tableName;
    }
}
