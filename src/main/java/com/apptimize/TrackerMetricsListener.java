/*
 * Forwards metrics callbacks to an EventTracker. An accessed test becomes a timed event for its
 * id, and a custom event passes its key, value and metadata through unchanged.
 */
package com.apptimize;

import java.util.Map;

class TrackerMetricsListener implements MetricsListener {
    final EventTracker tracker;

    TrackerMetricsListener(EventTracker tracker) {

        this.tracker = tracker;
    }
    @Override
    public void onTestAccessed(long testId) {
        tracker.sendTimedEvent(testId);
    }

    @Override
    public void onEvent(String key, EventValue value, Map<String, Object> metaData) {
        tracker.sendCustomEvent(key,value,metaData);
    }
}
