package com.apptimize;

import java.util.Map;

/**
 * Named values that leaf conditions test for.
 */
public interface KeyLookup {
    /**
     * Lets a condition test whether a key is present, apart from its value.
     */
    boolean containsKey(String key);

    Object getValue(String key);

    Map<String, Object> getAll();
}
