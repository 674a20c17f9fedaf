/*
 * Builds a collector, one background job and threadSize action executors that all share one
 * started flag, and starts them from the constructor. Each executor runs on its own thread in a
 * fixed worker pool, and the background job runs on a single-thread pool. All threads are daemon
 * threads named after the pool. submit offers an action to the executors in array order, and the
 * first to accept it wins. close stops the background loop, clears started so the worker loops
 * end, closes the connections, and waits for both pools to finish.
 */
package com.taldenex.dws.client.worker;

import com.taldenex.dws.client.DwsClient;
import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.action.AbstractAction;
import com.taldenex.dws.client.collector.ActionCollector;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.ExceptionCode;
import com.taldenex.dws.client.util.AssertUtil;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行线程池，下发任务与后台任务分别使用各自的线程池
 **/
public class ExecutionPool implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(ExecutionPool.class);
    /**
     * Milliseconds per awaitTermination call while close waits for each pool.
     */
    public static final long AWAIT_TIME = 500L;
    private final String name;
    /**
     * 动作执行器
     */
    private final ActionExecutor[] executors;
    /**
     * 后台任务
     */
    private final BackgroundExecutor backgroundJob;
    /**
     * 配置
     */
    private final DwsConfig config;
    /**
     * 控制标记
     */
    private final AtomicBoolean started;
    /**
     * 动作执行线程池
     */
    private ExecutorService workerExecutorService;
    /**
     * 动作执行线程工厂
     */
    private final ThreadFactory workerThreadFactory;
    /**
     * 后台任务执行线程池
     */
    private ExecutorService backgroundExecutorService;
    /**
     * 后台任务执行线程工厂
     */
    private final ThreadFactory backgroundThreadFactory;
    /**
     * 钩子
     */
    private Thread shutdownHandler = null;

    private final ActionCollector collector;

    public ActionCollector getCollector() {
        return collector;
    }

    public ExecutionPool(String name, DwsConfig config, DwsClient client) {
        this.name = name;
        this.config = config;
        this.collector = new ActionCollector(config, this);
        this.workerThreadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                // Numbering starts at 1 for each factory, giving names such as name-worker-1.
                t.setName(name + "-worker-" + threadNumber.getAndIncrement());
                // Daemon threads do not keep the JVM alive; the shutdown hook handles cleanup on
                // exit.
                t.setDaemon(true);
                return t;
            }
        };
        this.backgroundThreadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName(name + "-background-" + threadNumber.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        };
        // False until start runs; the executors and the background job read this same flag.
        this.started = new AtomicBoolean(false);
        this.backgroundJob = new BackgroundExecutor(config, started, collector, client);
        // A threadSize of 0 makes start fail, since ThreadPoolExecutor rejects a maximum pool size
        // of 0.
        this.executors = new ActionExecutor[config.getThreadSize()];
        for (int i = 0; i < config.getThreadSize(); ++i) {
            this.executors[i] = new ActionExecutor(started, config);
        }
        start();
    }

    private synchronized void start() {
        // compareAndSet makes start run only once, and only while not yet started.
        if (started.compareAndSet(false, true)) {
            log.info("Execution Pool start name = {}", name);
            // Core and maximum size both equal threadSize, so each of the threadSize executors
            // submitted below gets its own thread at once.
            workerExecutorService = new ThreadPoolExecutor(
                    config.getThreadSize(),
                    config.getThreadSize(),
                    0L,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(1),
                    workerThreadFactory,
                    new ThreadPoolExecutor.AbortPolicy());
            // One thread for one long-running background job.
            backgroundExecutorService = new ThreadPoolExecutor(
                    1,
                    1,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(1),
                    backgroundThreadFactory,
                    new ThreadPoolExecutor.AbortPolicy());
            for (int i = 0; i < executors.length; i++) {
                workerExecutorService.execute(executors[i]);
            }
            backgroundExecutorService.execute(backgroundJob);
            // 关闭钩子，进程退出时关闭线程池
            Runtime.getRuntime().addShutdownHook(shutdownHandler = new Thread(this::close));
        }
    }

    public boolean isRunning() {
        return started.get();
    }

    /**
     * 提交执行器执行
     *
     * @param action 动作
     * @return 是否提交成功，当前执行器不可用就会提交失败
     * @throws DwsClientException dws客户端异常
     */
    public boolean submit(AbstractAction action) throws DwsClientException {
        // Each executor checks again in its own submit, because close can run between these
        // checks.
        AssertUtil.isTrue(isRunning(), new DwsClientException(ExceptionCode.ALREADY_CLOSE, "this pool is closed."));
        for (ActionExecutor executor : executors) {
            // Executor 0 is always tried first; false means no executor accepted the action.
            if (executor.submit(action)) {
                return true;
            }
        }
        return false;
    }

    public void tryException() throws DwsClientException {
        backgroundJob.tryException();
    }

    @Override
    public void close() {
        try {
            // Closed before the started check, so even a repeated close stops the background loop.
            backgroundJob.close();
        } catch (IOException e) {
            log.error("", e);
        }
        // Only the first close does the rest; a hook run after an explicit close does nothing
        // more.
        if (started.compareAndSet(true, false)) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHandler);
            } catch (IllegalStateException e) {
                // the JVM is shutting down, this close may be the hook's own
            }
            for (ActionExecutor executor : executors) {
                try {
                    // Closes each executor's connection; the worker loops then end once they see
                    // started is false.
                    executor.close();
                } catch (IOException e) {
                    log.error("", e);
                }
            }
            try {
                // The background pool is stopped first, then the workers; each wait repeats in 500
                // ms steps until the pool terminates.
                backgroundExecutorService.shutdown();
                while (!backgroundExecutorService.awaitTermination(AWAIT_TIME, TimeUnit.MILLISECONDS)) {
                    log.info("wait background executorService termination[{}]", name);
                }
            } catch (Exception e) {
                log.error("shutdown background error.", e);
            }
            // Cleared even if shutdown or the wait failed.
            backgroundExecutorService = null;
            try {
                workerExecutorService.shutdown();
                while (!workerExecutorService.awaitTermination(AWAIT_TIME, TimeUnit.MILLISECONDS)) {
                    log.info("wait worker executorService termination[{}]", name);
                }
                // Cleared only when shutdown and the wait succeed.
                workerExecutorService = null;
            } catch (Exception e) {
                log.error("shutdown worker error.", e);
            }
        }
    }

}
