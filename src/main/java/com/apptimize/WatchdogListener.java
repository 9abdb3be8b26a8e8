/*
 * Callback told how long the main thread went unanswered, with a thread report.
 */
package com.apptimize;

interface WatchdogListener {
    void onMainThreadBlocked(long blockedMillis, ThreadReport report);
}
