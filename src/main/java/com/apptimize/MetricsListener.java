/*
 * Told when a test is accessed and when an event with a value and attributes is recorded.
 */
package com.apptimize;

import java.util.Map;

interface MetricsListener {
    void onTestAccessed(long testId);

    void onEvent(String eventName, EventValue eventValue, Map<String, Object> attributes);
}
