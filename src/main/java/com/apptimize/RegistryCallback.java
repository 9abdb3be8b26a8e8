package com.apptimize;

import android.app.Activity;

// Links EventTracker to the app's foreground state: connected while started, closed in the background.
class RegistryCallback implements ActivityListener {
    final EventTracker outer;

    RegistryCallback(EventTracker outer, Object unused) {
        this.outer = outer;
    }

    @Override
    public void onAppStarted(Activity activity) {
        outer.setStarted(false);
    }

    @Override
    public void onAppResumed(Activity activity) {
        outer.setStarted(false);
    }

    @Override
    public void onAppBackgrounded() {
        outer.setStarted(true);
    }
}
