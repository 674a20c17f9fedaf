/*
 * Deletes a batch of rows from the table named by the first record's schema. It builds one delete
 * statement keyed on the primary key columns, runs it as a JDBC batch through JdbcUtil, and
 * converts SQL failures to DwsClientException.
 */
package com.taldenex.dws.client.executor;

import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.util.JdbcUtil;
import com.taldenex.dws.client.util.LogUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 删除.
 *
 */
public class DeleteExecutor {

    private static final Logger log = LoggerFactory.getLogger(DeleteExecutor.class);

    /**
     * Deletes by primary key; each record is bound only with its key column values.
     */
    public void execute(List<Record> records, Connection connection, DwsConfig config) throws DwsClientException {
        // A null or empty list returns before any SQL is built or logged, so the connection is
        // never used.
        if (records == null || records.isEmpty()) {
            return;
        }
        final Record first = records.get(0);
        final TableSchema schema = first.getTableSchema();
        // The same key list gives the statement's match columns and the order in which each
        // record's values are bound, which keeps the two aligned.
        final List<String> keys = schema.getPrimaryKeyNames();
        final String sql = JdbcUtil.getDeleteStatement(schema.getTableName().getFullName(), keys);
        LogUtil.withLogSwitch(config, () -> log.info("delete sql {}", sql));
        try {
            // Only SQLException is converted; other exceptions propagate unchanged.
            JdbcUtil.executeBatchRecordSql(records, connection, schema, keys, sql);
        } catch (SQLException e) {
            log.error("delete executor execute fail. sql = {}", sql, e);
            throw DwsClientException.fromException(e);
        }
    }
}
