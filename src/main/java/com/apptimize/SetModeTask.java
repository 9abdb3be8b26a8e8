package com.apptimize;

final class SetModeTask extends BaseTask {
    final boolean mode;

    SetModeTask(final boolean mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        TaskExecutor.submit(new SetModeRunnable(this));
    }
}
