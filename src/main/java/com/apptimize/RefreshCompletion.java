package com.apptimize;

final class RefreshCompletion extends BaseTask {
    final ExperimentManager this$0;
    final boolean reset;
    final ExperimentSnapshot2 early;
    final BaseTask callback;

    RefreshCompletion(ExperimentManager manager, boolean reset, ExperimentSnapshot2 early, BaseTask callback) {
        this.this$0 = manager;
        this.reset = reset;
        this.early = early;
        this.callback = callback;
    }

    @Override
    public void run() {
        this$0.applyRefresh(reset, early);
        if (callback != null) {
            callback.run();
        }
    }
}
