package com.taldenex.dws.client.collector;

import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_AUTO_FLUSH_BATCH_SIZE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_AUTO_FLUSH_MAX_INTERVAL;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_MEMORY_DUPLICATE_REMOVAL;

import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.action.PutAction;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.DwsClientRecordException;
import com.taldenex.dws.client.model.ColumnKey;
import com.taldenex.dws.client.model.OperationType;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.worker.ExecutionPool;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Buffers written records per table, one batch per set of filled columns, and hands the batches
 * to the execution pool as put actions. Deletes of a table ride with its next batch, which runs
 * them first in the same transaction. A table has at most one action in flight, so its batches
 * commit in the order they are sent; batches of different tables run side by side.
 */
public class ActionCollector {
    private final DwsConfig config;

    private final ExecutionPool pool;

    private final Map<TableName, TableBuffer> buffers = new LinkedHashMap<>();

    /**
     * Submitted actions whose failures are not yet reported
     */
    private final List<PutAction> inFlight = new ArrayList<>();

    /**
     * The last action sent of each table, until it is done
     */
    private final Map<TableName, PutAction> running = new HashMap<>();

    public ActionCollector(DwsConfig config, ExecutionPool pool) {
        this.config = config;
        this.pool = pool;
    }

    /**
     * Buffers a record. A buffered record of the same primary key is covered by it. A record of
     * another schema than the table's buffered ones first sends those; where records are not
     * deduplicated, so does a delete or a record of other columns than the table's buffered batch.
     */
    public synchronized void put(Record record) throws DwsClientException {
        TableSchema schema = record.getTableSchema();
        TableBuffer buffer = buffers.get(schema.getTableName());
        if (buffer != null && (!buffer.schema.equals(schema)
                || !buffer.deduplicate && !buffer.batches.isEmpty() && (record.getType() == OperationType.DELETE
                    || !buffer.batches.containsKey(new ColumnKey(record.getColumnBit(), record.getIgnoreUpdate()))))) {
            submitTable(buffer);
            buffer = null;
        }
        if (buffer == null) {
            buffer = new TableBuffer(schema, config.getTableConfig(schema.getTableName()));
            buffers.put(schema.getTableName(), buffer);
        }
        buffer.add(record);
    }

