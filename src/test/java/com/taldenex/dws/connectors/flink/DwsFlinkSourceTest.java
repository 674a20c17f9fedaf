/*
 * Runs Flink SQL end to end on dws connector tables. setUp recreates and fills three database
 * tables once, then registers connector tables over them in one static streaming TableEnvironment
 * shared by all tests. Each test runs a query through rows(), which collects the results as
 * strings and sorts them, so the order in which rows arrive does not matter. The tests cover
 * filter and limit pushdown as seen in the explain plan, and lookup joins keyed on several column
 * types with extra conditions on the looked-up table.
 */
package com.taldenex.dws.connectors.flink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.dws.client.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The source as its users start it: Flink SQL over 'connector' = 'dws' tables on the stand-in
 * server, in one local streaming environment (where Flink offers a lookup join's conditions on the
 * looked-up table to the source).
 */
class DwsFlinkSourceTest {
    /**
     * Shared by the three tables over flink_src_items; TIMESTAMP(3) keeps the .125 of row 1.
     */
    private static final String COLUMNS =
        "id INT, code STRING, qty BIGINT, price DECIMAL(10, 2), active BOOLEAN, made DATE, seen TIMESTAMP(3)";

    private static TableEnvironment env;

    @BeforeAll
    static void setUp() throws Exception {
        // Drops come first so reruns start from the same rows. Row 3 of flink_src_items has a null
        // code, and flink_lk_dim row 3 has a null seen and row 4 a null credit, which the join
        // assertions rely on.
        StubServer.exec("drop table if exists flink_src_items", "drop table if exists flink_src_dim",
            "drop table if exists flink_lk_dim",
            "create table flink_src_items (id int primary key, code varchar(10), qty bigint, price numeric(10, 2),"
                + " active boolean, made date, seen timestamp)",
            "insert into flink_src_items values (1, 'a', 10, 1.50, true, '2024-01-01', '2024-01-01 10:00:00.125'),"
                + " (2, 'b', 20, 2.50, false, '2024-01-02', '2024-01-02 11:30:00'),"
                + " (3, null, 30, 3.75, true, '2024-01-03', '2024-01-03 12:00:00'),"
                + " (4, 'a', 40, 4.00, false, '2024-01-04', '2024-01-04 13:00:00'),"
                + " (5, 'c', 50, 5.00, true, '2024-01-05', '2024-01-05 14:00:00')",
            "create table flink_src_dim (id int primary key, code varchar(10), name varchar(20))",
            "insert into flink_src_dim values (1, 'x', 'one'), (2, 'a', 'apple'), (4, 'b', 'banana'), (5, 'c', 'cherry')",
            "create table flink_lk_dim (id int, made date, price numeric(10, 2), seen timestamp, region varchar(10), credit int)",
            "insert into flink_lk_dim values (1, '2024-01-01', 1.50, '2024-01-01 10:00:00.125', 'north', 60),"
                + " (2, '2024-01-02', 2.50, '2024-01-02 11:30:00', 'south', 70), (3, '2024-01-03', 9.99, null, 'north', 0),"
                + " (4, '2024-01-04', 4.00, '2024-01-04 13:00:00', 'north', null)");
        env = TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        env.executeSql(table("items", COLUMNS, "flink_src_items", ""));
        // Same table with pushdown turned off, so Flink applies the filter itself.
        env.executeSql(table("items_local", COLUMNS, "flink_src_items", ", 'scan.filter-push-down.enabled' = 'false'"));
        // Adds the processing-time column pt that FOR SYSTEM_TIME AS OF in the lookup joins needs.
        env.executeSql(table("items_probe", COLUMNS + ", pt AS PROCTIME()", "flink_src_items", ""));
        env.executeSql(table("dim", "id INT, code STRING, name STRING", "flink_src_dim", ""));
        // Same table as dim, with a lookup cache of at most 10 rows that expire after 60000 ms.
        env.executeSql(table("dim_cached", "id INT, code STRING, name STRING", "flink_src_dim",
            ", 'lookup.cache.max-rows' = '10', 'lookup.cache.expire-ms' = '60000'"));
        env.executeSql(table("lk", "id INT, made DATE, price DECIMAL(10, 2), seen TIMESTAMP(3), region STRING, credit INT",
            "flink_lk_dim", ""));
    }

