/*
 * Runs a background loop that asks the collector to flush about every millisecond while both the
 * shared started flag and its own running flag are true. When a flush fails and an error function
 * is configured, that function receives the exception and the client, and the exception goes no
 * further. Without one, the exception is rethrown into the loop and kept. Record exceptions are
 * merged into one pending value; a newer general exception replaces the older. tryException throws
 * and clears these for the caller, and close only clears running.
 */
package com.taldenex.dws.client.worker;

import com.taldenex.dws.client.DwsClient;
import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.collector.ActionCollector;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.DwsClientRecordException;
import com.taldenex.dws.client.function.DwsClientExceptionFunction;
import com.taldenex.dws.client.util.LogUtil;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后台执行器
 **/
public class BackgroundExecutor implements Runnable, Closeable {
    private static final Logger log = LoggerFactory.getLogger(BackgroundExecutor.class);
    /**
     * 配置
     */
    private final DwsConfig config;
    /**
     * 客户端
     */
    private final DwsClient client;
    /**
     * 应用控制标记
     */
    private final AtomicBoolean started;
    /**
     * 动作收集器
     */
    private final ActionCollector collector;
    /**
     * 最近一次错误
     */
    private final AtomicReference<DwsClientException> lastException = new AtomicReference<>(null);
    /**
     * 控制标记
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * 最近一次错误
     */
    private final AtomicReference<DwsClientRecordException> lastRecordException = new AtomicReference<>(null);

    public BackgroundExecutor(
            DwsConfig config,
            AtomicBoolean started,
            ActionCollector collector,
            DwsClient client
    ) {
        this.config = config;
        this.started = started;
        this.collector = collector;
        this.client = client;
    }

    @Override
    public void run() {
        // The pool stops this loop through started; close stops it through running.
        while (started.get() && running.get()) {
            LogUtil.withLogSwitch(config, () -> log.info("background task try to flush buffer."));
            try {
                tryFlush();
            } catch (DwsClientRecordException recordException) {
                // The first record exception is kept as is, and later ones are merged into it, so
                // tryException reports all of them in a single exception.
                lastRecordException.accumulateAndGet(recordException, (last, n) -> {
                    if (last == null) {
                        return n;
                    }
                    return last.merge(n);
                });
            } catch (DwsClientException e) {
                log.error("background task flush error.", e);
                // Only the latest general exception is kept.
                lastException.set(e);
            } catch (Throwable unknown) {
                // Other errors are only logged and are never reported through tryException.
                log.error("background task running error.", unknown);
            }

            try {
                // The short sleep spaces out flush attempts; an interrupt is ignored and the loop
                // keeps going.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * Shares a monitor with close, so close waits for a flush already in progress to finish.
     */
    private synchronized void tryFlush() throws DwsClientException {
        try {
            collector.tryFlush();
        } catch (DwsClientException e) {
            DwsClientExceptionFunction<DwsClientException, Void, DwsClient> function = config.getErrorFunction();
            if (function == null) {
                LogUtil.withLogSwitch(config, () -> log.info("try flush error, no exception handler "));
                throw e;
            } else {
                LogUtil.withLogSwitch(config, () -> log.info("try flush error, will apply exception handler."));
                // The function's return value is ignored; a DwsClientException it throws reaches
                // run and is recorded there.
                function.apply(e, client);
            }
        }
    }

    /**
     * 捕捉异常
     *
     * @throws DwsClientException 异常
     */
    public void tryException() throws DwsClientException {
        // Record exceptions come first, and at most one exception is thrown per call. Example:
        // with both set, the first call throws the record exception and the second throws the
        // general one.
        DwsClientException t = lastRecordException.getAndSet(null);
        if (t != null) {
            throw t;
        } else {
            t = lastException.getAndSet(null);
            if (t != null) {
                throw t;
            }
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // compareAndSet makes a repeated close harmless.
        running.compareAndSet(true, false);
    }
}
