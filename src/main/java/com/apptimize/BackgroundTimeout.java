/*
 * Task whose run completes the pending background transition of an ActivityTracker2.
 */
package com.apptimize;

class BackgroundTimeout extends BaseTask {
    final ActivityTracker2 tracker;

    BackgroundTimeout(ActivityTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.finishBackgroundTransition();
    }
}
