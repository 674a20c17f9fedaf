package com.taldenex.dws.client.action;

import static com.taldenex.dws.client.config.DwsClientConfigs.TIMEOUT_TASK;

import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.exception.DwsClientException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Work handed to an executor; its future completes when the work is done.
 *
 * @param <T> result type
 */
public abstract class AbstractAction<T> {
    private final CompletableFuture<T> future = new CompletableFuture<>();

    private final long timeoutMs;

    protected AbstractAction(DwsConfig config) {
        this.timeoutMs = config.get(TIMEOUT_TASK).toMillis();
    }

    public CompletableFuture<T> getFuture() {
        return future;
    }

    /**
     * Waits for the result, at most TIMEOUT_TASK; a failure is thrown as DwsClientException.
     */
    public T getResult() throws DwsClientException {
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw DwsClientException.fromException(e.getCause());
        } catch (Exception e) {
            throw DwsClientException.fromException(e);
        }
    }
}
