/*
 * Runs one worker loop that takes one action at a time from an ActionWrapper. It dispatches each
 * action by its exact class to a Put or Sql handler, and both handlers share this executor's
 * ConnectionProvider. Client threads call submit to place an action. The loop polls for it with a
 * bounded wait, handles it with retries, then clears the wrapper and marks the connection active.
 * Failures with retriable codes are retried with linear backoff plus jitter; other failures, or
 * one on the last attempt, complete the action's future exceptionally. An error escaping the loop
 * body is kept in lastError and makes every later submit throw.
 */
package com.taldenex.dws.client.worker;

import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.action.AbstractAction;
import com.taldenex.dws.client.action.PutAction;
import com.taldenex.dws.client.action.SqlAction;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.ExceptionCode;
import com.taldenex.dws.client.handler.AbstractActionHandler;
import com.taldenex.dws.client.handler.PutActionHandler;
import com.taldenex.dws.client.handler.SqlActionHandler;
import com.taldenex.dws.client.util.AssertUtil;
import com.taldenex.dws.client.util.LogUtil;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 动作执行器
 **/
public class ActionExecutor implements Runnable, Closeable {
    private static final Logger log = LoggerFactory.getLogger(ActionExecutor.class);
    /**
     * 可重试异常
     */
    public static final Set<ExceptionCode> RETRY_EXCEPTION_CODES = new HashSet<>(Arrays.asList(
            ExceptionCode.CONNECTION_ERROR,
            ExceptionCode.READ_ONLY,
            ExceptionCode.TIMEOUT,
            ExceptionCode.TOO_MANY_CONNECTIONS,
            ExceptionCode.LOCK_ERROR
    ));

    /**
     * 最大等待时间
     */
    public static final int MAX_AWAIT_ACTION_TIME = 2;
    /**
     * 随机睡眠时间
     */
    private static final Random SLEEP_RANDOM = new Random();
    /**
     * 全局控制标记
     */
    private final AtomicBoolean started;
    /**
     * 动作封装
     */
    private final ActionWrapper<AbstractAction> actionWrapper = new ActionWrapper<>();
    /**
     * 连接提供者
     */
    private final ConnectionProvider connectionProvider;
    /**
     * 配置
     */
    private final DwsConfig config;
    /**
     * 处理异常
     */
    private final AtomicReference<Throwable> lastError = new AtomicReference<>(null);
    /**
     * 动作处理器集合
     */
    private final Map<Class<?>, AbstractActionHandler> handlerMap = new HashMap<>();

    public ActionExecutor(AtomicBoolean started, DwsConfig config) {
        this.started = started;
        this.config = config;
        this.connectionProvider = new ConnectionProvider(config);
        handlerMap.put(PutAction.class, new PutActionHandler(config, connectionProvider));
        handlerMap.put(SqlAction.class, new SqlActionHandler<>(connectionProvider, config));
    }

    @Override
    public void run() {
        // The started flag is shared with the pool; clearing it ends this loop within about
        // MAX_AWAIT_ACTION_TIME seconds.
        while (started.get()) {
            try {
                AbstractAction<?> action = actionWrapper.get(MAX_AWAIT_ACTION_TIME, TimeUnit.SECONDS);
                if (action != null) {
                    try {
                        handle(action);
                    } catch (Exception e) {
                        // handle may already have completed the future on its final failure, so it
                        // is only completed here if still open.
                        if (!action.getFuture().isDone()) {
                            action.getFuture().completeExceptionally(e);
                        }
                    } finally {
                        // Runs on success and failure alike, so the wrapper is freed for the next
                        // submit and the idle timer restarts.
                        actionWrapper.clear();
                        connectionProvider.refresh();
                    }
                }
                connectionProvider.checkIdle();
            } catch (Throwable e) {
                lastError.set(e);
                log.error("handle error.", e);
            }
        }
    }

    private <T extends AbstractAction<?>> void handle(T action) throws DwsClientException {
        // Lookup is by exact class, so a subclass of PutAction or SqlAction finds no handler.
        AbstractActionHandler<T> handler = handlerMap.get(action.getClass());
        AssertUtil.nonNull(handler, new DwsClientException(ExceptionCode.INVALID_CONFIG, "handler is null"));
        // maxFlushRetryTimes is the total number of attempts; with 0 the handler is never called
        // and the future is left untouched.
        for (int i = 0; i < config.getMaxFlushRetryTimes(); i++) {
            try {
                LogUtil.withLogSwitch(config, () -> log.info("will hand action action type is {}", action.getClass().getName()));
                handler.handle(action);
                break;
            } catch (Exception e) {
                log.error("handle action fail. times = {}, maxTimes = {}", i + 1, config.getMaxFlushRetryTimes(), e);
                ExceptionCode code = DwsClientException.fromException(e).getCode();
                // Example with max 3: failures at i=0 and i=1 with a retriable code are retried,
                // and a failure at i=2 completes the future exceptionally.
                if ((i != config.getMaxFlushRetryTimes() - 1) && RETRY_EXCEPTION_CODES.contains(code)) {
                    try {
                        // A failed reconnect is only logged; the next attempt still runs and may
                        // fail with a connection error itself.
                        if (!connectionProvider.isConnectionValid() || code == ExceptionCode.CONNECTION_ERROR) {
                            connectionProvider.restConnection();
                        }
                    } catch (Exception exception) {
                        log.error("JDBC connection is not valid, and reestablish connection failed.", exception);
                    }
                    try {
                        // Example: base 1000, random 500, i=2 gives 2000 plus 0 to 499 ms. nextInt
                        // needs a positive bound, so a random time of 0 throws
                        // IllegalArgumentException, which run then puts on the future.
                        long sleepTime = config.getRetryBaseTime() * i + SLEEP_RANDOM.nextInt(config.getRetryRandomTime());
                        log.info("this handler fail. will sleep {}", sleepTime);
                        LogUtil.withLogSwitch(config, () -> log.info("this handler fail. will sleep {}", sleepTime));
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ex) {
                        log.error("unable to flush; interrupted while doing another attempt", ex);
                        // Restores the interrupt flag and abandons the remaining attempts; run
                        // completes the future with the thrown exception.
                        Thread.currentThread().interrupt();
                        throw DwsClientException.fromException(ex);
                    }
                } else {
                    log.warn("failed after retry {} times, the action will end", i);
                    action.getFuture().completeExceptionally(e);
                    break;
                }
            }
        }
    }

    /**
     * 提交动作
     *
     * @param action 动作
     * @return 是否提交成功
     * @throws DwsClientException 异常
     */
    public synchronized boolean submit(AbstractAction action) throws DwsClientException {
        // Checks run in order: a null action first, then any error recorded by the loop, then a
        // closed executor.
        AssertUtil.nonNull(action, new DwsClientException(ExceptionCode.INVALID_CONFIG, "action is null"));
        AssertUtil.isNull(lastError.get(), DwsClientException.fromException(lastError.get()));
        AssertUtil.isTrue(started.get(), new DwsClientException(ExceptionCode.ALREADY_CLOSE, "executor is closed"));
        return actionWrapper.set(action);
    }

    @Override
    public void close() throws IOException {
        // Only the connection is closed; the worker loop itself stops through the shared started
        // flag.
        connectionProvider.close();
    }
}
