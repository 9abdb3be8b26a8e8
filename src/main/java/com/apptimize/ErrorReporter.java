/*
 * Each report overload forwards to the matching diagnostics call, and the watchdog and channel
 * callbacks turn their inputs into reports under fixed codes.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// Reports internal errors as diagnostics events: also those of the main-thread watchdog and the process channel.
public class ErrorReporter implements WatchdogListener, ChannelErrorHandler {
    private final EventTracker2 diagnostics;

    public ErrorReporter(EventTracker2 diagnostics) {
        this.diagnostics = diagnostics;
    }

    public void report(ErrorCode code) {
        diagnostics.logEvent(code);
    }

    public void report(ErrorCode code, Exception e) {
        diagnostics.logException(code, e);
    }

    public void report(ErrorCode code, Map<String, Object> data) {
        diagnostics.logEventWithData(code, data);
    }

    @Override
    public void onMainThreadBlocked(long blockedMillis, ThreadReport report) {
        // A new map on each call, carrying the blocked time and the report's thread count and
        // profile.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("blockedMillis", blockedMillis);
        data.put("threadCount", report.threadCount);
        data.put("profile", report.profile);
        report(ErrorCode.DIAGNOSTIC, data);
    }

    @Override
    public void onChannelError(ChannelErrorCode code, Object details) {
        // The channel code is not used: every channel error goes under MESSAGE, and details must
        // be a ChecksumMismatch or the cast throws.
        report(ErrorCode.MESSAGE, ((ChecksumMismatch) details).describe());
    }
}
