/*
 * A Runnable that, when run, asks the task runner to run its work for the activity captured at
 * construction, holding that activity until then.
 */
package com.apptimize;

import android.app.Activity;

class PendingUpdateRunnable implements Runnable {
    final ActivityTaskRunner runner;
    final Activity activity;

    PendingUpdateRunnable(ActivityTaskRunner runner, Activity activity) {
        this.runner = runner;
        this.activity = activity;
    }

    @Override
    public void run() {
        runner.runForActivity(activity);
    }
}
