package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that drops its least recently used entry once it holds more than its capacity.
 */
public class LruMap<K,V> extends LinkedHashMap<K,V> {
    private final int capacity;

    public LruMap(int capacity) {
        super(capacity, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry eldest) {
        return size() > capacity;
    }
}
