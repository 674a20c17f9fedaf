package com.taldenex.dws.client.action;

import com.taldenex.dws.client.DwsConfig;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Runs a function on a connection of the client.
 *
 * @param <T> the function's result
 */
public class SqlAction<T> extends AbstractAction<T> {
    private final SqlFunction<T> func;

    public SqlAction(SqlFunction<T> func, DwsConfig config) {
        super(config);
        this.func = func;
    }

    public SqlFunction<T> getFunc() {
        return func;
    }

    /**
     * A function of a connection that may throw SQLException.
     *
     * @param <T> result
     */
    @FunctionalInterface
    public interface SqlFunction<T> {
        T apply(Connection connection) throws SQLException;
    }
}
