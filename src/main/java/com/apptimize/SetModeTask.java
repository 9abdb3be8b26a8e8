/*
 * Carries an enabled flag, and on run submits a SetModeRunnable built from this task.
 */
package com.apptimize;

final class SetModeTask extends BaseTask {
    final boolean enabled;

    SetModeTask(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void run() {
        TaskExecutor.submit(new SetModeRunnable(this));
    }
}
