package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// EventTracker's side of its Transport: the greeting it sends and the commands it receives.
class TransportDelegate {
    // hidden strings
    private static final String[] KEYS = {"", "", "", ""};
    final EventTracker outer;

    TransportDelegate(EventTracker outer, Object unused) {
        this.outer = outer;
    }

    JSONObject hello() throws JSONException {
        JSONObject hello = new JSONObject();
        hello.put(KEYS[0], outer.apiKey);
        hello.put(KEYS[1], outer.sdkVersion);
        hello.put(KEYS[2], outer.appId);
        hello.put(KEYS[3], new SettingsJson(this));
        return hello;
    }

    void onCommand(JSONObject command, EvalContext context) {
        outer.handleCommand(command, context);
    }
}
