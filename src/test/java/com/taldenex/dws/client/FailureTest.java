/*
 * Exercises how the client treats failing batches against a live database: lock waits retried up
 * to a set count, a killed connection retried on a new one, and constraint failures delivered
 * either as exceptions to the caller or to an error function. A success function appends every
 * committed batch to a list, and each test ends by counting that list to show how many batches got
 * through. Retry sleeps are set to about 20 ms so the lock tests finish quickly.
 */
package com.taldenex.dws.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.dws.client.config.DwsClientConfigs;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.DwsClientRecordException;
import com.taldenex.dws.client.exception.ExceptionCode;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;

import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class FailureTest {
    /**
     * Filled by the error function in the last test; a synchronized list because the background
     * flush can hand failures over from another thread.
     */
    private final List<DwsClientException> errors = Collections.synchronizedList(new ArrayList<>());

    /**
     * JUnit creates a new instance for each test method by default, so this count covers only the
     * running test.
     */
    private final List<List<Record>> committed = Collections.synchronizedList(new ArrayList<>());

    /**
     * Every test's client gets the 20 ms base and 1 ms random retry sleep, and reports committed
     * batches into the list.
     */
    private DwsConfig.Builder config(String urlParams) {
        return StubServer.config().withUrl(StubServer.URL + urlParams).withSuccessFunction(committed::add)
                .with(DwsClientConfigs.RETRY_SLEEP_BASE_TIME, Duration.ofMillis(20))
                .with(DwsClientConfigs.RETRY_SLEEP_RANDOM_TIME, Duration.ofMillis(1));
    }

    /**
     * The schema is fetched through the client on each call, and the record is only handed to the
     * client; sending happens on a flush.
     */
    private static void write(DwsClient client, String table, int id, String v) throws DwsClientException {
        TableSchema schema = client.getTableSchema(TableName.valueOf(table));
        client.write(new Record(schema).setValue("id", id, false).setValue("v", v, false));
    }

    @Test
    void batchWaitingOnALockIsRetriedUpToTheMaxTimes() throws Exception {
        // One run allows a single try, which must fail; the other allows twenty tries, each
        // waiting up to the 100 ms lock timeout plus the sleep, which leaves room for the 300 ms
        // hold to end.
        for (int maxTimes : new int[] {1, 20}) {
            StubServer.exec("drop table if exists failure_lock", "create table failure_lock (id int primary key, v text)",
                    "insert into failure_lock values (1, 'old')");
            // lock_timeout=100 goes in as a connection option, so a statement waiting on the held
            // row fails after 100 ms instead of blocking.
            try (DwsClient client = new DwsClient(config("?options=-c%20lock_timeout=100")
                    .with(DwsClientConfigs.RETRY_MAX_TIMES, maxTimes).build());
                 Connection holder = StubServer.connect(); Statement st = holder.createStatement()) {
                // The record is written before the lock is taken, so only the flush meets the held
                // row.
                write(client, "failure_lock", 1, "new");
                // With autocommit off, the update's row lock stays held until commit.
                holder.setAutoCommit(false);
                st.execute("update failure_lock set v = 'held' where id = 1");
                if (maxTimes == 1) {
                    DwsClientRecordException e = assertThrows(DwsClientRecordException.class, client::flush);
                    assertEquals(ExceptionCode.LOCK_ERROR, e.getCode());
                    assertEquals(1, e.getRecords().size());
                } else {
                    // The lock is released from another thread after 300 ms while flush keeps
                    // retrying on this one.
                    CompletableFuture.runAsync(() -> {
                        try {
                            Thread.sleep(300);
                            holder.commit();
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    client.flush();
                    assertEquals(Arrays.asList("1|new"), StubServer.rows("select * from failure_lock"));
                }
            }
        }
        // Only the twenty-try run may commit; the batch that failed with one try must not reach
        // the success function.
        assertEquals(1, committed.size());
    }

    @Test
    void batchWhoseConnectionIsTerminatedIsRetriedOnANewOne() throws Exception {
        StubServer.exec("drop table if exists failure_term", "create table failure_term (id int primary key, v text)",
                "insert into failure_term values (1, 'old')");
        // ApplicationName tags the client's sessions so the query below can find the one waiting
        // on the lock.
        try (DwsClient client = new DwsClient(config("?ApplicationName=failure_term").build());
             Connection holder = StubServer.connect(); Statement st = holder.createStatement()) {
            write(client, "failure_term", 1, "new");
            holder.setAutoCommit(false);
            st.execute("update failure_term set v = 'held' where id = 1");
            // Flush runs off the test thread because it blocks on the held row until its session
            // is killed.
            CompletableFuture<Void> flush = CompletableFuture.runAsync(() -> {
                try {
                    client.flush();
                } catch (DwsClientException e) {
                    throw new IllegalStateException(e);
                }
            });
            // pg_terminate_backend runs inside the query, so a non-empty result means the waiting
            // session was found and killed; the loop polls for up to 5 s.
            String waiting = "select pg_terminate_backend(pid) from pg_stat_activity where application_name = 'failure_term' and wait_event_type = 'Lock'";
            long deadline = System.currentTimeMillis() + 5000;
            while (StubServer.rows(waiting).isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            // The commit comes only after the kill, so the retry on a new connection can take the
            // row.
            holder.commit();
            // get rethrows a failed flush wrapped in an ExecutionException, or fails after 5 s.
            flush.get(5, TimeUnit.SECONDS);
        }
        assertEquals(Arrays.asList("1|new"), StubServer.rows("select * from failure_term"));
        assertEquals(1, committed.size());
    }

    @Test
    void failedBatchReachesTheCallerOnceFromFlushAndFromTheBackground() throws Exception {
        prepareNotNullTables();
        // Only failure_bg gets a 50 ms auto-flush interval, so its record is sent by the
        // background flush while failure_fl waits for an explicit one.
        try (DwsClient client = new DwsClient(config("").withTableConfig(TableName.valueOf("failure_bg"),
                new TableConfig().with(DwsClientConfigs.WRITE_AUTO_FLUSH_MAX_INTERVAL, Duration.ofMillis(50))).build())) {
            write(client, "failure_fl", 1, null);
            // The null v breaks not null, so flush throws with the failing record attached.
            DwsClientRecordException e = assertThrows(DwsClientRecordException.class, client::flush);
            assertEquals(ExceptionCode.CONSTRAINT_VIOLATION, e.getCode());
            assertEquals(1, e.getRecords().get(0).getValue("id"));
            // A second flush that returns normally shows the failed batch is reported once and not
            // again.
            client.flush();
            write(client, "failure_bg", 2, null);
            DwsClientRecordException background = null;
            long deadline = System.currentTimeMillis() + 5000;
            // The background failure is expected to come out of a later client call, so client.sql
            // with a trivial function is polled until it throws, for up to 5 s.
            while (background == null && System.currentTimeMillis() < deadline) {
                try {
                    client.sql(conn -> 1);
                    Thread.sleep(5);
                } catch (DwsClientRecordException thrown) {
                    background = thrown;
                }
            }
            assertEquals(2, background.getRecords().get(0).getValue("id"));
            // This valid record is flushed when the client closes, which is why its row shows
            // after the try block and is the single committed batch.
            write(client, "failure_fl", 3, "ok");
        }
        assertEquals(Arrays.asList("3|ok"), StubServer.rows("select * from failure_fl"));
        assertEquals(1, committed.size());
    }

    @Test
    void errorFunctionReceivesFailuresInsteadOfTheCaller() throws Exception {
        prepareNotNullTables();
        // The error function collects each failure and returns null, and with it in place neither
        // flush throws to the caller.
        try (DwsClient client = new DwsClient(config("").withErrorFunction((e, c) -> {
            errors.add(e);
            return null;
        }).withTableConfig(TableName.valueOf("failure_bg"),
                new TableConfig().with(DwsClientConfigs.WRITE_AUTO_FLUSH_MAX_INTERVAL, Duration.ofMillis(50))).build())) {
            write(client, "failure_fl", 1, null);
            client.flush();
            assertEquals(1, errors.size());
            write(client, "failure_bg", 2, null);
            long deadline = System.currentTimeMillis() + 5000;
            // Waits up to 5 s for the background flush of failure_bg to pass its failure to the
            // function.
            while (errors.size() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(5);
            }
            client.flush();
        }
        assertEquals(2, errors.size());
        assertEquals(2, ((DwsClientRecordException) errors.get(1)).getRecords().get(0).getValue("id"));
        // Both batches failed, so the success function was never called.
        assertTrue(committed.isEmpty());
    }

    /**
     * Both tables have a not null v, so a null write always fails; failure_fl is flushed by hand
     * and failure_bg by its timer.
     */
    private static void prepareNotNullTables() throws Exception {
        StubServer.exec("drop table if exists failure_fl", "create table failure_fl (id int primary key, v text not null)",
                "drop table if exists failure_bg", "create table failure_bg (id int primary key, v text not null)");
    }
}