    /**
     * Sends the batches that reached WRITE_AUTO_FLUSH_BATCH_SIZE or waited
     * WRITE_AUTO_FLUSH_MAX_INTERVAL, while their table has no action in flight and an executor is
     * free, and reports failed actions.
     */
    public void tryFlush() throws DwsClientException {
        List<PutAction> done = new ArrayList<>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (TableBuffer buffer : buffers.values()) {
                int size = buffer.tableConfig.get(WRITE_AUTO_FLUSH_BATCH_SIZE);
                long interval = buffer.tableConfig.get(WRITE_AUTO_FLUSH_MAX_INTERVAL).toMillis();
                Iterator<Batch> it = buffer.batches.values().iterator();
                while (it.hasNext()) {
                    Batch batch = it.next();
                    if ((batch.records.size() >= size || now - batch.startTime >= interval) && submit(buffer, batch)) {
                        it.remove();
                    }
                }
                if (buffer.batches.isEmpty() && !buffer.deletes.records.isEmpty()
                        && now - buffer.deletes.startTime >= interval && submit(buffer, null)) {
                    buffer.deletes = new Batch(buffer.deduplicate);
                }
            }
            buffers.values().removeIf(TableBuffer::isEmpty);
            running.values().removeIf(action -> action.getFuture().isDone());
            Iterator<PutAction> it = inFlight.iterator();
            while (it.hasNext()) {
                PutAction action = it.next();
                if (action.getFuture().isDone()) {
                    done.add(action);
                    it.remove();
                }
            }
        }
        throwFailures(done);
    }

    /**
     * Sends every buffered record and returns once all sent actions are done; failures are thrown
     * together.
     */
    public void flush() throws DwsClientException {
        List<PutAction> actions;
        synchronized (this) {
            while (!buffers.isEmpty()) {
                for (TableBuffer buffer : buffers.values()) {
                    submitNext(buffer);
                }
                buffers.values().removeIf(TableBuffer::isEmpty);
                if (!buffers.isEmpty()) {
                    pause();
                }
            }
            actions = new ArrayList<>(inFlight);
            inFlight.clear();
        }
        throwFailures(actions);
    }

    /**
     * Sends the table's buffered records, so that no batch holds records of its old schema with
     * records of the new one.
     */
    public synchronized void resize(TableSchema schema) throws DwsClientException {
        TableBuffer buffer = buffers.remove(schema.getTableName());
        if (buffer != null) {
            submitTable(buffer);
        }
    }

    private void submitTable(TableBuffer buffer) throws DwsClientException {
        while (!buffer.isEmpty()) {
            if (!submitNext(buffer)) {
                pause();
            }
        }
    }

    /**
     * Sends the table's first batch, or its deletes alone; false while it cannot be sent.
     */
    private boolean submitNext(TableBuffer buffer) throws DwsClientException {
        Iterator<Batch> it = buffer.batches.values().iterator();
        Batch batch = it.hasNext() ? it.next() : null;
        if (buffer.isEmpty() || !submit(buffer, batch)) {
            return false;
        }
        if (batch != null) {
            it.remove();
        }
        return true;
    }

    private static void pause() throws DwsClientException {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw DwsClientException.fromException(e);
        }
    }

    /**
     * Submits a batch, with the table's pending deletes first; null sends the deletes alone. False
     * while the table's previous action runs or no executor is free.
     */
    private boolean submit(TableBuffer buffer, Batch batch) throws DwsClientException {
        PutAction previous = running.get(buffer.schema.getTableName());
        if (previous != null && !previous.getFuture().isDone()) {
            return false;
        }
        List<Record> records = new ArrayList<>(buffer.deletes.records.values());
        if (batch != null) {
            records.addAll(batch.records.values());
        }
        PutAction action = new PutAction(records, config);
        if (!pool.submit(action)) {
            return false;
        }
        buffer.deletes = new Batch(buffer.deduplicate);
        inFlight.add(action);
        running.put(buffer.schema.getTableName(), action);
        return true;
    }

    private static void throwFailures(List<PutAction> actions) throws DwsClientException {
        DwsClientRecordException failure = null;
        for (PutAction action : actions) {
            DwsClientRecordException e = DwsClientRecordException.fromAction(action);
            if (e != null) {
                failure = failure == null ? e : failure.merge(e);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * The buffered records of one table.
     */
    private static class TableBuffer {
        private final TableSchema schema;

        private final TableConfig tableConfig;

        private final boolean deduplicate;

        private final Map<ColumnKey, Batch> batches = new LinkedHashMap<>();

        private Batch deletes;

        TableBuffer(TableSchema schema, TableConfig tableConfig) {
            this.schema = schema;
            this.tableConfig = tableConfig;
            this.deduplicate = tableConfig.get(WRITE_MEMORY_DUPLICATE_REMOVAL) && !schema.getPrimaryKeyNames().isEmpty();
            this.deletes = new Batch(deduplicate);
        }

        void add(Record record) {
            Record key = record.getRecordKey();
            if (record.getType() == OperationType.DELETE) {
                batches.values().forEach(batch -> batch.records.remove(key));
                batches.values().removeIf(batch -> batch.records.isEmpty());
                deletes.put(key, record);
                return;
            }
            Record covered = record;
            for (Batch batch : batches.values()) {
                Record old = batch.records.remove(key);
                if (old != null) {
                    old.cover(record);
                    covered = old;
                    break;
                }
            }
            batches.values().removeIf(batch -> batch.records.isEmpty());
            ColumnKey columnKey = new ColumnKey((BitSet) covered.getColumnBit().clone(), (BitSet) covered.getIgnoreUpdate().clone());
            batches.computeIfAbsent(columnKey, k -> new Batch(deduplicate)).put(key, covered);
        }

        boolean isEmpty() {
            return batches.isEmpty() && deletes.records.isEmpty();
        }
    }

    /**
     * Records of one batch, by primary key where they are deduplicated.
     */
    private static class Batch {
        private final boolean deduplicate;

        private final Map<Object, Record> records = new LinkedHashMap<>();

        private long startTime = System.currentTimeMillis();

        Batch(boolean deduplicate) {
            this.deduplicate = deduplicate;
        }

        void put(Record key, Record record) {
            if (records.isEmpty()) {
                startTime = System.currentTimeMillis();
            }
            records.put(deduplicate ? key : new Object(), record);
        }
    }
}
