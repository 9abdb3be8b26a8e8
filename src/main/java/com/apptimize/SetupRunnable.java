package com.apptimize;

/**
 * Runs the start-up again with the parameters of the last one: always when asked to set up again,
 * otherwise only if the library is not running.
 */
final class SetupRunnable implements Runnable {
    final SetupTask task;

    SetupRunnable(SetupTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        SdkInitTask parameters = SdkInitRunnable.last;
        // Without a previous start-up there are no parameters, so nothing runs even when a set-up
        // again is asked for.
        if (parameters != null && (task.setupAgain || Apptimize.metricsTracker == null)) {
            parameters.run();
        }
    }
}
