/*
 * Runs one pushed-down SELECT over JDBC and streams its rows to Flink as RowData. openInputFormat
 * takes a connection from the ConnectionProvider and prepares the statement. open binds the filter
 * parameters by position and executes it, and reachedEnd and nextRecord then walk the ResultSet
 * with a one-row look-ahead held in hasNext. The whole query forms a single split, so one task
 * reads all rows. A static map shared by all instances picks the JDBC setter for each parameter
 * from its runtime class, and closeInputFormat releases the statement and the connection.
 */
package com.taldenex.dws.connectors.flink.source;

import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.worker.ConnectionProvider;
import com.taldenex.dws.connectors.flink.config.DwsConnectionOptions;
import com.taldenex.dws.connectors.flink.utils.ConverUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.flink.api.common.io.DefaultInputSplitAssigner;
import org.apache.flink.api.common.io.RichInputFormat;
import org.apache.flink.api.common.io.statistics.BaseStatistics;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.io.GenericInputSplit;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.core.io.InputSplitAssigner;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DwsRowDataInputFormat extends RichInputFormat<RowData, InputSplit> implements ResultTypeQueryable<RowData> {

    private static final Logger LOG = LoggerFactory.getLogger(DwsRowDataInputFormat.class);
    private final ConnectionProvider connectionProvider;
    private final int fetchSize;
    private final String query;
    private final TypeInformation<RowData> rowDataTypeInfo;
    private transient PreparedStatement statement;
    private transient ResultSet resultSet;
    /**
     * True while the result set is positioned on a row not yet returned. open sets it, and each
     * nextRecord advances it.
     */
    private transient boolean hasNext;
    private final RowType rowType;
    private final boolean autoCommit;
    // 查询条件参数
    private final Object[] filterParameters;

    public DwsRowDataInputFormat(DwsConnectionOptions connectionOptions,
                                 int fetchSize, String query, TypeInformation<RowData> rowDataTypeInfo,
                                 RowType rowType, boolean autoCommit, Object[] filterParameters) {

        DwsConfig config = DwsConfig.builder()
            .withUrl(connectionOptions.getUrl()).withPassword(connectionOptions.getPassword())
            .withUsername(connectionOptions.getUsername()).withDriverName(connectionOptions.getDriver())
            .withTimeOutMs(connectionOptions.getConnectionTimeOut())
            .build();
        this.connectionProvider = new ConnectionProvider(config);
        this.fetchSize = fetchSize;
        this.query = query;
        this.rowDataTypeInfo = rowDataTypeInfo;
        this.rowType = rowType;
        this.autoCommit = autoCommit;
        this.filterParameters = filterParameters;
    }

    /**
     * Fills the shared static map with a setter per Java type, once per class loader, so a
     * deserialized format finds it filled too. Lookup is by exact runtime class,
     * so a java.util.Date or BigInteger parameter has no entry and is rejected in fillParameters.
     */
    private static void init() {
        PARAMETER_ACTION.put(String.class, (index, parameter, statement) -> statement.setString(index, (String) parameter));
        PARAMETER_ACTION.put(Long.class, (index, parameter, statement) -> statement.setLong(index, (Long) parameter));
        PARAMETER_ACTION.put(Integer.class, (index, parameter, statement) -> statement.setInt(index, (Integer) parameter));
        PARAMETER_ACTION.put(Double.class, (index, parameter, statement) -> statement.setDouble(index, (Double) parameter));
        PARAMETER_ACTION.put(Boolean.class, (index, parameter, statement) -> statement.setBoolean(index, (Boolean) parameter));
        PARAMETER_ACTION.put(Float.class, (index, parameter, statement) -> statement.setFloat(index, (Float) parameter));
        PARAMETER_ACTION.put(BigDecimal.class, (index, parameter, statement) -> statement.setBigDecimal(index, (BigDecimal) parameter));
        PARAMETER_ACTION.put(Byte.class, (index, parameter, statement) -> statement.setByte(index, (Byte) parameter));
        PARAMETER_ACTION.put(Short.class, (index, parameter, statement) -> statement.setShort(index, (Short) parameter));
        PARAMETER_ACTION.put(Date.class, (index, parameter, statement) -> statement.setDate(index, (Date) parameter));
        PARAMETER_ACTION.put(Time.class, (index, parameter, statement) -> statement.setTime(index, (Time) parameter));
        PARAMETER_ACTION.put(Timestamp.class, (index, parameter, statement) -> statement.setTimestamp(index, (Timestamp) parameter));
    }

    @Override
    public void openInputFormat() {
        //called once per inputFormat (on open)
        try {
            Connection dbConn = connectionProvider.getOrInitConnection();
            // Auto-commit is changed only when it differs from the configured value.
            if (dbConn.getAutoCommit() != autoCommit) {
                dbConn.setAutoCommit(autoCommit);
            }
            statement = dbConn.prepareStatement(query);
            LOG.info("execute query sql: {}", query);
            // A fetch size of zero or more turns auto-commit off regardless of autoCommit, then
            // sets the size. Under JDBC a size of 0 only hints at the driver default. A negative
            // size leaves both untouched.
            if (this.fetchSize >= 0) {
                dbConn.setAutoCommit(false);
                statement.setFetchSize(this.fetchSize);
            }
        } catch (SQLException se) {
            // SQL and connection failures are rethrown unchecked. The SQLException or
            // DwsClientException is kept as the cause.
            throw new IllegalArgumentException("open input format error.", se);
        } catch (DwsClientException ce) {
            throw new IllegalArgumentException("open jdbc connection error.", ce);
        }
    }

    @Override
    public void closeInputFormat() {
        // A failure to close the statement is only logged. The field is cleared in finally, so a
        // repeated call skips it, and the connection is closed afterwards either way.
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            LOG.info("close Input Format error", e);
        } finally {
            statement = null;
        }
        connectionProvider.close();
    }

    @Override
    public void open(InputSplit inputSplit) throws IOException {
        // Parameters must be bound before executeQuery. The first next() primes the look-ahead, so
        // an empty result makes reachedEnd true at once.
        try {
            fillParameters();
            resultSet = statement.executeQuery();
            hasNext = resultSet.next();
        } catch (SQLException se) {
            throw new IllegalArgumentException("open() failed." + se.getMessage(), se);
        }
    }

    private void fillParameters() throws SQLException {
        if (Objects.isNull(filterParameters) || filterParameters.length == 0) {
            return;
        }

        // Array slot i is bound to placeholder i+1 because JDBC counts from 1. For example, ["a",
        // 5L] calls setString(1, "a") and then setLong(2, 5L).
        for (int index = 0; index < filterParameters.length; index++) {
            Object parameter = filterParameters[index];
            Object parameterClass = parameter.getClass();

            // An unsupported type stops open before the query runs, with an
            // IllegalArgumentException naming the slot and the class.
            if (!PARAMETER_ACTION.containsKey(parameterClass)) {
                throw new IllegalArgumentException("fillParameters failed. parameter " + index
                    + " of type " + parameterClass + " is not support");
            }
            PARAMETER_ACTION.get(parameterClass).acceptWithSQLException(index+1, parameter, statement);
        }
    }

    @Override
    public void configure(Configuration configuration) {

    }

    @Override
    public BaseStatistics getStatistics(BaseStatistics cachedStatistics) throws IOException {
        return cachedStatistics;
    }

    @Override
    public InputSplit[] createInputSplits(int minNumSplits) throws IOException {
        // Exactly one split, numbered 0 of 1, is returned whatever minNumSplits asks for. The
        // query is never divided between parallel readers, and any other task receives no split.
        return new GenericInputSplit[]{new GenericInputSplit(0, 1)};
    }

    @Override
    public InputSplitAssigner getInputSplitAssigner(InputSplit[] inputSplits) {
        return new DefaultInputSplitAssigner(inputSplits);
    }

    @Override
    public boolean reachedEnd() throws IOException {
        // Relies on the look-ahead, so no database call is made here.
        return !hasNext;
    }

    public RowData toInternal(ResultSet resultSet) throws SQLException {
        // rowType and the SELECT column list both come from the same physical schema in
        // DwsDynamicTableSource, so the columns are converted in matching order.
        return ConverUtils.resultSetToRowData(resultSet, rowType);
    }

    @Override
    public RowData nextRecord(RowData reuse) throws IOException {
        // The current row is converted before the cursor advances. Any failure, conversion errors
        // included, becomes an IOException.
        try {
            if (!hasNext) {
                return null;
            }
            RowData row = toInternal(resultSet);
            // update hasNext after we've read the record
            hasNext = resultSet.next();
            return row;
        } catch (Exception e) {
            throw new IOException("Couldn't read data ", e);
        }

    }

    @Override
    public void close() throws IOException {
        // Only the connection is closed here; the statement is closed in closeInputFormat.
        connectionProvider.close();
    }

    @Override
    public TypeInformation<RowData> getProducedType() {
        return rowDataTypeInfo;
    }

    /**
     * Lets the setter lambdas call PreparedStatement methods that throw SQLException, which the
     * java.util.function interfaces cannot declare.
     */
    @FunctionalInterface
    interface ConsumerWithThrow<T, U, R> {
        void acceptWithSQLException(T index, U parameter, R statement) throws SQLException;
    }
    // <parameter type, action>
    private static final Map<Object, ConsumerWithThrow<Integer, Object, PreparedStatement>> PARAMETER_ACTION = new HashMap<>();

    static {
        // Static initializers run in textual order, and the map's initializer sits above this
        // block, so the map exists before init() fills it. Placing this block above the map's
        // declaration would make init() hit a null map.
        init();
    }
}
