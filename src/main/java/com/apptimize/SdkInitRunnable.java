package com.apptimize;

/**
 * The start-up step: consults the rollout gate, then starts the parts if the gate lets the library run.
 * The parameters are kept for a later setup that runs again.
 */
final class SdkInitRunnable implements Runnable {
    static volatile SdkInitTask last;
    final SdkInitTask task;

    SdkInitRunnable(SdkInitTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Recorded before the gate check, so a later setup can run again even when the library
        // stayed off.
        last = task;
        StateManager.refreshState(task.context, task.appKey, task.developerModeChecker);
        if (StateManager.isEnabled()) {
            task.sdkParametersManager.start(task);
        }
    }
}
