package com.taldenex.dws.client;

import static com.taldenex.dws.client.config.DwsClientConfigs.JDBC_DRIVER;
import static com.taldenex.dws.client.config.DwsClientConfigs.JDBC_PASSWORD;
import static com.taldenex.dws.client.config.DwsClientConfigs.JDBC_URL;
import static com.taldenex.dws.client.config.DwsClientConfigs.JDBC_USERNAME;
import static com.taldenex.dws.client.config.DwsClientConfigs.RETRY_MAX_TIMES;
import static com.taldenex.dws.client.config.DwsClientConfigs.RETRY_SLEEP_BASE_TIME;
import static com.taldenex.dws.client.config.DwsClientConfigs.RETRY_SLEEP_RANDOM_TIME;
import static com.taldenex.dws.client.config.DwsClientConfigs.TIMEOUT_SQL_STATEMENT;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_CONFLICT_STRATEGY;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_THREAD_SIZE;

import com.taldenex.dws.client.config.ConfigOp;
import com.taldenex.dws.client.config.DwsClientConfigs;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.function.DwsClientExceptionFunction;
import com.taldenex.dws.client.model.ActionContext;
import com.taldenex.dws.client.model.ConflictStrategy;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.util.LocalUtil;

import java.io.Serializable;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Client configuration: values of the DwsClientConfigs ops, keyed by the op's key, plus per table
 * configurations and the success and error functions.
 */
public class DwsConfig implements Serializable {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private final Map<TableName, TableConfig> tableConfigs = new ConcurrentHashMap<>();

    /**
     * Used for a table without its own configuration; it reads this config's values.
     */
    private final TableConfig defaultTableConfig = new TableConfig(values);

    private transient Consumer<List<Record>> successFunction;

    private transient DwsClientExceptionFunction<DwsClientException, Void, DwsClient> errorFunction;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The set value, or the op's default.
     */
    public <T> T get(ConfigOp<T> op) {
        return TableConfig.read(values, op, op.getDefaultValue());
    }

    /**
     * Sets a value; the op's writeFun is applied first.
     */
    public <T> DwsConfig with(ConfigOp<T> op, T value) {
        TableConfig.write(values, op, value);
        return this;
    }

    /**
     * Gives a table its own configuration; what it does not set is read from this config.
     */
    public DwsConfig withTableConfig(TableName tableName, TableConfig tableConfig) {
        tableConfig.parent = values;
        tableConfigs.put(tableName, tableConfig);
        return this;
    }

    /**
     * A copy holding only the values of the global ops.
     */
    public DwsConfig copyGlobal() {
        DwsConfig copy = new DwsConfig();
        for (ConfigOp<?> op : DwsClientConfigs.allOps()) {
            if (op.isGlobal() && values.containsKey(op.getKey())) {
                copy.values.put(op.getKey(), values.get(op.getKey()));
            }
        }
        return copy;
    }

    public TableConfig getTableConfig(TableName tableName) {
        return tableConfigs.getOrDefault(tableName, defaultTableConfig);
    }

    /**
     * The strategy of the batch's table where the thread writes one, else the client's.
     */
    public ConflictStrategy getConflictStrategy() {
        ActionContext context = LocalUtil.getContext();
        return context == null ? get(WRITE_CONFLICT_STRATEGY) : context.getTableConfig().get(WRITE_CONFLICT_STRATEGY);
    }

    public int getMaxFlushRetryTimes() {
        return get(RETRY_MAX_TIMES);
    }

    public long getRetryBaseTime() {
        return get(RETRY_SLEEP_BASE_TIME).toMillis();
    }

    public int getRetryRandomTime() {
        return (int) get(RETRY_SLEEP_RANDOM_TIME).toMillis();
    }

    public int getThreadSize() {
        return get(WRITE_THREAD_SIZE);
    }

    public long getTimeOutMs() {
        return get(TIMEOUT_SQL_STATEMENT).toMillis();
    }

    public Consumer<List<Record>> getSuccessFunction() {
        return successFunction;
    }

    public DwsClientExceptionFunction<DwsClientException, Void, DwsClient> getErrorFunction() {
        return errorFunction;
    }

    /**
     * Builds a DwsConfig.
     */
    public static class Builder {
        private final DwsConfig config = new DwsConfig();

        public Builder withUrl(String url) {
            return with(JDBC_URL, url);
        }

        public Builder withUsername(String username) {
            return with(JDBC_USERNAME, username);
        }

        public Builder withPassword(String password) {
            return with(JDBC_PASSWORD, password);
        }

        /**
         * A null name keeps the default driver.
         */
        public Builder withDriverName(String driverName) {
            return driverName == null ? this : with(JDBC_DRIVER, driverName);
        }

        public Builder withTimeOutMs(long timeOutMs) {
            return with(TIMEOUT_SQL_STATEMENT, Duration.ofMillis(timeOutMs));
        }

        public <T> Builder with(ConfigOp<T> op, T value) {
            config.with(op, value);
            return this;
        }

        public Builder withTableConfig(TableName tableName, TableConfig tableConfig) {
            config.withTableConfig(tableName, tableConfig);
            return this;
        }

        /**
         * Receives each committed batch.
         */
        public Builder withSuccessFunction(Consumer<List<Record>> successFunction) {
            config.successFunction = successFunction;
            return this;
        }

        /**
         * Receives background write failures in place of the caller's next write or flush.
         */
        public Builder withErrorFunction(DwsClientExceptionFunction<DwsClientException, Void, DwsClient> errorFunction) {
            config.errorFunction = errorFunction;
            return this;
        }

        public DwsConfig build() {
            return config;
        }
    }
}
