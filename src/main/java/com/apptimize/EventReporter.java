package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface EventReporter extends Reporter {
    void recordEvent(final String eventName, final String metaData);
    void recordError(final String error);
    void updateSessions(final List<EventRecord> sessions);
    void uploadEvents(final List<JSONObject> objects);
    List<JSONObject> loadEvents();
    int countEvents();
}
