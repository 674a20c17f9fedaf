/*
 * Writes one batch of delete and upsert records for a single table in one database transaction.
 * handle puts a per-thread ActionContext built from the first record's schema, runs doHandle, and
 * clears the context afterwards whether or not it failed. It publishes the success event and calls
 * the success callback only when doHandle returns, which happens only after a commit. doHandle
 * takes a connection, turns off autocommit and sets a statement timeout. It then executes the
 * deletes, writes the upserts through an executor chosen from the table's write mode, and either
 * commits or rolls back.
 */
package com.taldenex.dws.client.handler;

import static com.taldenex.dws.client.config.DwsClientConfigs.ENABLE_ACTION_SUCCESSFUL_EVENT;
import static com.taldenex.dws.client.config.DwsClientConfigs.LOG_SWITCH;

import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.action.PutAction;
import com.taldenex.dws.client.event.ActionSuccessfulEvent;
import com.taldenex.dws.client.event.Events;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.DwsClientRecordException;
import com.taldenex.dws.client.executor.CopyMergeExecutor;
import com.taldenex.dws.client.executor.CopyUpsertExecutor;
import com.taldenex.dws.client.executor.DeleteExecutor;
import com.taldenex.dws.client.executor.UpsertExecutor;
import com.taldenex.dws.client.model.ActionContext;
import com.taldenex.dws.client.model.OperationType;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.WriteMode;
import com.taldenex.dws.client.util.JdbcUtil;
import com.taldenex.dws.client.util.LocalUtil;
import com.taldenex.dws.client.worker.ConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * put action handler
 *
 */
public class PutActionHandler extends AbstractActionHandler<PutAction> {
    private static final Logger log = LoggerFactory.getLogger(PutActionHandler.class);

    /**
     * Source of per-table settings (write mode, copy batch size, hstore flag), the statement
     * timeout and the success callback.
     */
    final DwsConfig config;

    /**
     * Supplies the JDBC connection each batch runs on; getOrInitConnection is called once per
     * batch in doHandle.
     */
    final ConnectionProvider connectionProvider;

    final UpsertExecutor upsertExecutor;

    final DeleteExecutor deleteExecutor;

    final CopyMergeExecutor copyMergeExecutor;

    final CopyUpsertExecutor copyUpsertExecutor;

    /**
     * Each handler builds its own four executors; only config and connectionProvider come from the
     * caller.
     */
    public PutActionHandler(DwsConfig config, ConnectionProvider connectionProvider) {
        this.config = config;
        this.connectionProvider = connectionProvider;
        this.upsertExecutor = new UpsertExecutor();
        this.deleteExecutor = new DeleteExecutor();
        this.copyMergeExecutor = new CopyMergeExecutor();
        this.copyUpsertExecutor = new CopyUpsertExecutor();
    }

    @Override
    public void handle(PutAction action) throws DwsClientException {
        List<Record> records = action.getRecords();
        // A null or empty batch completes the future at once, with no connection, transaction,
        // event or success callback.
        if (records == null || records.isEmpty()) {
            log.debug("current action records is empty.");
            action.getFuture().complete(null);
            return;
        }

        // The statement builders read the batch's table config and schema from this thread.
        TableName tableName = records.get(0).getTableSchema().getTableName();
        // The context holds the first record's table config and schema plus the log switch; the
        // same object is later carried by the success event.
        ActionContext context = new ActionContext(config.getTableConfig(tableName), records.get(0).getTableSchema(), config.get(LOG_SWITCH));
        LocalUtil.setContext(context);
        try {
            doHandle(action, records);
        } catch (DwsClientException e) {
            // Executor failures are rewrapped with the whole batch attached to the error.
            throw new DwsClientRecordException(e, records);
        } finally {
            // Removed on every path so a later action run on the same thread does not see this
            // batch's table config or schema.
            LocalUtil.removeContext();
        }
        // Reached only when doHandle returned without throwing.
        if (config.get(ENABLE_ACTION_SUCCESSFUL_EVENT)) {
            Events.publish(new ActionSuccessfulEvent(context));
        }

        // The callback receives the full batch, delete records included.
        Consumer<List<Record>> consumer = config.getSuccessFunction();
        if (consumer != null) {
            consumer.accept(records);
        }
    }

    private void doHandle(PutAction action, List<Record> records) throws DwsClientException {
        TableName tableName = records.get(0).getTableSchema().getTableName();
        WriteMode writeMode = config.getTableConfig(tableName).getWriteMode();

        Connection connection = null;
        try {
            connection = connectionProvider.getOrInitConnection();
        } catch (Exception e) {
            log.error("get connection fail", e);
            throw DwsClientException.fromException(e);
        }
        try {
            // Autocommit is switched off so the deletes and writes are committed or rolled back
            // together.
            if (connection.getAutoCommit()) {
                connection.setAutoCommit(false);
            }
            JdbcUtil.executeSql(connection, String.format("SET statement_timeout = %s", config.getTimeOutMs()));
            // Deletes are executed before the upsert records, inside the same transaction.
            deleteExecutor.execute(records.stream().filter(item -> item.getType() == OperationType.DELETE).collect(Collectors.toList()),
                    connection, config);
            List<Record> writeRecords = records.stream().filter(item -> item.getType() == OperationType.UPSERT).collect(Collectors.toList());
            // AUTO picks the upsert executor for small batches. With a copy write batch size of
            // 5000, 100 upserts go to upsertExecutor and 6000 go to copyUpsertExecutor. A batch
            // with no upserts counts as small and takes this path too.
            boolean useUpsert = writeMode == WriteMode.AUTO && writeRecords.size() < this.config.getTableConfig(tableName).getCopyWriteBatchSize();
            // The upsert path calls its executor even with an empty list, while the COPY branches
            // below are skipped when there is nothing to write.
            if (writeMode == WriteMode.UPSERT || useUpsert) {
                if (config.getTableConfig(tableName).isEnableHstoreUpsertAutocommit()) {
                    JdbcUtil.executeSql(connection, "set enable_hstore_upsert_autocommit=on;");
                }
                try {
                    upsertExecutor.execute(writeRecords, connection, config);
                } finally {
                    // Turned off again in finally, even if the upsert fails, so the session
                    // setting does not stay on for later batches on the same connection.
                    if (config.getTableConfig(tableName).isEnableHstoreUpsertAutocommit()) {
                        JdbcUtil.executeSql(connection, "set enable_hstore_upsert_autocommit=off;");
                    }
                }
            } else if (!writeRecords.isEmpty()) {
                // AUTO reaches here only for batches at or above the copy batch size, and then
                // uses COPY upsert.
                switch (writeMode) {
                    case COPY_UPSERT:
                    case AUTO:
                        copyUpsertExecutor.execute(writeRecords, connection, config);
                        break;
                    case COPY_MERGE:
                        copyMergeExecutor.execute(writeRecords, connection, config);
                        break;
                    // An unrecognised mode only logs; the deletes are still committed below.
                    default:
                        log.error("unknown executor write mode {}", writeMode);
                        break;
                }
            }

            // The future is completed only after a successful commit; it is not completed on the
            // failure path here.
            connection.commit();
            action.getFuture().complete(null);
        } catch (Throwable e) {
            log.error("hand put action fail.", e);
            try {
                connection.rollback();
            } catch (SQLException sqlE) {
                log.error("rollback fail.", sqlE);
                throw DwsClientException.fromException(sqlE);
            }
            throw DwsClientException.fromException(e);
        }
    }
}
