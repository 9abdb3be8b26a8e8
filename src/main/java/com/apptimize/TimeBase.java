package com.apptimize;

/**
 * Only differences of readings mean anything; nanoTime has no fixed origin.
 */
public final class TimeBase {
    // monotonic reading, in nanoseconds
    public static long now() {
        return System.nanoTime();
    }
}
