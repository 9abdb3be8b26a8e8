/*
 * Runs one named activity task against a given Activity and reports it to Preferences.taskMonitor
 * when one is set.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTaskInvocation extends BaseTask {
    final ActivityTaskRunner runner;
    final NamedActivityListener task;
    final Activity activity;

    ActivityTaskInvocation(ActivityTaskRunner runner, NamedActivityListener task, Activity activity) {
        this.runner = runner;
        this.task = task;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            if (Preferences.taskMonitor != null) Preferences.taskMonitor.begin(task);
            task.onActivity(activity);
        } finally {
            if (Preferences.taskMonitor != null) Preferences.taskMonitor.end();
        }
    }
}
