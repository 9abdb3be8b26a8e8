package com.apptimize;

import java.util.Map;

class TrackerMetricsListener implements MetricsListener {
    final EventTracker outer;

    private TrackerMetricsListener(EventTracker p) {

        outer =p;
    }
    @Override
    public void onTestAccessed(long value) {
        outer.sendTimedEvent(value);
    }

    @Override
    public void onEvent(String key, EventValue value, Map<String, Object> metaData) {
        outer.sendCustomEvent(key,value,metaData);
    }

    TrackerMetricsListener(EventTracker p, TrackerAccess access) {
        this(p);
    }
}
