/*
 * Applies staged rows from one table to another in a single SQL statement built from the batch's
 * first record. Set columns are inserted, and columns that are neither primary keys nor marked
 * ignore-update are updated, under the configured conflict strategy. getExecuteSql is the override
 * point for other statement forms.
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
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * merge 语句.
 *
 */
public class MergeExecutor {
    private static final Logger log = LoggerFactory.getLogger(MergeExecutor.class);

    public void execute(List<Record> records, Connection connection, DwsConfig config, String table, String fromTable) throws DwsClientException {
        final Record first = records.get(0);
        final TableSchema schema = first.getTableSchema();
        final List<String> keys = schema.getPrimaryKeyNames();
        final List<String> insertColumns = schema.getColumnNames().stream().filter(first::isSet).collect(Collectors.toList());
        // Example: with columns id (key), name and age, where id and name are set and nothing is
        // ignored, insert is [id, name] and update is [name]. If only key columns are set, the
        // update list is empty.
        final List<String> updateColumns = insertColumns.stream().filter(column -> !schema.isPrimaryKey(column) && !first.isIgnoreUpdate(column)).collect(Collectors.toList());

        String mergeIntoSql = getExecuteSql(config, table, fromTable, keys, insertColumns, updateColumns);

        LogUtil.withLogSwitch(config, () -> log.info("merge into sql {}", mergeIntoSql));
        try (PreparedStatement statement = connection.prepareStatement(mergeIntoSql)) {
            statement.execute();
        } catch (Exception e) {
            log.error("merge fail. sql = {}", mergeIntoSql, e);
            throw DwsClientException.fromException(e);
        }
    }

    /**
     * JdbcUtil takes updateColumns before insertColumns, the reverse of this method's parameter
     * order.
     */
    protected String getExecuteSql(DwsConfig config, String table, String fromTable, List<String> keys, List<String> insertColumns, List<String> updateColumns) {
        return JdbcUtil.getMergeIntoSql(table, fromTable, keys, updateColumns, insertColumns, config.getConflictStrategy());
    }
}
