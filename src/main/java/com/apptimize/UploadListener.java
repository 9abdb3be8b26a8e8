/*
 * Declares callbacks for one upload: start, a prepared request builder with its trigger, an error
 * naming the metrics URL, responses with their connection, a cancellation check and notice, and
 * finish.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

interface UploadListener {
    void onStart();

    void onRequestPrepared(AbstractBuilder<?, ?> builder, UploadTrigger trigger);

    void onError(String metricsUrl);

    void onResponse(List<JSONObject> responses, HttpURLConnection connection);

    boolean isCancelled();

    void onCancel();

    void onFinish();

}
