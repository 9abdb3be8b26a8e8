package com.apptimize;

/**
 * Turns the debug trace on or off as the debug mode check found.
 */
final class DebugModeResultRunnable implements Runnable {
    final ConfigurablePropertiesTask task;
    final boolean isDebugMode;

    DebugModeResultRunnable(ConfigurablePropertiesTask task, boolean isDebugMode) {
        this.task = task;
        this.isDebugMode = isDebugMode;
    }

    @Override
    public void run() {
        // Both branches set the trace, so it always matches whichever check result ran last.
        if (isDebugMode) {
            DebugLog.enable();
        } else {
            DebugLog.disable();
        }
    }
}
