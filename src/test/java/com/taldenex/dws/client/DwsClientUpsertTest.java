/*
 * Checks that a client in UPSERT mode inserts new keys and, on a later flush, overwrites the row
 * whose primary key is already stored, then reads the table back with plain JDBC.
 */
package com.taldenex.dws.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taldenex.dws.client.config.DwsClientConfigs;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.model.WriteMode;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DwsClientUpsertTest {
    @Test
    void upsertInsertsThenOverwritesOnConflict() throws Exception {
        StubServer.exec("drop table if exists upsert_basic", "create table upsert_basic (id int primary key, name text)");
        try (DwsClient client = new DwsClient(StubServer.config().with(DwsClientConfigs.WRITE_MODE, WriteMode.UPSERT).build())) {
            TableSchema schema = client.getTableSchema(TableName.valueOf("upsert_basic"));
            for (int i = 1; i <= 3; i++) {
                client.write(new Record(schema).setValue("id", i, false).setValue("name", "v" + i, false));
            }
            // The first flush commits ids 1 to 3, so the second write of id 2 meets a stored row
            // and takes the conflict path instead of inserting.
            client.flush();
            client.write(new Record(schema).setValue("id", 2, false).setValue("name", "later", false));
            client.flush();
        }
        // Rows come back as id|name text in id order, so only id 2 should show the later value.
        assertEquals(Arrays.asList("1|v1", "2|later", "3|v3"), StubServer.rows("select id, name from upsert_basic order by id"));
    }
}
