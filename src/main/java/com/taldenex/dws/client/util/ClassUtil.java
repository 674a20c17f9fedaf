package com.taldenex.dws.client.util;

/**
 * Class helpers.
 */
public class ClassUtil {
    /**
     * The object's class, typed as the object, e.g. Class&lt;List&lt;String&gt;&gt; for a new ArrayList.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClass(T object) {
        return (Class<T>) object.getClass();
    }
}
