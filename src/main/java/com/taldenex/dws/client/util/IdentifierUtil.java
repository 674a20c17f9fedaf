package com.taldenex.dws.client.util;

import java.util.Locale;

/**
 * Identifier and value quoting.
 */
public class IdentifierUtil {
    /**
     * Wraps a name in double quotes, doubling any quote inside it.
     */
    public static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public static String toLowerIfNoSensitive(String name, boolean caseSensitive) {
        return caseSensitive || name == null ? name : name.toLowerCase(Locale.ROOT);
    }

    /**
     * A value for the text copy layout: NUL characters, which the server refuses, are dropped.
     */
    public static String replaceValue(String value) {
        return value.replace("\u0000", "");
    }

    /**
     * A value inside a quoted CSV field: quotes are doubled.
     */
    public static String replaceValueForCsv(String value) {
        return value.replace("\"", "\"\"");
    }
}
