/*
 * Reacts to activity lifecycle events on behalf of an ActivityTracker. Start and destroy clear the
 * activity from the tracker's stopped list. Stop removes it from the started set, records it as
 * stopped, and stops the tracker once no started activity remains.
 */
package com.apptimize;

import android.app.Activity;

// ActivityTracker's own activity callbacks: keeps its set of started activities.
class ActivityTrackerCallbacks implements SnapshotEvent {
    final ActivityTracker tracker;

    ActivityTrackerCallbacks(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void activityCreated(Activity activity) {
    }

    @Override
    public void activityStarted(Activity activity) {
        tracker.removeStoppedActivity(activity);
        tracker.onActivityStarted(activity);
    }

    @Override
    public void activityResumed(Activity activity) {
    }

    @Override
    public void activityPaused(Activity activity) {
    }

    @Override
    public void activityStopped(Activity activity) {
        boolean empty;
        synchronized (tracker) {
            // Removal and the empty check share the tracker's lock, so no other thread can change
            // the set between them; the set counts as emptied only if this activity was in it.
            empty = tracker.activities.remove(activity) && tracker.activities.isEmpty();
        }
        tracker.addStoppedActivity(activity);
        if (empty) {
            tracker.stop(tracker.isCalledFromWatchedMethod());
        }
    }

    @Override
    public void activitySaveState(Activity activity) {
    }

    @Override
    public void activityDestroyed(Activity activity) {
        tracker.removeStoppedActivity(activity);
    }
}
