package com.apptimize;

/**
 * The timestamp of the state under one key: it moves on with each call applied.
 */
final class s5 {
    private long a;
    private long b;

    synchronized long d() {
        return ++a;
    }

    synchronized long c() {
        return a;
    }

    /** Marks the current timestamp as checked against another process. */
    synchronized void e() {
        b = a;
    }
}
