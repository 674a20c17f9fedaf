/*
 * Loads a batch through COPY. For tables with primary keys, rows are first copied into a temporary
 * table cloned from the target; storeTarget then merges from it, and the temporary table is
 * dropped afterwards. Tables without keys take the COPY directly, with no merge step. Subclasses
 * change how the staged rows are applied by overriding storeTarget.
 */
package com.taldenex.dws.client.executor;

import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.util.JdbcUtil;
import com.taldenex.dws.client.util.LogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * copy->merge.
 *
 */
public class CopyMergeExecutor {

    private static final Logger log = LoggerFactory.getLogger(CopyMergeExecutor.class);

    private final MergeExecutor mergeExecutor = new MergeExecutor();

    private final CopyExecutor copyExecutor = new CopyExecutor();

    public void execute(List<Record> records, Connection connection, DwsConfig config) throws DwsClientException {
        LogUtil.withLogSwitch(config, () -> log.info("start copy merge data to dws. executor is {}, records size = {}", this.getClass().getName(), records.size()));
        final long startTime = System.currentTimeMillis();
        // Records must be non-empty; get(0) is read before any check.
        final Record first = records.get(0);
        final TableSchema schema = first.getTableSchema();
        final List<String> keys = schema.getPrimaryKeyNames();
        String copyTable = schema.getTableName().getFullName();
        if (!keys.isEmpty()) {
            // The name is tmp_, the bare table name and the current milliseconds; for example,
            // table orders at 123 ms gives tmp_orders_123.
            copyTable = String.format("tmp_%s_%s", schema.getTableName().getTableName(), System.currentTimeMillis());
            String createTempTableSql = JdbcUtil.getCreateTempTableSql(schema.getTableName().getFullName(), copyTable);
            LogUtil.withLogSwitch(config, () -> log.info("this table has pks, will copy to temp table. create temp table sql {}", createTempTableSql));
            try (PreparedStatement statement = connection.prepareStatement(createTempTableSql)) {
                statement.execute();
            } catch (SQLException e) {
                log.error("create temp table fail. sql is {}", createTempTableSql, e);
                throw DwsClientException.fromException(e);
            }
        }
        // copyTable is the target itself when there are no keys, or the temporary table otherwise.
        copyExecutor.execute(records, connection, copyTable, config);
        if (!keys.isEmpty()) {
            try {
                storeTarget(records, connection, config, schema, copyTable);
            } finally {
                try (PreparedStatement statement = connection.prepareStatement("DROP table " + copyTable)) {
                    statement.execute();
                } catch (SQLException e) {
                    log.error("drop temp table fail.", e);
                }
            }
        }
        LogUtil.withLogSwitch(config, () -> log.info("end copy merge userTime = {}", System.currentTimeMillis() - startTime));
    }

    /**
     * Hook for the second phase; by default it merges copyTable into the target table.
     */
    protected void storeTarget(List<Record> records, Connection connection, DwsConfig config, TableSchema schema, String copyTable) throws DwsClientException {
        mergeExecutor.execute(records, connection, config, schema.getTableName().getFullName(), copyTable);
    }
}
