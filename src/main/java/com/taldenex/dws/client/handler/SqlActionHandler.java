/*
 * Runs a caller-supplied function against the client's connection and completes the action's
 * future with whatever the function returns. No transaction, commit or timeout is set up here, so
 * the function sees the connection in whatever state the provider returns it.
 */
package com.taldenex.dws.client.handler;

import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.action.SqlAction;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.worker.ConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sql action handler
 *
 */
public class SqlActionHandler<T> extends AbstractActionHandler<SqlAction<T>> {
    private static final Logger log = LoggerFactory.getLogger(SqlActionHandler.class);

    private final ConnectionProvider connectionProvider;

    private final DwsConfig config;

    public SqlActionHandler(ConnectionProvider connectionProvider, DwsConfig config) {
        this.connectionProvider = connectionProvider;
        this.config = config;
    }

    @Override
    public void handle(SqlAction<T> action) throws DwsClientException {
        Connection connection = null;
        try {
            connection = connectionProvider.getOrInitConnection();
        } catch (Exception e) {
            log.error("sql action get connection fail.", e);
            throw DwsClientException.fromException(e);
        }
        try {
            // The future is completed only if the function returns. A SQLException is logged and
            // rethrown wrapped, leaving the future uncompleted here. Other exceptions propagate
            // unwrapped.
            action.getFuture().complete(action.getFunc().apply(connection));
        } catch (SQLException e) {
            log.error("sql action apply fail.", e);
            throw DwsClientException.fromException(e);
        }
    }
}
