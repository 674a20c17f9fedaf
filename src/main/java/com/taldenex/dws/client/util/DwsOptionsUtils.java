/*
 * Parses a relation's reloptions string into a key-value map.
 */
package com.taldenex.dws.client.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Relation options.
 */
public class DwsOptionsUtils {
    /**
     * Parses a relation's reloptions text, e.g. {fillfactor=70,orientation=row}; null gives an
     * empty map.
     */
    public static Map<String, String> optionsToMap(String options) {
        Map<String, String> result = new HashMap<>();
        if (options == null) {
            return result;
        }
        // Only one leading brace and one trailing brace are stripped. Each comma-separated part is
        // split at its first '=', and quotes are removed from both key and value.
        String body = options.replaceAll("^\\{|}$", "");
        for (String option : body.split(",")) {
            int eq = option.indexOf('=');
            // A part with no '=', or one that starts with '=', is skipped. A repeated key keeps
            // its last value.
            if (eq > 0) {
                result.put(option.substring(0, eq).replace("\"", ""), option.substring(eq + 1).replace("\"", ""));
            }
        }
        return result;
    }
}
