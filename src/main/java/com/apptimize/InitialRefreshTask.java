package com.apptimize;

final class InitialRefreshTask extends BaseTask {
    final ExperimentManager this$0;

    InitialRefreshTask(ExperimentManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void run() {
        this$0.persistUserState();
    }
}
