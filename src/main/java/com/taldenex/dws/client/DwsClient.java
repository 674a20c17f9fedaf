package com.taldenex.dws.client;

import static com.taldenex.dws.client.config.DwsClientConfigs.CLIENT_NAME;

import com.taldenex.dws.client.action.SqlAction;
import com.taldenex.dws.client.collector.ActionCollector;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.ExceptionCode;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.util.AssertUtil;
import com.taldenex.dws.client.util.JdbcUtil;
import com.taldenex.dws.client.worker.ExecutionPool;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client: writes records (upsert or delete, by their operation type), flushes them, runs SQL
 * and reads table schemas. Failures of background writes reach the caller on its next write,
 * flush or SQL call, or the configured error function.
 */
public class DwsClient implements AutoCloseable {
    private final DwsConfig config;

    private final ExecutionPool pool;

    private final Map<TableName, TableSchema> schemaCache = new ConcurrentHashMap<>();

    private volatile boolean closed;

    public DwsClient(DwsConfig config) {
        this.config = config;
        this.pool = new ExecutionPool(config.get(CLIENT_NAME), config, this);
    }

    public ActionCollector getCollector() {
        return pool.getCollector();
    }

    /**
     * The table's schema, read once and cached; null for a missing table with
     * IGNORE_TABLE_NOT_EXIST.
     */
    public TableSchema getTableSchema(TableName tableName) throws DwsClientException {
        TableSchema schema = schemaCache.get(tableName);
        if (schema == null) {
            schema = execute(new SqlAction<>(conn -> {
                try {
                    return JdbcUtil.getTableSchema(conn, tableName, config.getTableConfig(tableName));
                } catch (DwsClientException e) {
                    throw new SQLException(e.getMessage(), e);
                }
            }, config));
            if (schema != null) {
                schemaCache.put(tableName, schema);
            }
        }
        return schema;
    }

    /**
     * The next getTableSchema reads the table again.
     */
    public void removeTableSchema(TableName tableName) {
        schemaCache.remove(tableName);
    }

    /**
     * Buffers a record to be upserted or deleted, as its operation type says.
     */
    public void write(Record record) throws DwsClientException {
        checkOpen();
        record.setSubmitTime(System.currentTimeMillis());
        getCollector().put(record);
    }

    /**
     * Sends every buffered record and returns once they are committed.
     */
    public void flush() throws DwsClientException {
        checkOpen();
        sendAll();
    }

    private void sendAll() throws DwsClientException {
        try {
            getCollector().flush();
        } catch (DwsClientException e) {
            if (config.getErrorFunction() == null) {
                throw e;
            }
            config.getErrorFunction().apply(e, this);
        }
    }

    /**
     * Runs a function on one of the client's connections and returns its value.
     */
    public <T> T sql(SqlAction.SqlFunction<T> func) throws DwsClientException {
        checkOpen();
        return execute(new SqlAction<>(func, config));
    }

    private <T> T execute(SqlAction<T> action) throws DwsClientException {
        while (!pool.submit(action)) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw DwsClientException.fromException(e);
            }
        }
        return action.getResult();
    }

    private void checkOpen() throws DwsClientException {
        AssertUtil.isTrue(!closed, new DwsClientException(ExceptionCode.ALREADY_CLOSE, "client is closed"));
        pool.tryException();
    }

    /**
     * Sends what is buffered, reports a failure of the background left unreported, then stops the
     * client's threads and connections.
     */
    @Override
    public void close() throws DwsClientException {
        if (closed) {
            return;
        }
        try {
            sendAll();
            pool.tryException();
        } finally {
            closed = true;
            pool.close();
        }
    }
}
