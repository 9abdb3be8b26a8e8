/*
 * Carries a setupAgain flag, and on run executes a SetupRunnable built from this task.
 */
package com.apptimize;

final class SetupTask extends BaseTask {
    final boolean setupAgain;

    SetupTask(final boolean setupAgain) {
        this.setupAgain = setupAgain;
    }

    @Override
    public void run() {
        TaskExecutor.execute(new SetupRunnable(this));
    }
}
