/*
 * Holds an event name, timestamp and payload along with its Preferences; the only constructor is
 * private.
 */
package com.apptimize;

class PendingEvent {
    final Preferences preferences;
    String eventName;
    long timestamp;
    EventPayload payload;

    private PendingEvent(final Preferences preferences) {
        this.preferences = preferences;
    }
}
