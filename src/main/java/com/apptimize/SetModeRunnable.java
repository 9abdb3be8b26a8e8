package com.apptimize;

/**
 * Sets the kill switch of the running library.
 */
final class SetModeRunnable implements Runnable {
    final SetModeTask task;

    SetModeRunnable(SetModeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Does nothing while the library has no call checker, and the mode is not kept for later.
        if (Apptimize.callChecker != null) {
            Apptimize.callChecker.setEnabled(task.enabled);
        }
    }
}
