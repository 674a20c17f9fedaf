/*
 * Checks which SQL each write mode runs by writing through fresh clients and reading outcomes with
 * plain JDBC. Several tables carry a logging trigger, so a log row of 1 marks a row written from a
 * staging table and 0 one written directly, next to the session's enable_hstore_upsert_autocommit
 * value. Flushes that must fail are checked through the text the client prints to System.err,
 * which shows the statement it tried. Each test drops and recreates its own tables, so tests don't
 * depend on each other's rows.
 */
package com.taldenex.dws.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.dws.client.config.DwsClientConfigs;
import com.taldenex.dws.client.exception.DwsClientRecordException;
import com.taldenex.dws.client.model.ConflictStrategy;
import com.taldenex.dws.client.model.CreateTempTableMode;
import com.taldenex.dws.client.model.OperationType;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.model.WriteMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class WritePathsTest {
    /**
     * Creates the table with a trigger that logs, for each row written, how many temp tables the
     * writing session sees (a copy's staging table) and its enable_hstore_upsert_autocommit.
     */
    private static void create(String table, String columns) throws Exception {
        // Each call drops and recreates the table and its log, so a test starts empty;
        // relpersistence 't' with pg_table_is_visible counts only temp tables the writing session
        // itself sees.
        StubServer.exec("drop table if exists " + table + ", " + table + "_log",
            "create table " + table + " " + columns,
            "create table " + table + "_log (staged bigint, hstore text)",
            "create or replace function " + table + "_fn() returns trigger language plpgsql as $$ begin insert into " + table
                + "_log select count(*), current_setting('enable_hstore_upsert_autocommit') from pg_class"
                + " where relpersistence = 't' and relkind = 'r' and pg_table_is_visible(oid); return new; end $$",
            "create trigger " + table + "_tr before insert or update on " + table + " for each row execute function " + table + "_fn()");
    }

    /**
     * Pairs are read as name, value, name, value, so the array must hold an even count.
     */
    private static Record record(TableSchema schema, Object... pairs) {
        Record record = new Record(schema);
        for (int i = 0; i < pairs.length; i += 2) {
            record.setValue((String) pairs[i], pairs[i + 1], false);
        }
        return record;
    }

    /**
     * Writes the records, each given as column-value pairs, through a new client and flushes.
     */
    private static void write(DwsConfig.Builder config, String table, Object[]... records) throws Exception {
        // Each call builds and closes its own client, so options in the given builder apply only
        // to this write.
        try (DwsClient client = new DwsClient(config.build())) {
            TableSchema schema = client.getTableSchema(TableName.valueOf(table));
            for (Object[] values : records) {
                client.write(record(schema, values));
            }
            client.flush();
        }
    }

    private static DwsConfig.Builder mode(WriteMode mode) {
        return StubServer.config().with(DwsClientConfigs.WRITE_MODE, mode);
    }

    private static TableConfig tableMode(WriteMode mode) {
        return new TableConfig().with(DwsClientConfigs.WRITE_MODE, mode);
    }

    /**
     * Ordering by the first column keeps comparisons independent of storage order.
     */
    private static List<String> rows(String table) throws Exception {
        return StubServer.rows("select * from " + table + " order by 1");
    }

    /**
     * What the client logs to the error stream while the flush fails.
     */
    private static String failedFlushLog(Executable flush) {
        // System.err is swapped for a buffer while flush runs and restored in finally, even when
        // the assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            assertThrows(DwsClientRecordException.class, flush);
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    void upsertKeepsIgnoredColumnsAndFollowsConflictStrategyAndCompareField() throws Exception {
        StubServer.exec("drop table if exists upw_t, upw_cmp", "create table upw_t (id int primary key, name text, created text)",
            "create table upw_cmp (id int primary key, name text, ver int)", "insert into upw_cmp values (1, 'first', 5)");
        TableName cmp = TableName.valueOf("upw_cmp");
        // upw_t uses plain UPSERT; only upw_cmp gets the compare field ver, so only its updates
        // depend on the stored value.
        try (DwsClient client = new DwsClient(mode(WriteMode.UPSERT).withTableConfig(cmp,
                tableMode(WriteMode.UPSERT).with(DwsClientConfigs.WRITE_TABLE_COMPARE_FIELD, Collections.singleton("ver"))).build())) {
            TableSchema schema = client.getTableSchema(TableName.valueOf("upw_t"));
            // a stored ver 5 is kept against 4 and replaced by 6
            for (Object[] next : new Object[][] {{"c1", "older", 4, "1|first|5"}, {"c2", "newer", 6, "1|newer|6"}}) {
                // created is set with the flag true; the final row keeps c1 from the first insert
                // while name takes nc2, so such a column is written on insert and left alone on
                // conflict.
                client.write(record(schema, "id", 1, "name", "n" + next[0]).setValue("created", next[0], true));
                client.write(record(client.getTableSchema(cmp), "id", 1, "name", next[1], "ver", next[2]));
                // Each round is flushed on its own so the compare runs against the row the
                // previous round stored.
                client.flush();
                assertEquals(next[3], rows("upw_cmp").get(0));
            }
        }
        assertEquals(Collections.singletonList("1|nc2|c1"), rows("upw_t"));

        // the table's strategy, with no compare condition where nothing is updated
        write(mode(WriteMode.UPSERT).withTableConfig(TableName.valueOf("upw_t"), tableMode(WriteMode.UPSERT)
                .with(DwsClientConfigs.WRITE_CONFLICT_STRATEGY, ConflictStrategy.INSERT_OR_IGNORE)
                .with(DwsClientConfigs.WRITE_TABLE_COMPARE_FIELD, Collections.singleton("name"))),
            "upw_t", new Object[] {"id", 1, "name", "z, ignored"}, new Object[] {"id", 2, "name", "new"});
        // id 1 already exists, so its row stays 1|nc2|c1 under INSERT_OR_IGNORE; id 2 is inserted
        // with created null.
        assertEquals(Arrays.asList("1|nc2|c1", "2|new|null"), rows("upw_t"));

        // key columns alone, keys left out of SET: nothing to update, nothing to compare
        StubServer.exec("drop table if exists upw_keys", "create table upw_keys (item int, tag text, note text, primary key (item, tag))",
            "insert into upw_keys values (1, 'x', 'kept')");
        write(mode(WriteMode.UPSERT).with(DwsClientConfigs.WRITE_UPDATE_INCLUDE_PRIMARY_KEY, false)
                .with(DwsClientConfigs.WRITE_TABLE_COMPARE_FIELD, Collections.singleton("item")),
            "upw_keys", new Object[] {"item", 1, "tag", "x"}, new Object[] {"item", 2, "tag", "z"});
        // The stored row 1|x keeps its note, and 2|z is inserted with note null.
        assertEquals(Arrays.asList("1|x|kept", "2|z|null"), rows("upw_keys"));
    }

    @Test
    void hstoreUpsertAutocommitIsOnForTheUpsertOnly() throws Exception {
        create("hsw_t", "(id int primary key, name text)");
        // The hstore option makes the trigger see on during the upsert, while the later show
        // reports off, so the setting is set back after the write.
        try (DwsClient client = new DwsClient(mode(WriteMode.UPSERT).with(DwsClientConfigs.WRITE_THREAD_SIZE, 1)
                .with(DwsClientConfigs.WRITE_HSTORE_UPSERT_AUTO_COMMIT, true).build())) {
            client.write(record(client.getTableSchema(TableName.valueOf("hsw_t")), "id", 1, "name", "a"));
            client.flush();
            // one thread, so the put's connection
            assertEquals("off", client.sql(conn -> {
                try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("show enable_hstore_upsert_autocommit")) {
                    rs.next();
                    return rs.getString(1);
                }
            }));
        }
        // 0 temp tables and on: the upsert ran directly with the setting enabled.
        assertEquals(Collections.singletonList("0|on"), rows("hsw_t_log"));
        assertEquals(Collections.singletonList("1|a"), rows("hsw_t"));
    }

    @Test
    void deletesRunFirstInTheBatchTransaction() throws Exception {
        // name is unique, so inserting 3|x can only succeed if the delete of id 1 runs before it
        // in the same batch.
        StubServer.exec("drop table if exists delw_t",
            "create table delw_t (id int primary key, name text not null unique)", "insert into delw_t values (1, 'x'), (2, 'y')");
        try (DwsClient client = new DwsClient(mode(WriteMode.UPSERT).build())) {
            TableSchema schema = client.getTableSchema(TableName.valueOf("delw_t"));
            // name x is free only once row 1 is deleted
            client.write(record(schema, "id", 3, "name", "x"));
            client.write(new Record(schema, OperationType.DELETE).setValue("id", 1, false));
            client.flush();
            assertEquals(Arrays.asList("2|y", "3|x"), rows("delw_t"));

            // A delete, a valid insert and a not null violation in one batch: all three records
            // come back and the table is unchanged, so one failing row rolls back the whole batch,
            // deletes included.
            client.write(new Record(schema, OperationType.DELETE).setValue("id", 2, false));
            client.write(record(schema, "id", 4, "name", "z"));
            client.write(record(schema, "id", 5, "name", null));
            DwsClientRecordException e = assertThrows(DwsClientRecordException.class, client::flush);
            assertEquals(3, e.getRecords().size());
        }
        assertEquals(Arrays.asList("2|y", "3|x"), rows("delw_t"));
    }

    @Test
    void deletesAloneRunInCopyModes() throws Exception {
        StubServer.exec("drop table if exists cpdel_t", "create table cpdel_t (id int primary key, name text)",
            "insert into cpdel_t values (1, 'a'), (2, 'b')");
        // A batch holding only a delete still removes id 1 in COPY_UPSERT mode.
        try (DwsClient client = new DwsClient(mode(WriteMode.COPY_UPSERT).build())) {
            client.write(new Record(client.getTableSchema(TableName.valueOf("cpdel_t")), OperationType.DELETE).setValue("id", 1, false));
            client.flush();
        }
        assertEquals(Collections.singletonList("2|b"), rows("cpdel_t"));
    }

    @Test
    void copyUpsertStagesCsvAsTheTempModeSaysThenDropsTheStagingTable() throws Exception {
        // Compare field n applies to every table; cpu_like alone stages through a LIKE temp table.
        create("cpu_t", "(id int primary key, txt text, n int)");
        // The setup insert fires the trigger, so the log is truncated to hold only the client's
        // rows.
        StubServer.exec("insert into cpu_t values (1, 'old', 1)", "truncate cpu_t_log", "drop table if exists cpu_like",
            "create table cpu_like (id int primary key)");
        TableName like = TableName.valueOf("cpu_like");
        try (DwsClient client = new DwsClient(mode(WriteMode.COPY_UPSERT).with(DwsClientConfigs.WRITE_TABLE_COMPARE_FIELD, Collections.singleton("n"))
                .withTableConfig(like, tableMode(WriteMode.COPY_UPSERT).with(DwsClientConfigs.WRITE_TABLE_CREATE_TEMP_MODE, CreateTempTableMode.LIKE))
                .build())) {
            TableSchema schema = client.getTableSchema(TableName.valueOf("cpu_t"));
            // Quotes, a comma, the word null and a real null check the staged CSV: the text null
            // must stay text, apart from SQL NULL.
            client.write(record(schema, "id", 1, "txt", "say \"hi\", then go", "n", 5));
            client.write(record(schema, "id", 2, "txt", "null", "n", 2));
            client.write(record(schema, "id", 3, "txt", null, "n", 3));
            client.flush();
            // the client's session is still open, so a staging table left behind would show
            assertEquals(Collections.singletonList("0"), StubServer.rows("select count(*) from pg_class where relname like 'tmp_cpu_t%'"));
            assertEquals(Arrays.asList("1|say \"hi\", then go|f", "2|null|f", "3|null|t"),
                StubServer.rows("select id, txt, txt is null from cpu_t order by id"));

            // With compare field n, id 2 at n 1 against a stored 2 is skipped and id 3 at n 4
            // against a stored 3 is applied.
            client.write(record(schema, "id", 2, "txt", "older", "n", 1));
            client.write(record(schema, "id", 3, "txt", "newer", "n", 4));
            client.flush();
            assertEquals(Arrays.asList("1|say \"hi\", then go|5", "2|null|2", "3|newer|4"), rows("cpu_t"));
            // Every logged row saw one temp table and the setting off, so all of them came from
            // the staging table.
            assertEquals(Collections.singletonList("1|off"), StubServer.rows("select distinct * from cpu_t_log"));

            // The LIKE staging create fails here, and the captured log must show the exact
            // statement tried, including the generated numeric suffix.
            client.write(record(client.getTableSchema(like), "id", 1));
            String log = failedFlushLog(client::flush);
            assertTrue(log.matches("(?s).*create temp table fail. sql is create +temp table tmp_cpu_like_\\d+ like \"public\".\"cpu_like\" including all.*"), log);
        }
    }

    @Test
    void autoUpsertsBelowTheCopySizeAndCopiesFromIt() throws Exception {
        create("autow_t", "(id int primary key, name text, b bytea)");
        // With a copy batch size of 3, the two-record batch is upserted directly (log 0) and the
        // three-record batch goes through the staging table (log 1).
        try (DwsClient client = new DwsClient(mode(WriteMode.AUTO).with(DwsClientConfigs.WRITE_USE_COPY_BATCH_SIZE, 3).build())) {
            TableSchema schema = client.getTableSchema(TableName.valueOf("autow_t"));
            client.write(record(schema, "id", 1, "name", "a"));
            client.write(record(schema, "id", 2, "name", "b"));
            client.flush();
            assertEquals(Arrays.asList("0|off", "0|off"), rows("autow_t_log"));
            StubServer.exec("truncate autow_t_log");
            // id 2 already exists, so its insert attempt and then its update both fire the
            // trigger, giving four log rows from three records.
            for (int i = 2; i <= 4; i++) {
                client.write(record(schema, "id", i, "name", "n" + i, "b", "x" + i));
            }
            client.flush();
        }
        assertEquals(Collections.nCopies(4, "1|off"), rows("autow_t_log"));
        // b is bytea written from a string; encode with escape reads x2 back, so the text's bytes
        // are stored as given.
        assertEquals(Arrays.asList("1|a|null", "2|n2|x2", "3|n3|x3", "4|n4|x4"),
            StubServer.rows("select id, name, encode(b, 'escape') from autow_t order by id"));
    }

    @Test
    void copyMergeBuildsTheMergeFromTheRecordsColumns() throws Exception {
        StubServer.exec("drop table if exists mrgw_t",
            "create table mrgw_t (id int, k int, a text, b text, c text, primary key (id, k))", "insert into mrgw_t values (1, 1, 'a', 'b', 'c')");
        // The client closes inside the captured block, so the flush on close is what fails and
        // logs.
        String log = failedFlushLog(() -> {
            try (DwsClient client = new DwsClient(mode(WriteMode.COPY_MERGE).build())) {
                // b, set with the flag true, appears in INSERT but not in UPDATE SET, while c,
                // never set, appears in neither.
                client.write(record(client.getTableSchema(TableName.valueOf("mrgw_t")), "id", 1, "k", 1, "a", "x").setValue("b", "y", true));
            }
        });
        // PostgreSQL rejects the warehouse's SET o.col: everything before the MERGE ran
        assertTrue(log.matches("(?s).*merge fail. sql = MERGE INTO \"public\".\"mrgw_t\" o \nUSING tmp_mrgw_t_\\d+ t ON \\(o.id = t.id  AND o.k = t.k \\) \n"
            + "WHEN MATCHED THEN \nUPDATE SET o.a = t.a WHEN NOT MATCHED THEN \nINSERT \\(\"id\", \"k\", \"a\", \"b\"\\) VALUES \\(t.id, t.k, t.a, t.b\\);\n.*"), log);
        // The failed MERGE leaves the stored row as it was inserted.
        assertEquals(Collections.singletonList("1|1|a|b|c"), rows("mrgw_t"));
    }

    @Test
    void tableWithoutPrimaryKeyIsInsertedPlainlyAndCopiedStraight() throws Exception {
        // Without a primary key, the same row written twice in one UPSERT batch and once more via
        // COPY_MERGE gives three copies.
        create("nopkw_t", "(id int, name text)");
        Object[] row = {"id", 1, "name", "a"};
        write(mode(WriteMode.UPSERT), "nopkw_t", row, row);
        write(mode(WriteMode.COPY_MERGE), "nopkw_t", row);
        assertEquals(Arrays.asList("1|a", "1|a", "1|a"), rows("nopkw_t"));
        // Every log row shows 0 temp tables, so even COPY_MERGE wrote into the table without a
        // staging table.
        assertEquals(Arrays.asList("0|off", "0|off", "0|off"), rows("nopkw_t_log"));
    }
}
