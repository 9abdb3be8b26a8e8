/*
 * Callback interface for message events, queued, sent, failed, dropped, received and acked, each
 * given the JSON message, plus onFlush.
 */
package com.apptimize;

import org.json.JSONObject;

public interface MessageListener {

    void onMessageQueued(JSONObject message);

    void onMessageSent(JSONObject message);

    void onMessageFailed(JSONObject message);

    void onMessageDropped(JSONObject message);

    void onMessageReceived(JSONObject message);

    void onMessageAcked(JSONObject message);

    void onFlush();
}
