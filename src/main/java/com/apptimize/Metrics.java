/*
 * Counts downloads, failures and downloaded bytes, updating each under this object's lock.
 */
package com.apptimize;

/**
 * Counts image downloads.
 */
public class Metrics {
    private int downloads;
    private int failures;
    private long bytes;

    synchronized void recordDownload(int size) {
        downloads++;
        // The byte total is a long, so large totals do not overflow an int.
        bytes += size;
    }

    synchronized void recordFailure() {
        failures++;
    }
}
