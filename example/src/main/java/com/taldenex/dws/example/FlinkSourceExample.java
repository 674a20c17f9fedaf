package com.taldenex.dws.example;

import com.taldenex.dws.client.DwsClient;
import com.taldenex.dws.client.DwsConfig;

import java.sql.Statement;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;

/**
 * Reads tables on the stand-in server through the Flink source from Flink SQL in a local
 * environment: a scan with a filter and a limit, and a lookup join. Arguments: JDBC URL, user,
 * password.
 */
public class FlinkSourceExample {
    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "jdbc:postgresql://127.0.0.1:55432/dws";
        String user = args.length > 1 ? args[1] : "dws";
        String password = args.length > 2 ? args[2] : "dws";
        DwsConfig config = DwsConfig.builder().withUrl(url).withUsername(user).withPassword(password).build();
        try (DwsClient client = new DwsClient(config)) {
            client.sql(conn -> {
                try (Statement statement = conn.createStatement()) {
                    statement.execute("drop table if exists example_flink_orders");
                    statement.execute("drop table if exists example_flink_customers");
                    statement.execute("create table example_flink_orders (id int primary key, customer varchar(10), amount numeric(10, 2))");
                    statement.execute("insert into example_flink_orders values (1, 'ann', 12.50), (2, 'bob', 7.00), (3, 'ann', 30.00), (4, 'cy', 45.10)");
                    statement.execute("create table example_flink_customers (name varchar(10) primary key, city varchar(20))");
                    statement.execute("insert into example_flink_customers values ('ann', 'Oslo'), ('bob', 'Lima'), ('cy', 'Pune')");
                }
                return null;
            });
        }

        TableEnvironment env = TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        String with = " WITH ('connector' = 'dws', 'url' = '%s', 'username' = '%s', 'password' = '%s', 'table-name' = '%s')";
        env.executeSql("CREATE TABLE orders (id INT, customer STRING, amount DECIMAL(10, 2), pt AS PROCTIME())"
            + String.format(with, url, user, password, "example_flink_orders"));
        env.executeSql("CREATE TABLE customers (name STRING, city STRING)"
            + String.format(with, url, user, password, "example_flink_customers"));

        // The filter and the limit become part of the query the source sends.
        env.executeSql("SELECT id, customer, amount FROM orders WHERE amount > 10 LIMIT 2").print();
        // Each order looks up its customer by name.
        env.executeSql("SELECT o.id, o.customer, c.city FROM orders AS o"
            + " JOIN customers FOR SYSTEM_TIME AS OF o.pt AS c ON o.customer = c.name").print();
    }
}
