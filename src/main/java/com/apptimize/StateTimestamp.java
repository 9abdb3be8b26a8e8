package com.apptimize;

/**
 * The timestamp of the state under one key: it moves on with each call applied.
 */
final class StateTimestamp {
    private long timestamp;
    private long checked;

    synchronized long advance() {
        // This is a pre-increment, so the first call returns 1 and 0 means nothing has been
        // applied yet.
        return ++timestamp;
    }

    synchronized long get() {
        return timestamp;
    }

    /** Marks the current timestamp as checked against another process. */
    synchronized void markChecked() {
        checked = timestamp;
    }
}
