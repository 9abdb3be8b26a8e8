/*
 * Outcomes of a request: skipped, not modified, success with a result, or failure.
 */
package com.apptimize;

import java.net.HttpURLConnection;

interface Callback<T> {
    void onSkipped();

    void onNotModified();

    void onSuccess(T result, HttpURLConnection connection);

    void onFailure(HttpURLConnection connection);
}
