package com.taldenex.dws.client;

import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_HSTORE_UPSERT_AUTO_COMMIT;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_MODE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_TABLE_COMPARE_FIELD;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_UPDATE_INCLUDE_PRIMARY_KEY;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_USE_COPY_BATCH_SIZE;

import com.taldenex.dws.client.config.ConfigOp;
import com.taldenex.dws.client.model.WriteMode;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Configuration of one table: its own values, then the client's, then the op's default.
 */
public class TableConfig implements Serializable {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /**
     * The client's values, set when the table config is given to a DwsConfig
     */
    Map<String, Object> parent;

    public TableConfig() {
        this(null);
    }

    TableConfig(Map<String, Object> parent) {
        this.parent = parent;
    }

    public <T> T get(ConfigOp<T> op) {
        return get(op, op.getDefaultValue());
    }

    /**
     * The set value, or the given default when none is set.
     */
    public <T> T get(ConfigOp<T> op, T defaultIfUnset) {
        return read(values, op, parent == null ? defaultIfUnset : read(parent, op, defaultIfUnset));
    }

    public <T> TableConfig with(ConfigOp<T> op, T value) {
        write(values, op, value);
        return this;
    }

    public Set<String> getCompareField() {
        return get(WRITE_TABLE_COMPARE_FIELD);
    }

    public boolean isUpdateAll() {
        return get(WRITE_UPDATE_INCLUDE_PRIMARY_KEY);
    }

    public WriteMode getWriteMode() {
        return get(WRITE_MODE);
    }

    public int getCopyWriteBatchSize() {
        return get(WRITE_USE_COPY_BATCH_SIZE);
    }

    public boolean isEnableHstoreUpsertAutocommit() {
        return get(WRITE_HSTORE_UPSERT_AUTO_COMMIT);
    }

    @SuppressWarnings("unchecked")
    static <T> T read(Map<String, Object> values, ConfigOp<T> op, T defaultIfUnset) {
        return values.containsKey(op.getKey()) ? (T) values.get(op.getKey()) : defaultIfUnset;
    }

    /**
     * A null value unsets the op, since the maps hold no nulls.
     */
    static <T> void write(Map<String, Object> values, ConfigOp<T> op, T value) {
        T written = op.write(value);
        if (written == null) {
            values.remove(op.getKey());
        } else {
            values.put(op.getKey(), written);
        }
    }
}
