/*
 * Contract for an event store: record single events or errors, add records in bulk, and load,
 * count or delete stored JSON events.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface EventReporter extends Reporter {
    void recordEvent(final String eventName, final String metaData);
    void recordError(final String error);
    void addEvents(final List<EventRecord> records);
    void deleteEvents(final List<JSONObject> events);
    List<JSONObject> loadEvents();
    int countEvents();
}
