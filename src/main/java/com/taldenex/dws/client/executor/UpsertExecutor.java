/*
 * Writes a batch of records with one statement that inserts rows and handles key conflicts
 * according to the configured ConflictStrategy. The column lists come from the first record's
 * bits. Set columns form the insert list, and those minus ignore-update columns form the update
 * list. Both lists, with the primary keys, feed JdbcUtil.getUpsertStatement, and the batch then
 * runs through JdbcUtil.executeBatchRecordSql.
 */
package com.taldenex.dws.client.executor;

import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.model.ConflictStrategy;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.util.JdbcUtil;
import com.taldenex.dws.client.util.LogUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * upsert.
 *
 */
public class UpsertExecutor {
    private static final Logger log = LoggerFactory.getLogger(UpsertExecutor.class);

    public void execute(List<Record> records, Connection connection, DwsConfig config) throws DwsClientException {
        // A null or empty list returns at once, with no SQL built and nothing logged.
        if (records == null || records.isEmpty()) {
            return;
        }

        final TableSchema schema = records.get(0).getTableSchema();
        final Record first = records.get(0);
        // The first record's column bits decide the columns for the whole batch.
        final BitSet columnBit = first.getColumnBit();
        // This is read by the same column positions as columnBit, through schema.getColumnIndex.
        final BitSet ignoreUpdate = first.getIgnoreUpdate();
        ConflictStrategy strategy = config.getConflictStrategy();

        // The result keeps schema order. For example, columns a, b, c with bits set at indexes 0
        // and 2 give [a, c].
        final List<String> insertFieldNames = schema.getColumnNames().stream()
                .filter(column -> columnBit.get(schema.getColumnIndex(column)))
                .collect(Collectors.toList());

        // Only ignore-update columns are removed; primary keys are not filtered here, unlike
        // MergeExecutor.
        final List<String> updateFields = insertFieldNames.stream().filter(name ->
                        !ignoreUpdate.get(schema.getColumnIndex(name)))
                .collect(Collectors.toList());

        final String upsertSql = JdbcUtil.getUpsertStatement(schema.getTableName().getFullName(), insertFieldNames, updateFields, schema.getPrimaryKeyNames(), strategy);

        LogUtil.withLogSwitch(config, () -> log.info("upsert sql {}", upsertSql));
        final long startTime = System.currentTimeMillis();
        try {
            // Values are bound in insertFieldNames order, which must match the statement's column
            // order.
            JdbcUtil.executeBatchRecordSql(records, connection, schema, insertFieldNames, upsertSql);
            // This timing log bypasses LogUtil.withLogSwitch, unlike the SQL log above.
            log.info("upsert execute end.time = {}", System.currentTimeMillis() - startTime);
        } catch (SQLException e) {
            log.error("upsert executor execute fail. sql = {}", upsertSql, e);
            throw DwsClientException.fromException(e);
        }
    }
}
