package com.apptimize;

import android.app.Activity;

// Opens EventTracker's link when the app comes to the foreground and closes it in the background.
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
