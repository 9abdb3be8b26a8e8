package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events a tracked view can raise, for the dashboard.
 */
class ViewEventInfo extends JSONObject {
    // hidden JSON keys
    private static final String CLICK_KEY = "";
    private static final String LONG_CLICK_KEY = "";

    final ViewTracker tracker;

    /**
     * Records the click flags once, at construction; later listener changes do not show here.
     */
    ViewEventInfo(ViewTracker tracker, View view) throws JSONException {
        this.tracker = tracker;
        put(CLICK_KEY, view.hasOnClickListeners());
        put(LONG_CLICK_KEY, view.isLongClickable());
    }
}
