package com.taldenex.dws.client.config;

import java.util.function.Function;

import lombok.Builder;
import lombok.Getter;

/**
 * One client setting: its key, type and default. Values are held by DwsConfig and TableConfig,
 * keyed by the op's key.
 *
 * @param <T> value type
 */
@Getter
@Builder
public class ConfigOp<T> {
    private final String key;

    private final T defaultValue;

    private final Class<T> clazz;

    /**
     * Item type of a list, set or map value.
     */
    private final Class<?> itemClazz;

    /**
     * Global ops belong to the client as a whole; the others may also be set per table.
     */
    private final boolean global;

    /**
     * Applied to a value when it is set, e.g. to rewrite a URL.
     */
    private final Function<T, T> writeFun;

    /**
     * The op this one only takes effect with.
     */
    private final ConfigOp<?> rel;

    /**
     * Applies writeFun, if any, to a value being set.
     */
    public T write(T value) {
        return writeFun == null || value == null ? value : writeFun.apply(value);
    }
}
