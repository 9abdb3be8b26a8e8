/*
 * An event builder for the TRACK_EVENT context. name and value each add one item under the same
 * key, and attributes adds a whole map of items.
 */
package com.apptimize;

import java.util.Map;

class TrackEventBuilder extends EventBuilder<TrackEventBuilder> {

    private TrackEventBuilder() {
        super(BuilderContext.TRACK_EVENT);
    }

    static TrackEventBuilder create() {
        return new TrackEventBuilder();
    }

    @Override
    protected TrackEventBuilder self() {
        return this;
    }

    TrackEventBuilder name(String name) {
        return item("", name);
    }

    TrackEventBuilder value(EventValue value) {
        // Only the EventValue's key is recorded, not the value object itself.
        return item("", value.getKey());
    }

    TrackEventBuilder attributes(Map<String, Object> attributes) {
        return items(attributes);
    }
}
