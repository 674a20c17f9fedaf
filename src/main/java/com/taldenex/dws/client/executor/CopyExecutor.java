/*
 * Bulk-loads records into a named table with COPY FROM STDIN. The first record supplies the schema
 * and the column list, JdbcUtil builds the statement and a text buffer covering all records, and
 * the buffer is sent over the driver connection. Failures are logged with the statement and
 * rethrown as DwsClientException.
 */
package com.taldenex.dws.client.executor;

import com.huawei.gauss200.jdbc.core.BaseConnection;
import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.util.JdbcUtil;
import com.taldenex.dws.client.util.LogUtil;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * copy execute.
 *
 */
public class CopyExecutor {
    private static final Logger log = LoggerFactory.getLogger(CopyExecutor.class);

    public void execute(List<Record> records, Connection connection, String table, DwsConfig config) throws DwsClientException {
        // Null or empty input is a no-op, logged only when the config's log switch allows it.
        if (records == null || records.isEmpty()) {
            LogUtil.withLogSwitch(config, () -> log.info("It is intended to execute copy, but the data is null and returned directly"));
            return;
        }
        final long startTime = System.currentTimeMillis();
        // The schema and columns come only from the first record, so every record in the batch
        // must belong to the same table and set the same columns.
        final Record first = records.get(0);
        final TableSchema schema = first.getTableSchema();
        // 仅需复制set的数据
        final List<String> insertColumns = schema.getColumnNames().stream().filter(first::isSet).collect(Collectors.toList());
        final String copySql = JdbcUtil.getCopyFromStdinStatement(table, insertColumns, config.getTableConfig(schema.getTableName()));
        // The whole batch is rendered into one in-memory string before sending; the logged 'byte
        // size' is its character length.
        final String buffer = JdbcUtil.buildCopyBuffer(records, config.getTableConfig(schema.getTableName()));
        LogUtil.withLogSwitch(config, () -> log.info("Copy data to dws, and sql is {}, data size  {} and byte size  {}", copySql, records.size(), buffer.length()));
        try {
            // The cast sits inside the try, so a connection that is not a BaseConnection is also
            // reported as a DwsClientException.
            JdbcUtil.executeCopy((BaseConnection) connection, copySql, buffer);
        } catch (Exception e) {
            log.error("execute copy fail. sql = {}", copySql, e);
            throw DwsClientException.fromException(e);
        }
        LogUtil.withLogSwitch(config, () -> log.info("Copy data to dws successful,use time {}", System.currentTimeMillis() - startTime));
    }
}
