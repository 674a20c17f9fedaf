package com.taldenex.dws.connectors.flink.config;

import java.io.Serializable;

/**
 * How the Flink source reads: scan fetch size and auto-commit, filter push-down, and the lookup
 * cache and retries.
 */
public class DwsReadOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int fetchSize;

    private final boolean autoCommit;

    private final boolean enablePushDown;

    /**
     * -1 turns the lookup cache off, as does a cacheMaxSize of -1.
     */
    private final long cacheExpireMs;

    private final long cacheMaxSize;

    private final int maxRetryTimes;

    public DwsReadOptions(int fetchSize, boolean autoCommit, boolean enablePushDown, long cacheExpireMs,
                          long cacheMaxSize, int maxRetryTimes) {
        this.fetchSize = fetchSize;
        this.autoCommit = autoCommit;
        this.enablePushDown = enablePushDown;
        this.cacheExpireMs = cacheExpireMs;
        this.cacheMaxSize = cacheMaxSize;
        this.maxRetryTimes = maxRetryTimes;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public boolean isEnablePushDown() {
        return enablePushDown;
    }

    public long getCacheExpireMs() {
        return cacheExpireMs;
    }

    public long getCacheMaxSize() {
        return cacheMaxSize;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }
}
