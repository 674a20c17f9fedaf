/*
 * Checks client.sql, which runs a function on a JDBC connection and returns its value or throws a
 * DwsClientException carrying a classified code, and getTableSchema, which reports columns, key
 * and distribution and keeps the result until removeTableSchema drops it. A second client shows
 * the options that turn a missing table into null and replace the primary key with a configured
 * unique key.
 */
package com.taldenex.dws.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taldenex.dws.client.config.DwsClientConfigs;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.ExceptionCode;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SqlAndSchemaTest {
    @Test
    void sqlReturnsTheFunctionsValueAndFailuresCarryTheirCode() throws Exception {
        StubServer.exec("drop table if exists sqlschema_sql", "create table sqlschema_sql (id int)", "insert into sqlschema_sql values (1), (2)");
        try (DwsClient client = new DwsClient(StubServer.config().build())) {
            // The function's value is passed back as is; here the count of the two inserted rows.
            assertEquals(2, (int) client.sql(conn -> {
                try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select count(*) from sqlschema_sql")) {
                    rs.next();
                    return rs.getInt(1);
                }
            }));
            // A syntax error and a missing relation must map to different codes.
            assertEquals(ExceptionCode.SYNTAX_ERROR, sqlFailure(client, "selec 1"));
            assertEquals(ExceptionCode.TABLE_NOT_FOUND, sqlFailure(client, "select * from sqlschema_missing"));
        }
    }

    /**
     * Runs the SQL through client.sql and returns the code of the exception it is required to
     * throw.
     */
    private static ExceptionCode sqlFailure(DwsClient client, String sql) {
        return assertThrows(DwsClientException.class, () -> client.sql(conn -> {
            try (Statement st = conn.createStatement()) {
                return st.execute(sql);
            }
        })).getCode();
    }

    @Test
    void schemaHasColumnsKeysAndDistributionAndIsCachedUntilRemoved() throws Exception {
        StubServer.exec("drop table if exists sqlschema_t",
                "create table sqlschema_t (id int, k varchar(8), v numeric(10,2) not null, primary key (k, id))");
        TableName name = TableName.valueOf("sqlschema_t");
        try (DwsClient client = new DwsClient(StubServer.config().build())) {
            TableSchema schema = client.getTableSchema(name);
            // Types come back as the catalog's internal names, int4 for int; every column reports
            // not null, id and k from the primary key and v from its own clause.
            assertEquals(Arrays.asList("id:int4:false", "k:varchar:false", "v:numeric:false"), schema.getColumns().stream()
                    .map(c -> c.getName() + ":" + c.getTypeName() + ":" + c.isAllowNull()).collect(Collectors.toList()));
            // Key names come back in column order, not the order written in primary key (k, id).
            assertEquals(Arrays.asList("id", "k"), schema.getPrimaryKeyNames());
            // Read as column positions, [1, 0] is k then id, the order of the primary key clause.
            assertEquals(Arrays.asList(1, 0), schema.getTableDistributionInfo().getDistributeKeys());
            assertEquals(1, schema.getTableDistributionInfo().getNodes().size());
            // A column added behind the client's back stays unseen while the cached schema is
            // kept.
            StubServer.exec("alter table sqlschema_t add column w text");
            assertEquals(3, client.getTableSchema(name).getColumns().size());
            // Dropping the cached entry makes the next lookup reload and see all four columns.
            client.removeTableSchema(name);
            assertEquals(4, client.getTableSchema(name).getColumns().size());
            DwsClientException e = assertThrows(DwsClientException.class, () -> client.getTableSchema(TableName.valueOf("sqlschema_missing")));
            assertEquals(ExceptionCode.TABLE_NOT_FOUND, e.getCode());
        }
        // The unique key is given as V in upper case and still resolves to column v.
        DwsConfig config = StubServer.config().with(DwsClientConfigs.IGNORE_TABLE_NOT_EXIST, true)
                .with(DwsClientConfigs.WRITE_TABLE_UNIQUE_KEY, Arrays.asList("V")).build();
        try (DwsClient client = new DwsClient(config)) {
            assertEquals(Arrays.asList("v"), client.getTableSchema(name).getPrimaryKeys().stream().map(Column::getName).collect(Collectors.toList()));
            // With the missing-table option on, lookup returns null instead of throwing
            // TABLE_NOT_FOUND.
            assertNull(client.getTableSchema(TableName.valueOf("sqlschema_missing")));
        }
    }
}
