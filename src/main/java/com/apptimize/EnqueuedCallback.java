package com.apptimize;

class EnqueuedCallback extends BaseTask {
    final ActivityTaskRunner runner;
    final BaseTask callback;

    EnqueuedCallback(ActivityTaskRunner runner, BaseTask callback) {
        this.runner = runner;
        this.callback = callback;
    }

    @Override
    public void run() {
        runner.runOnCurrentThread(callback);
    }
}