    /**
     * options starts with a comma so it follows 'table-name'; an empty string adds nothing.
     */
    private static String table(String name, String columns, String table, String options) {
        return String.format("CREATE TABLE %s (%s) WITH ('connector' = 'dws', 'url' = '%s', 'username' = '%s',"
            + " 'password' = '%s', 'table-name' = '%s'%s)", name, columns, StubServer.URL, StubServer.USER,
            StubServer.PASSWORD, table, options);
    }

    private static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (CloseableIterator<Row> it = env.executeSql(sql).collect()) {
            it.forEachRemaining(row -> rows.add(row.toString()));
        }
        // Natural string order; "+I[10, ..." would sort before "+I[2, ...", but every id here has
        // one digit.
        rows.sort(null);
        return rows;
    }

    @Test
    void scanPushesFilterAndLimitIntoTheQuery() throws Exception {
        // qty >= 20 keeps ids 2 to 5; the code test drops 5 ('c') and keeps 3 because its code is
        // null, so ids 2, 3 and 4 match before LIMIT 2.
        String query = "SELECT * FROM %s WHERE qty >= 20 AND (code <> 'c' OR code IS NULL) LIMIT 2";
        String plan = env.explainSql(String.format(query, "items"));
        assertTrue(plan.contains("filter=[and(") && plan.contains("limit=[2]"), plan);
        assertEquals(Arrays.asList("+I[2, b, 20, 2.50, false, 2024-01-02, 2024-01-02T11:30]",
            "+I[3, null, 30, 3.75, true, 2024-01-03, 2024-01-03T12:00]"), rows(String.format(query, "items")));
        String localPlan = env.explainSql(String.format(query, "items_local"));
        // An empty filter list on the source shows nothing was pushed down.
        assertTrue(localPlan.contains("items_local, filter=[]]"), localPlan);
        assertEquals(Arrays.asList("+I[1, a, 10, 1.50, true, 2024-01-01, 2024-01-01T10:00:00.125]"),
            rows("SELECT * FROM items_local WHERE id = 1"));
    }

    @Test
    void lookupJoinFindsRowsByStringAndIntKey() throws Exception {
        // Item 3 has a null code and drops out of the inner join; item 1 finds code 'a' at dim id
        // 2 (apple) and its own id at dim id 1 (one).
        assertEquals(Arrays.asList("+I[1, apple, one]", "+I[2, banana, apple]", "+I[4, apple, banana]",
            "+I[5, cherry, cherry]"), rows("SELECT i.id, s.name, n.name FROM items_probe AS i"
            + " JOIN dim_cached FOR SYSTEM_TIME AS OF i.pt AS s ON i.code = s.code"
            + " JOIN dim FOR SYSTEM_TIME AS OF i.pt AS n ON i.id = n.id"));
    }

    @Test
    void lookupJoinFindsRowsByDateDecimalAndTimestampKey() throws Exception {
        // Rows 1, 2 and 4 match on all three keys; row 3 differs in price (9.99 against 3.75) and
        // its seen is null, and item 5 has no row in lk.
        assertEquals(Arrays.asList("+I[1, north]", "+I[2, south]", "+I[4, north]"), rows("SELECT i.id, d.region"
            + " FROM items_probe AS i JOIN lk FOR SYSTEM_TIME AS OF i.pt AS d"
            + " ON i.made = d.made AND i.price = d.price AND i.seen = d.seen"));
    }

    @Test
    void lookupJoinKeepsConditionsOnTheLookedUpTable() throws Exception {
        // Region 'north' holds lk rows 1, 3 and 4; the inner join drops item 2 (south) and item 5
        // (no row), and row 4 keeps its null credit.
        assertEquals(Arrays.asList("+I[1, 60]", "+I[3, 0]", "+I[4, null]"), rows("SELECT i.id, c.credit"
            + " FROM items_probe AS i JOIN lk FOR SYSTEM_TIME AS OF i.pt AS c ON i.id = c.id AND c.region = 'north'"));
        // The left join keeps every item; only rows 1 (60) and 2 (70) pass credit > 50, so items 3
        // (0), 4 (null) and 5 (no row) get a null credit.
        assertEquals(Arrays.asList("+I[1, 60]", "+I[2, 70]", "+I[3, null]", "+I[4, null]", "+I[5, null]"),
            rows("SELECT i.id, c.credit FROM items_probe AS i LEFT JOIN lk FOR SYSTEM_TIME AS OF i.pt AS c"
                + " ON i.id = c.id AND c.credit > 50"));
    }
}
