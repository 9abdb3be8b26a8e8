/*
 * Runs the stored task on each activity callback and ignores the activity. When
 * Preferences.taskMonitor is set, the run is wrapped in begin and end calls on it.
 */
package com.apptimize;

import android.app.Activity;

class RunnableActivityTask extends NamedActivityListener {
    final BaseTask runnable;
    final ActivityTaskRunner runner;

    RunnableActivityTask(ActivityTaskRunner runner, BaseTask runnable) {
        this.runner = runner;
        this.runnable = runnable;
    }
    
    @Override
    public void onActivity(Activity activity) {
        try {
            if (Preferences.taskMonitor != null) {
                Preferences.taskMonitor.begin(runnable);
            }
            runnable.run();
        } finally {
            if (Preferences.taskMonitor != null) {
    			Preferences.taskMonitor.end();
            }
        }
    }    
}
