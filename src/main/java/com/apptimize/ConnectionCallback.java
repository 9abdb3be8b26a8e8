/*
 * Writes into the shared reference the connection of a successful request, and null for every
 * other outcome (skipped, not modified, failed), so a reader finds a connection only after a
 * success.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class ConnectionCallback implements Callback<Void> {
    final ApiClient client;
    final AtomicReference<HttpURLConnection> reference;

    ConnectionCallback(ApiClient client, AtomicReference<HttpURLConnection> reference) {
        this.client = client;
        this.reference = reference;
    }

    @Override
    public void onSkipped() {
        reference.set(null);
    }

    @Override
    public void onNotModified() {
        reference.set(null);
    }

    @Override
    public void onSuccess(Void result, HttpURLConnection connection) {
        // A Void result is always null, so only the connection is kept.
        reference.set(connection);
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        reference.set(null);
    }
}
