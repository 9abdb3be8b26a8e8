package com.apptimize;

/**
 * The clock: monotonic nanoseconds and wall-clock milliseconds.
 */
class gw {
    gw() {
    }

    long a() {
        return System.nanoTime();
    }

    long c() {
        return System.currentTimeMillis();
    }
}
