/*
 * Serves Flink lookup joins against a DWS table by running one prepared SELECT per key tuple. The
 * constructor resolves the key types and builds the SQL from the key columns plus the conditions
 * the source accepted. open loads the table's column metadata and prepares the statement, and
 * creates a Guava cache keyed by the key row unless either cache option is -1. eval answers a key
 * from that cache when it can. Otherwise it binds keys and then filter values, reads all matches,
 * caches them, and retries failed queries, reconnecting when the provider reports the connection
 * invalid. close releases the cache, the statement and the connection.
 */
package com.taldenex.dws.connectors.flink.source;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.ExceptionCode;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.util.JdbcUtil;
import com.taldenex.dws.client.worker.ConnectionProvider;
import com.taldenex.dws.connectors.flink.config.DwsConnectionOptions;
import com.taldenex.dws.connectors.flink.config.DwsReadOptions;
import com.taldenex.dws.connectors.flink.exception.InternalException;
import com.taldenex.dws.connectors.flink.utils.ConverUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.functions.TableFunction;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lookup join function: for each key tuple it queries DWS and emits every matching row that also
 * meets the conditions the source accepted. Results can be cached, and failed queries are retried.
 */
public class DwsRowDataLookupFunction extends TableFunction<RowData> {

    private static final Logger LOG = LoggerFactory.getLogger(DwsRowDataLookupFunction.class);

    /**
     * Milliseconds, multiplied by the failed attempt's index. The first retry therefore follows at
     * once, and later ones wait 1 s, 2 s and so on.
     */
    public static final long RETRY_INTERVAL_TIME = 1000L;

    private final String[] keyNames;
    /**
     * One getter per key, reading position i of the key row rather than the key's position in the
     * table. It stays null when there are no keys, and setParams then never touches it.
     */
    private RowData.FieldGetter[] getters;

    /**
     * Types of the key columns, in keyNames order, looked up by name in fieldTypes.
     */
    private final DataType[] keyTypes;

    /**
     * Values of the accepted conditions' placeholders, bound in order after the keys.
     */
    private final Object[] filterParameters;

    private final String query;

    private final RowType rowType;

    /**
     * Null when caching is off. An entry may hold an empty list for a key that matched nothing.
     */
    private transient Cache<RowData, List<RowData>> cache;

    private final ConnectionProvider connectionProvider;

    private PreparedStatement statement;

    private final DwsConnectionOptions connectionOptions;

    private final DwsReadOptions readOptions;

    /**
     * Column metadata used to bind each key with its DWS column type. It is loaded in open only
     * while still null.
     */
    private TableSchema tableSchema;

    public DwsRowDataLookupFunction(DwsConnectionOptions connectionOptions,
                                    DwsReadOptions readOptions,
                                    String[] fieldNames,
                                    DataType[] fieldTypes,
                                    String[] keyNames,
                                    RowType rowType,
                                    List<String> filterConditions,
                                    Object[] filterParameters) {
        this.readOptions = readOptions;
        this.rowType = rowType;

        this.connectionOptions = connectionOptions;

        DwsConfig config = DwsConfig.builder()
            .withUrl(this.connectionOptions.getUrl()).withPassword(this.connectionOptions.getPassword())
            .withUsername(this.connectionOptions.getUsername())
            .withDriverName(this.connectionOptions.getDriver())
            .build();
        this.connectionProvider = new ConnectionProvider(config);
        this.keyNames = keyNames;
        List<String> nameList = Arrays.asList(fieldNames);
        // Each key name must appear in fieldNames, or checkArgument throws
        // IllegalArgumentException. For example, fields [id, name, age] with keys [age] give
        // keyTypes holding the type of age.
        this.keyTypes =
            Arrays.stream(keyNames)
                .map(
                    s -> {
                        Preconditions.checkArgument(
                            nameList.contains(s),
                            "keyName %s can't find in fieldNames %s.",
                            s,
                            nameList);
                        return fieldTypes[nameList.indexOf(s)];
                    })
                .toArray(DataType[]::new);
        if (keyNames.length > 0) {
            this.getters = new RowData.FieldGetter[keyNames.length];
            for (int i = 0; i < getters.length; i++) {
                getters[i] =
                    RowData.createFieldGetter(keyTypes[i].getLogicalType(), i);
            }
        }
        // Each accepted condition is appended with a leading " AND ". For example, conditions ["a
        // > ?", "b = ?"] add " AND a > ? AND b = ?" after the key statement, in the same order as
        // filterParameters.
        this.query = JdbcUtil.getSelectFromStatement(TableName.valueOf(this.connectionOptions.getTableName()).getFullName(),
            Arrays.asList(fieldNames), Arrays.asList(keyNames))
            + filterConditions.stream().map(condition -> " AND " + condition).collect(Collectors.joining());
        this.filterParameters = filterParameters;
    }

