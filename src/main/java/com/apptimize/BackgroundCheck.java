/*
 * Task whose run completes the pending background transition of an ActivityTracker.
 */
package com.apptimize;

class BackgroundCheck extends BaseTask {
    final ActivityTracker tracker;

    BackgroundCheck(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.finishBackgroundTransition();
    }
}
