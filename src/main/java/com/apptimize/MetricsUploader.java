package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Keeps the outcome of the last metrics exchange: the answer, the address set it was for and whether to retry.
 */
final class MetricsUploader {
    static final String logTag = MetricsUploader.class.getSimpleName();

    /**
     * Static fields under the class lock, so one state is shared across the process.
     */
    private static boolean shouldRetry;
    private static JSONObject lastResponse;
    private static int lastUrlsHash;

    /**
     * A handled response clears the retry flag; the connection itself is not kept.
     */
    static synchronized void handleResponse(JSONObject result, HttpURLConnection connection, int urlsHash) {
        lastResponse = result;
        lastUrlsHash = urlsHash;
        shouldRetry = false;
    }

    static synchronized void setShouldRetry(boolean retry) {
        shouldRetry = retry;
    }

    static synchronized boolean shouldRetry() {
        return shouldRetry;
    }
}
