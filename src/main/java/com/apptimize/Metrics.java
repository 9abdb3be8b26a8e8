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
        bytes += size;
    }

    synchronized void recordFailure() {
        failures++;
    }

    public synchronized int getDownloads() {
        return downloads;
    }

    public synchronized int getFailures() {
        return failures;
    }

    public synchronized long getBytes() {
        return bytes;
    }
}
