package com.apptimize;

import android.view.View;

/**
 * Runs after the app has set a watched property of a changed view: the tracker applies its
 * change again.
 */
class HookUpdateTask extends BaseTask {
    final ViewTracker tracker;
    final Hook hook;
    final View view;

    HookUpdateTask(ViewTracker tracker, Hook hook, View view) {
        this.tracker = tracker;
        this.hook = hook;
        this.view = view;
    }

    @Override
    public void run() {
        // The tracker may have moved on to another view since then; reapply only while it still
        // tracks this one.
        if (tracker.getViewRef().get() == view) {
            tracker.onResume();
        }
    }
}
