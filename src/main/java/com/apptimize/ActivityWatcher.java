/*
 * Forwards activity start and stop events to an ActivityTracker2 as add and remove calls, and
 * ignores every other lifecycle event. The tracker itself decides what its set of activities means
 * for the app's state.
 */
package com.apptimize;

import android.app.Activity;

class ActivityWatcher implements SnapshotEvent {
    final ActivityTracker2 tracker;

    ActivityWatcher(ActivityTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void activityCreated(Activity activity) {
    }

    @Override
    public void activityStarted(Activity activity) {
        tracker.addActivity(activity);
    }

    @Override
    public void activityResumed(Activity activity) {
    }

    @Override
    public void activityPaused(Activity activity) {
    }

    @Override
    public void activityStopped(Activity activity) {
        tracker.removeActivity(activity);
    }

    @Override
    public void activitySaveState(Activity activity) {
    }

    @Override
    public void activityDestroyed(Activity activity) {
    }
}
