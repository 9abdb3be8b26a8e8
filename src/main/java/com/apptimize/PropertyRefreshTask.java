package com.apptimize;

final class PropertyRefreshTask extends BaseTask {
    final ExperimentManager this$0;
    final String message;

    PropertyRefreshTask(ExperimentManager manager, String message) {
        this.this$0 = manager;
        this.message = message;
    }

    @Override
    public void run() {
        Logger3.debug(ExperimentManager.TAG, message);
    }
}
