/*
 * Sorts threads by ascending id; Long.compare avoids the overflow that subtracting ids could
 * cause.
 */
package com.apptimize;

import java.util.Comparator;

/**
 * Orders threads by id.
 */
final class ThreadComparator implements Comparator<Thread> {
    @Override
    public int compare(Thread a, Thread b) {
        return Long.compare(a.getId(), b.getId());
    }
}
