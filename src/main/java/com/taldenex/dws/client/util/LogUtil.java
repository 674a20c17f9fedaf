package com.taldenex.dws.client.util;

import static com.taldenex.dws.client.config.DwsClientConfigs.LOG_SWITCH;

import com.taldenex.dws.client.DwsConfig;

/**
 * Logging under the client's log switch.
 */
public class LogUtil {
    /**
     * Runs the logging call only when LOG_SWITCH is on.
     */
    public static void withLogSwitch(DwsConfig config, Runnable runnable) {
        if (config.get(LOG_SWITCH)) {
            runnable.run();
        }
    }
}
