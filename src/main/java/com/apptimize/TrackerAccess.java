package com.apptimize;

// marker type of TrackerMetricsListener's package constructor
final class TrackerAccess {
    private TrackerAccess() {
    }
}
