/*
 * Holds the test database's connection settings and plain JDBC helpers that work beside the client
 * under test: a DwsConfig builder preset with URL and credentials, raw connections, statement runs
 * and query results as text.
 */
package com.taldenex.dws.client;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in server that stubs/server/start.sh starts, and plain JDBC access to it for tests.
 */
public final class StubServer {
    /**
     * The default URL can be replaced with the dws.test.url system property.
     */
    public static final String URL = System.getProperty("dws.test.url", "jdbc:postgresql://127.0.0.1:55432/dws");

    public static final String USER = "dws";

    public static final String PASSWORD = "dws";

    private StubServer() {
    }

    /**
     * Tests add their own options to the returned builder before calling build.
     */
    public static DwsConfig.Builder config() {
        return DwsConfig.builder().withUrl(URL).withUsername(USER).withPassword(PASSWORD);
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, USER, PASSWORD);
    }

    /**
     * Runs the statements in order on one new autocommit connection; the first SQLException stops
     * the rest.
     */
    public static void exec(String... sqls) throws SQLException {
        try (Connection conn = connect(); Statement statement = conn.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Rows of a query, each as its columns' text joined by "|".
     */
    public static List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection conn = connect(); Statement statement = conn.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            // JDBC column positions start at 1, hence the loop bounds.
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= count; i++) {
                    // getString gives null for SQL NULL and StringBuilder appends it as the text
                    // null, so a row (3, NULL) reads 3|null.
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
