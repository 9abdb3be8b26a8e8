package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that drops its eldest entry once it holds more than its capacity.
 */
public class LruMap<K,V> extends LinkedHashMap<K,V> {
    private final int capacity;

    public LruMap(int capacity) {
        super(capacity);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry eldest) {
        return size() > capacity;
    }
}
