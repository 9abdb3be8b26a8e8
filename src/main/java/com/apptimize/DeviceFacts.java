/*
 * Builds the device JSON once, in the constructor, and turns it into a fixed map that every lookup
 * then reads.
 */
package com.apptimize;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;

/**
 * The facts about the device and app (the device JSON) that conditions can test for.
 */
class DeviceFacts implements KeyLookup {
    private final Map<String, Object> facts;

    DeviceFacts(Context context) {
        Map<String, Object> values;
        try {
            values = JsonUtil.toMap(DeviceUtils.buildDeviceJson(context, DeviceUtils.isFirstRun(context, null)));
        } catch (JSONException e) {
            values = Collections.emptyMap();
        }
        // Wrapped so that callers of getAll cannot change the facts.
        facts = Collections.unmodifiableMap(values);
    }

    @Override
    public boolean containsKey(String key) {
        return facts.containsKey(key);
    }

    @Override
    public Object getValue(String key) {
        return facts.get(key);
    }

    @Override
    public Map<String, Object> getAll() {
        return facts;
    }
}
