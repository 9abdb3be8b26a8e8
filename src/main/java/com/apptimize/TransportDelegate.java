package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// EventTracker's side of its Transport: the greeting it sends and the commands it receives.
class TransportDelegate {
    // hidden strings
    private static final String[] KEYS = {"", "", "", ""};
    final EventTracker tracker;

    TransportDelegate(EventTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Throws instead of returning a partial greeting; Transport.onOpen logs the failure and still
     * sends its queue.
     */
    JSONObject hello() throws JSONException {
        JSONObject hello = new JSONObject();
        hello.put(KEYS[0], tracker.apiKey);
        hello.put(KEYS[1], tracker.sdkVersion);
        hello.put(KEYS[2], tracker.appId);
        hello.put(KEYS[3], new SettingsJson(this));
        return hello;
    }

    void onCommand(JSONObject command, EvalContext context) {
        tracker.handleCommand(command, context);
    }
}
