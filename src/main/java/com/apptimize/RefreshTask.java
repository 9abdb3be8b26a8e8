package com.apptimize;

final class RefreshTask extends BaseTask {
    final ExperimentManager this$0;

    RefreshTask(ExperimentManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void run() {
        for (Refreshable callback : this$0.callbacks) {
            callback.refresh();
        }
    }
}
