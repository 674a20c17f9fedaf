/*
 * Condition checks that throw the exception the caller built when the condition fails. nonNull and
 * isNull both delegate to isTrue.
 */
package com.taldenex.dws.client.util;

/**
 * Checks that throw the exception they are handed.
 */
public class AssertUtil {
    public static <E extends Exception> void nonNull(Object object, E exception) throws E {
        isTrue(object != null, exception);
    }

    public static <E extends Exception> void isNull(Object object, E exception) throws E {
        isTrue(object == null, exception);
    }

    public static <E extends Exception> void isTrue(boolean condition, E exception) throws E {
        if (!condition) {
            // The exception is built by the caller before the check, even when it is never thrown.
            throw exception;
        }
    }
}
