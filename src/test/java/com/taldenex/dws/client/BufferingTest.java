/*
 * Tests the client's write buffering against a database reached through StubServer. It covers
 * grouping records into batches, later records for a key covering earlier ones, background sends
 * triggered by size and by interval, the commit order of a table's batches, and refusing writes
 * after close. Each test drops and recreates its own table. config() records every successful
 * batch in batches as a sorted "id:a:b" string, which the assertions compare.
 */
package com.taldenex.dws.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.dws.client.config.DwsClientConfigs;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.ExceptionCode;
import com.taldenex.dws.client.model.OperationType;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BufferingTest {
    /**
     * Success callbacks from background sends add to this list while the test thread polls it.
     */
    private final List<String> batches = Collections.synchronizedList(new ArrayList<>());

    private DwsConfig.Builder config() {
        return StubServer.config().withSuccessFunction(records -> batches.add(records.stream()
                .map(r -> r.getValue("id") + ":" + r.getValue("a") + ":" + r.getValue("b")).sorted().collect(Collectors.joining(","))));
    }

    /**
     * Only id and a are set and b stays unset, so records can differ in which columns they fill.
     */
    private static Record row(TableSchema schema, int id, String a) {
        return new Record(schema).setValue("id", id, false).setValue("a", a, false);
    }

    @Test
    void batchesByFilledColumnsLaterRecordCoversEarlierAndFlushCommits() throws Exception {
        StubServer.exec("drop table if exists buffering_cols", "create table buffering_cols (id int primary key, a text, b text)");
        try (DwsClient client = new DwsClient(config().build())) {
            TableSchema schema = client.getTableSchema(TableName.valueOf("buffering_cols"));
            client.write(row(schema, 1, "x"));
            // Record 2 also fills b, so it is expected in a batch of its own, apart from records 1
            // and 3.
            client.write(row(schema, 2, "y").setValue("b", "z", false));
            client.write(row(schema, 3, "u"));
            // This second record for id 1 covers the first: the table ends with "1|w|null", and
            // the batch holds "1:w" only.
            client.write(row(schema, 1, "w"));
            client.flush();
            assertEquals(Arrays.asList("1|w|null", "2|y|z", "3|u|null"), StubServer.rows("select * from buffering_cols order by id"));
        }
        // Batches are sorted before comparing because their completion order is not asserted here.
        assertEquals(Arrays.asList("1:w:null,3:u:null", "2:y:z"), batches.stream().sorted().collect(Collectors.toList()));
        // a table's batches commit in the order they were sent: the one begun first, then 2's
        assertEquals(Arrays.asList("1", "3", "2"), StubServer.rows("select id from buffering_cols order by xmin::text::bigint, id"));
    }

    @Test
    void backgroundSendsFullBatchesAndBatchesPastTheInterval() throws Exception {
        StubServer.exec("drop table if exists buffering_size", "create table buffering_size (id int primary key, a text, b text)",
                "drop table if exists buffering_time", "create table buffering_time (id int primary key, a text, b text)");
        // The global interval is 200 ms, but buffering_size overrides it to 5 minutes, so only the
        // batch size of 2 can send that table. buffering_time gets one record and depends on the
        // 200 ms interval.
        DwsConfig config = config().with(DwsClientConfigs.WRITE_AUTO_FLUSH_MAX_INTERVAL, Duration.ofMillis(200))
                .withTableConfig(TableName.valueOf("buffering_size"), new TableConfig()
                        .with(DwsClientConfigs.WRITE_AUTO_FLUSH_MAX_INTERVAL, Duration.ofMinutes(5)))
                .with(DwsClientConfigs.WRITE_AUTO_FLUSH_BATCH_SIZE, 2).build();
        try (DwsClient client = new DwsClient(config)) {
            TableSchema size = client.getTableSchema(TableName.valueOf("buffering_size"));
            client.write(row(size, 1, "s"));
            client.write(row(size, 2, "s"));
            // Two records reach the batch size of 2, so a batch is sent without a flush.
            awaitBatches(1);
            assertEquals(Arrays.asList("1:s:null,2:s:null"), batches);
            TableSchema time = client.getTableSchema(TableName.valueOf("buffering_time"));
            client.write(row(time, 9, "t"));
            awaitBatches(2);
            assertEquals(Arrays.asList("1:s:null,2:s:null", "9:t:null"), batches);
            assertEquals(Arrays.asList("9|t|null"), StubServer.rows("select * from buffering_time"));
        }
        // Closing the client adds no batch, since both tables were already sent.
        assertEquals(2, batches.size());
    }

    @Test
    void aTablesBatchesCommitInTheOrderTheyWereWritten() throws Exception {
        StubServer.exec("drop table if exists buffering_order", "create table buffering_order (id int primary key, a text, b text)");
        try (DwsClient client = new DwsClient(StubServer.config().build())) {
            TableSchema schema = client.getTableSchema(TableName.valueOf("buffering_order"));
            for (int round = 0; round < 20; round++) {
                // the delete of 5 rides with the batch of 4, the new 5 follows in a batch of its own
                client.write(row(schema, 4, "a"));
                client.write(row(schema, 5, "a"));
                client.write(new Record(schema, OperationType.DELETE).setValue("id", 5, false));
                client.write(row(schema, 5, "a").setValue("b", "b" + round, false));
                client.flush();
                // Row 5 carries this round's b, which shows the delete applied before the new
                // insert in every round.
                assertEquals(Arrays.asList("4|a|null", "5|a|b" + round), StubServer.rows("select * from buffering_order order by id"));
            }
        }
        // A second client with WRITE_MEMORY_DUPLICATE_REMOVAL set to false.
        try (DwsClient client = new DwsClient(StubServer.config().with(DwsClientConfigs.WRITE_MEMORY_DUPLICATE_REMOVAL, false).build())) {
            TableSchema schema = client.getTableSchema(TableName.valueOf("buffering_order"));
            client.write(row(schema, 6, "a"));
            client.write(new Record(schema, OperationType.DELETE).setValue("id", 6, false));
            client.flush();
            // the third record does not join the first one's batch, sent before the second
            client.write(row(schema, 2, "1"));
            client.write(row(schema, 2, "2").setValue("b", "x", false));
            client.write(row(schema, 2, "3"));
            client.flush();
        }
        // Row 6 is absent because its delete applied after its insert. Row 2 has a from the third
        // write and b "x" from the second, because the third write leaves b unset and does not
        // overwrite it.
        assertEquals(Arrays.asList("2|3|x", "4|a|null", "5|a|b19"), StubServer.rows("select * from buffering_order order by id"));
    }

    /**
     * Polls every 5 ms for up to 5 seconds, then asserts, so a timeout fails with the batches seen
     * so far in the message.
     */
    private void awaitBatches(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (batches.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertTrue(batches.size() >= count, "batches: " + batches);
    }

    @Test
    void writeAfterCloseIsRefused() throws Exception {
        StubServer.exec("drop table if exists buffering_closed", "create table buffering_closed (id int primary key, a text, b text)");
        DwsClient client = new DwsClient(StubServer.config().build());
        TableSchema schema = client.getTableSchema(TableName.valueOf("buffering_closed"));
        client.write(row(schema, 1, "c"));
        // close sends the buffered record, as the next assertion checks in the table.
        client.close();
        assertEquals(Arrays.asList("1|c|null"), StubServer.rows("select * from buffering_closed"));
        DwsClientException e = assertThrows(DwsClientException.class, () -> client.write(row(schema, 2, "c")));
        // A write after close fails with ALREADY_CLOSE instead of being buffered.
        assertEquals(ExceptionCode.ALREADY_CLOSE, e.getCode());
    }
}
