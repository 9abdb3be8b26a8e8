/*
 * Wraps a callback so that running this task passes it to the runner's runOnCurrentThread.
 */
package com.apptimize;

class PostedCallback extends BaseTask {
    final ActivityTaskRunner runner;
    final BaseTask callback;

    PostedCallback(ActivityTaskRunner runner, BaseTask callback) {
        this.runner = runner;
        this.callback = callback;
    }

    @Override
    public void run() {
        runner.runOnCurrentThread(callback);
    }
}
