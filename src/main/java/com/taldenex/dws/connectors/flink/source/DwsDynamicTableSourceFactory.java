/*
 * Registers the 'dws' table source with Flink. It declares the option keys and defaults, validates
 * a table's options, and builds a DwsDynamicTableSource from them. createDynamicTableSource reads
 * the validated options into DwsConnectionOptions and DwsReadOptions and passes both, with the
 * table's physical schema, to the source. Several defaults come from DwsClientConfigs, so changing
 * a client default also changes it here.
 */
package com.taldenex.dws.connectors.flink.source;

import com.taldenex.dws.client.config.DwsClientConfigs;
import com.taldenex.dws.connectors.flink.config.DwsConnectionOptions;
import com.taldenex.dws.connectors.flink.config.DwsReadOptions;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.utils.TableSchemaUtils;

/**
 * Creates DwsDynamicTableSource for tables declared with 'connector' = 'dws'. Defaults follow the
 * client's DwsClientConfigs where it has the setting.
 */
public class DwsDynamicTableSourceFactory implements DynamicTableSourceFactory {

    /**
     * Flink matches a table's 'connector' value against this through factoryIdentifier.
     */
    public static final String IDENTIFIER = "dws";

    public static final ConfigOption<String> URL = ConfigOptions.key("url").stringType().noDefaultValue()
        .withDescription("JDBC URL, e.g. jdbc:postgresql://host:port/database.");

    public static final ConfigOption<String> USERNAME = ConfigOptions.key("username").stringType().noDefaultValue()
        .withDescription("User name.");

    public static final ConfigOption<String> PASSWORD = ConfigOptions.key("password").stringType().noDefaultValue()
        .withDescription("Password.");

    public static final ConfigOption<String> TABLE_NAME = ConfigOptions.key("table-name").stringType().noDefaultValue()
        .withDescription("Table to read, as schema.table; without a schema, public.");

    /**
     * When the option is unset, the client's JDBC_DRIVER default is used, so the driver passed on
     * is never null through the default.
     */
    public static final ConfigOption<String> DRIVER = ConfigOptions.key("driver").stringType()
        .defaultValue(DwsClientConfigs.JDBC_DRIVER.getDefaultValue()).withDescription("JDBC driver class.");

    /**
     * Flink parses this as a duration, for example "30 s", and it reaches DwsConnectionOptions
     * converted to milliseconds.
     */
    public static final ConfigOption<Duration> CONNECTION_TIMEOUT = ConfigOptions.key("connection.timeout")
        .durationType().defaultValue(DwsClientConfigs.TIMEOUT_SQL_STATEMENT.getDefaultValue())
        .withDescription("Statement timeout set on the scan's connection.");

    public static final ConfigOption<Integer> SCAN_FETCH_SIZE = ConfigOptions.key("scan.fetch-size").intType()
        .defaultValue(DwsClientConfigs.READ_SCAN_FETCH_SIZE.getDefaultValue())
        .withDescription("Rows fetched per round trip while scanning.");

    public static final ConfigOption<Boolean> SCAN_AUTO_COMMIT = ConfigOptions.key("scan.auto-commit").booleanType()
        .defaultValue(DwsClientConfigs.JDBC_AUTO_COMMIT.getDefaultValue())
        .withDescription("Auto-commit of the scan's connection.");

    public static final ConfigOption<Boolean> SCAN_FILTER_PUSH_DOWN = ConfigOptions.key("scan.filter-push-down.enabled")
        .booleanType().defaultValue(true).withDescription("Whether simple filters become conditions of the scan query.");

    /**
     * Both cache options default to -1, which their descriptions treat as no cache, so a table
     * gets no lookup cache unless it sets them.
     */
    public static final ConfigOption<Long> LOOKUP_CACHE_MAX_ROWS = ConfigOptions.key("lookup.cache.max-rows").longType()
        .defaultValue(-1L).withDescription("Keys the lookup cache holds; -1 turns the cache off.");

    public static final ConfigOption<Long> LOOKUP_CACHE_EXPIRE_MS = ConfigOptions.key("lookup.cache.expire-ms")
        .longType().defaultValue(-1L).withDescription("Milliseconds a cached key lives; -1 turns the cache off.");

    public static final ConfigOption<Integer> LOOKUP_MAX_RETRIES = ConfigOptions.key("lookup.max-retries").intType()
        .defaultValue(DwsClientConfigs.RETRY_MAX_TIMES.getDefaultValue())
        .withDescription("Retries of a failed lookup query.");

    @Override
    public DynamicTableSource createDynamicTableSource(Context context) {
        FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        // validate fails when a required option is missing or a key appears in neither
        // requiredOptions nor optionalOptions. A new ConfigOption must therefore be added to one
        // of those sets.
        helper.validate();
        ReadableConfig options = helper.getOptions();
        DwsConnectionOptions connectionOptions = new DwsConnectionOptions(options.get(URL), options.get(USERNAME),
            options.get(PASSWORD), options.get(DRIVER), options.get(CONNECTION_TIMEOUT).toMillis(), options.get(TABLE_NAME));
        // DwsReadOptions takes expire-ms before max-rows, the reverse of the declaration order
        // above, so swapping these arguments silently exchanges the two cache limits.
        DwsReadOptions readOptions = new DwsReadOptions(options.get(SCAN_FETCH_SIZE), options.get(SCAN_AUTO_COMMIT),
            options.get(SCAN_FILTER_PUSH_DOWN), options.get(LOOKUP_CACHE_EXPIRE_MS), options.get(LOOKUP_CACHE_MAX_ROWS),
            options.get(LOOKUP_MAX_RETRIES));
        // getPhysicalSchema drops computed and metadata columns, so the source is given only the
        // stored columns.
        TableSchema physicalSchema = TableSchemaUtils.getPhysicalSchema(
            TableSchema.fromResolvedSchema(context.getCatalogTable().getResolvedSchema()));
        return new DwsDynamicTableSource(connectionOptions, readOptions, physicalSchema);
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        // These four options have no default value, so a table that leaves any of them out fails
        // validation.
        return new HashSet<>(Arrays.asList(URL, USERNAME, PASSWORD, TABLE_NAME));
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        // Every option that has a default value; together with requiredOptions this set is the
        // complete list of accepted keys.
        return new HashSet<>(Arrays.asList(DRIVER, CONNECTION_TIMEOUT, SCAN_FETCH_SIZE, SCAN_AUTO_COMMIT,
            SCAN_FILTER_PUSH_DOWN, LOOKUP_CACHE_MAX_ROWS, LOOKUP_CACHE_EXPIRE_MS, LOOKUP_MAX_RETRIES));
    }
}
