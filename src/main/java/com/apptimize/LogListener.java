/*
 * Receives each log entry as a JSON object.
 */
package com.apptimize;

import org.json.JSONObject;

public interface LogListener {
    void onLogEntry(JSONObject entry);
}
