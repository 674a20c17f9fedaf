package com.taldenex.dws.client.util;

import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.model.ActionContext;

/**
 * The action context of the batch the current thread writes.
 */
public class LocalUtil {
    private static final ThreadLocal<ActionContext> CONTEXT = new ThreadLocal<>();

    public static ActionContext getContext() {
        return CONTEXT.get();
    }

    public static void setContext(ActionContext context) {
        CONTEXT.set(context);
    }

    public static void removeContext() {
        CONTEXT.remove();
    }

    public static TableConfig getTableConfig() {
        return getContext().getTableConfig();
    }

    /**
     * Unit-test mode, set by the system property dws.client.ut: table metadata comes from the
     * context instead of the server.
     */
    public static boolean isUt() {
        return Boolean.getBoolean("dws.client.ut");
    }

    /**
     * While a batch is being written on this thread, its transaction is left as it is.
     */
    public static boolean ignoreTransaction() {
        return getContext() != null;
    }
}
