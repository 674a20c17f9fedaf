/*
 * Drives the client end to end. It creates the table through a SQL call and reads its schema. It
 * then upserts three rows and flushes, updates one key, deletes another, flushes again and reads
 * the rows back in key order.
 */
package com.taldenex.dws.example;

import com.taldenex.dws.client.DwsClient;
import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.config.DwsClientConfigs;
import com.taldenex.dws.client.model.OperationType;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.model.WriteMode;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes, updates and deletes a few records through DwsClient on the stand-in server, then prints
 * the table read back through the client's SQL call. Arguments: JDBC URL, user, password.
 */
public class ClientExample {
    public static void main(String[] args) throws Exception {
        // Each missing argument falls back to its built-in default, position by position. Upsert
        // mode lets the later write of id 2 change the row already committed.
        DwsConfig config = DwsConfig.builder()
                .withUrl(args.length > 0 ? args[0] : "jdbc:postgresql://127.0.0.1:55432/dws")
                .withUsername(args.length > 1 ? args[1] : "dws")
                .withPassword(args.length > 2 ? args[2] : "dws")
                .with(DwsClientConfigs.WRITE_MODE, WriteMode.UPSERT)
                .build();
        try (DwsClient client = new DwsClient(config)) {
            client.sql(conn -> {
                try (Statement statement = conn.createStatement()) {
                    statement.execute("drop table if exists example_orders");
                    statement.execute("create table example_orders (id int primary key, item text, amount numeric(10, 2))");
                }
                return null;
            });
            // Must follow the create, since the client reads the schema from the table and then
            // caches it.
            TableSchema schema = client.getTableSchema(TableName.valueOf("example_orders"));
            String[] items = {"apple", "pear", "plum"};
            for (int i = 0; i < items.length; i++) {
                // Column indexes follow the table's order: id, item, amount. The amounts come out
                // as 1.50, 3.00 and 4.50.
                client.write(new Record(schema).setValue(0, i + 1).setValue(1, items[i]).setValue(2, new BigDecimal("1.50").multiply(BigDecimal.valueOf(i + 1))));
            }
            // Flush returns only once the rows are committed, so the update and delete below act
            // on stored rows.
            client.flush();
            client.write(new Record(schema).setValue(0, 2).setValue(1, "pear (updated)").setValue(2, new BigDecimal("9.99")));
            // Only the key column is set. The collector sends this delete with the buffered id 2
            // batch and runs the delete first in the same transaction.
            client.write(new Record(schema, OperationType.DELETE).setValue(0, 3));
            client.flush();
            List<String> rows = client.sql(conn -> {
                List<String> result = new ArrayList<>();
                try (Statement statement = conn.createStatement();
                     ResultSet rs = statement.executeQuery("select id, item, amount from example_orders order by id")) {
                    while (rs.next()) {
                        // The loop prints two lines: 1 | apple | 1.50 and 2 | pear (updated) |
                        // 9.99.
                        result.add(rs.getInt(1) + " | " + rs.getString(2) + " | " + rs.getBigDecimal(3));
                    }
                }
                return result;
            });
            rows.forEach(System.out::println);
        }
    }
}
