/*
 * Logs a batch step and its arguments at info level, but only on a thread whose action context has
 * TRACE_SWITCH on in its table config.
 */
package com.taldenex.dws.client.util;

import static com.taldenex.dws.client.config.DwsClientConfigs.TRACE_SWITCH;

import com.taldenex.dws.client.model.ActionContext;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

/**
 * Traces the steps of a batch when TRACE_SWITCH is on.
 */
@Slf4j
public class TraceUtils {
    public static void step(String step, Object... args) {
        ActionContext context = LocalUtil.getContext();
        // A thread with no action context logs nothing instead of failing.
        if (context != null && context.getTableConfig().get(TRACE_SWITCH)) {
            log.info("trace step {} {}", step, Arrays.toString(args));
        }
    }
}
