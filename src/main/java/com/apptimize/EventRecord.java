/*
 * Copies a builder's context and four time values when constructed, then writes them into one JSON
 * object for the event store. The subclass's items are written into the same object after them.
 * Subclasses supply writeItems.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A built event, as it is written to the event store.
 */
public abstract class EventRecord {

    private final BuilderContext type;
    private final long timestamp;
    private final long startTime;
    private final long endTime;
    private final long sessionStart;

    protected EventRecord(AbstractBuilder<?, ?> builder) {
        this.type = builder.context;
        this.timestamp = builder.timestamp;
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.sessionStart = builder.sessionStart;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The context is stored by its enum ordinal, so reordering the BuilderContext constants
        // changes the values stored for them.
        json.put("", type.ordinal());
        json.put("", timestamp);
        json.put("", startTime);
        json.put("", endTime);
        json.put("", sessionStart);
        // Subclass items go last, into the same object that already holds the common fields.
        writeItems(json);
        return json;
    }

    protected abstract void writeItems(JSONObject json) throws JSONException;
}
