package com.apptimize;

import java.util.Map;

// Reports internal errors as diagnostics events.
public class ErrorReporter {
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

    public void reportWithData(ErrorCode code, Map<String, Object> data) {
        diagnostics.logEventWithData(code, data);
    }
}
