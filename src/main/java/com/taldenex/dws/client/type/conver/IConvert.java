package com.taldenex.dws.client.type.conver;

import java.io.Serializable;

/**
 * Converts a value written to a column into the form the column takes.
 *
 * @param <T> value given
 * @param <R> value written
 */
@FunctionalInterface
public interface IConvert<T, R> extends Serializable {
    R convert(T data);
}
