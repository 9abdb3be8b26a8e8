/*
 * Keeps a fixed-size history of items in a deque. Each method locks the buffer. snapshot returns a
 * copy and leaves the contents in place, while drain returns a copy and then empties the buffer.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last {@code capacity} items added.
 */
final class BoundedBuffer<T> {
    private final int capacity;
    private final ArrayDeque<T> items;

    BoundedBuffer(int capacity) {
        this.capacity = capacity;
        this.items = new ArrayDeque<T>(capacity);
    }

    synchronized void add(T item) {
        // When the buffer is full, the oldest item is dropped first. For example, with capacity 3
        // holding a, b, c, adding d leaves b, c, d.
        if (items.size() >= capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    synchronized List<T> snapshot() {
        return new ArrayList<T>(items);
    }

    synchronized List<T> drain() {
        List<T> drained = new ArrayList<T>(items);
        items.clear();
        return drained;
    }
}
