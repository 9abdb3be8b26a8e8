package com.apptimize;

/**
 * The clock: monotonic nanoseconds and wall-clock milliseconds.
 */
class TimeReader {
    TimeReader() {
    }

    long nanoTime() {
        return System.nanoTime();
    }

    /**
     * Wall-clock time; unlike nanoTime it can jump when the clock is set.
     */
    long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
