package com.apptimize;

import android.app.Activity;

// Opens EventTracker's link when the app comes to the foreground and closes it in the background.
class RegistryCallback implements ActivityListener {
    final EventTracker tracker;

    RegistryCallback(EventTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onAppStarted(Activity activity) {
        // Start and resume both pass false to setStarted; only backgrounding passes true.
        tracker.setStarted(false);
    }

    @Override
    public void onAppResumed(Activity activity) {
        tracker.setStarted(false);
    }

    @Override
    public void onAppBackgrounded() {
        tracker.setStarted(true);
    }
}
