/*
 * Callbacks for each stage of an activity's lifecycle, from creation through saving state to
 * destruction; each is given the activity concerned.
 */
package com.apptimize;

import android.app.Activity;

public interface SnapshotEvent {
    void activityCreated(Activity activity);

    void activityStarted(Activity activity);

    void activityResumed(Activity activity);

    void activityPaused(Activity activity);

    void activityStopped(Activity activity);

    void activitySaveState(Activity activity);

    void activityDestroyed(Activity activity);
}
