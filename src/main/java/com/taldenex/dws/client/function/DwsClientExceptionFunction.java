package com.taldenex.dws.client.function;

import com.taldenex.dws.client.exception.DwsClientException;

/**
 * Receives a client failure, with the client it happened in.
 *
 * @param <T> failure
 * @param <R> result
 * @param <C> client
 */
@FunctionalInterface
public interface DwsClientExceptionFunction<T, R, C> {
    R apply(T e, C client) throws DwsClientException;
}
