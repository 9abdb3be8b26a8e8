/*
 * A read-only list backed by a private ArrayList copy taken in copyOf, so later changes to the
 * source list do not show through. The mutators inherited from AbstractList throw
 * UnsupportedOperationException.
 */
package com.apptimize;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * An unmodifiable copy of a list.
 */
final class FrozenList<T> extends AbstractList<T> {
    private final List<T> items;

    private FrozenList(List<T> items) {
        this.items = items;
    }

    static <T> FrozenList<T> copyOf(List<T> items) {
        // The list is copied here, but the element objects themselves are shared.
        return new FrozenList<T>(new ArrayList<T>(items));
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