    @Override
    public void open(FunctionContext context) throws Exception {

        try {

            // Fetched only once, so a later open reuses the schema already loaded.
            if (tableSchema == null) {
                tableSchema = JdbcUtil.getTableSchema(connectionProvider.getOrInitConnection(),
                    TableName.valueOf(this.connectionOptions.getTableName()));
            }
            establishConnectionAndStatement();

            // Either option at -1 disables the cache. For example, expire 60000 with max size 1000
            // keeps at most 1000 key rows, each dropped 60 s after it was written.
            this.cache = readOptions.getCacheExpireMs() == -1 || readOptions.getCacheMaxSize() == -1 ? null :
                CacheBuilder.newBuilder()
                    .expireAfterWrite(readOptions.getCacheExpireMs(), TimeUnit.MILLISECONDS)
                    .maximumSize(readOptions.getCacheMaxSize())
                    .build();
        } catch (SQLException sqe) {
            // Only SQLException is wrapped here. A connection failure propagates as is.
            throw new IllegalArgumentException("open failed.", sqe);
        }
    }

    private void establishConnectionAndStatement() throws SQLException, DwsClientException {
        // Shared by open and by eval's reconnect, so both prepare the same query on whichever
        // connection the provider holds.
        Connection connection = connectionProvider.getOrInitConnection();
        statement = connection.prepareStatement(query);
    }

    private void setParams(RowData rowData) throws SQLException {
        // Keys take placeholders 1 to n, and filter values take n+1 onwards. With two keys and one
        // filter value, they go to 1, 2 and 3.
        for (int i = 0; i < keyNames.length; i++) {
            // Keys arrive in Flink's internal form; JDBC binds them in their external form.
            Object value = ConverUtils.toExternal(getters[i].getFieldOrNull(rowData), keyTypes[i].getLogicalType());
            JdbcUtil.fillPreparedStatement(statement, i + 1, value,
                this.tableSchema.getColumn(keyNames[i]));
        }
        for (int i = 0; i < filterParameters.length; i++) {
            // setObject leaves the SQL type to the driver, unlike the keys, which are bound using
            // their column metadata.
            statement.setObject(keyNames.length + i + 1, filterParameters[i]);
        }
    }


    public void eval(Object... params) {
        // The key values become the cache key, so equal key tuples share one entry.
        RowData keyRow = GenericRowData.of(params);
        if (this.cache != null) {
            List<RowData> cachedRows = this.cache.getIfPresent(keyRow);
            // Because empty lists are cached too, a key with no matches is also answered without a
            // query until its entry expires.
            if (cachedRows != null) {
                for (RowData cachedRow : cachedRows) {
                    collect(cachedRow);
                }
                return;
            }
        }
        // Runs up to maxRetryTimes + 1 attempts; with 3 that is four queries at most.
        for (int retry = 0; retry <= readOptions.getMaxRetryTimes(); retry++) {
            try {
                statement.clearParameters();
                setParams(keyRow);
                try (ResultSet resultSet = statement.executeQuery()) {
                    // Rows are emitted once all are read, so a retry after a failed read repeats none.
                    ArrayList<RowData> rows = new ArrayList<>();
                    while (resultSet.next()) {
                        rows.add(ConverUtils.resultSetToRowData(resultSet, rowType));
                    }
                    rows.forEach(this::collect);
                    if (this.cache != null) {
                        rows.trimToSize();
                        cache.put(keyRow , rows);
                    }
                }
                break;
            } catch (SQLException e) {
                LOG.error("JDBC executeBatch error, retry times = {}", retry, e);
                // On the final attempt the SQLException is wrapped in InternalException and no
                // further retry is made.
                if (retry >= readOptions.getMaxRetryTimes()) {
                    throw new InternalException(ExceptionCode.INTERNAL_ERROR, e);
                }
                try {
                    // The connection is replaced only when the provider reports it invalid;
                    // otherwise the same statement is retried as is. A failed reconnect ends the
                    // lookup at once.
                    if (!connectionProvider.isConnectionValid()) {
                        statement.close();
                        connectionProvider.close();
                        establishConnectionAndStatement();
                    }
                } catch (SQLException | DwsClientException exception) {
                    LOG.error("JDBC connection is not valid, and reestablish connection failed", exception);
                    throw new InternalException(ExceptionCode.INTERNAL_ERROR, "Reestablish JDBC connection failed",
                        exception);
                }
                try {
                    Thread.sleep(RETRY_INTERVAL_TIME * retry);
                } catch (InterruptedException interrupted) {
                    throw new InternalException(ExceptionCode.INTERNAL_ERROR, interrupted);
                }
            }
        }
    }


    @Override
    public void close() throws IOException {
        if (this.cache != null) {
            this.cache.cleanUp();
            this.cache = null;
        }

        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                // A failed statement close is only logged, and the connection is still closed
                // below.
                LOG.info("JDBC statement could not be closed: " + e.getMessage());
            } finally {
                statement = null;
            }
        }

        connectionProvider.close();
    }

}
