package com.apptimize;

class ViewPostedCallback extends BaseTask {
    final ActivityTaskRunner runner;
    final BaseTask callback;

    ViewPostedCallback(ActivityTaskRunner runner, BaseTask callback) {
        this.runner = runner;
        this.callback = callback;
    }

    @Override
    public void run() {
        runner.runOnCurrentThread(callback);
    }
}
