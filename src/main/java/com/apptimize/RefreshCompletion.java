package com.apptimize;

final class RefreshCompletion extends BaseTask {
    final ExperimentManager this$0;
    final boolean reset;
    final ExperimentSnapshot2 early;
    final BaseTask callback;
    private boolean posted = false;

    RefreshCompletion(ExperimentManager manager, boolean reset, ExperimentSnapshot2 early, BaseTask callback) {
        this.this$0 = manager;
        this.reset = reset;
        this.early = early;
        this.callback = callback;
    }

    // the sync manager runs this under its own lock: enter the manager on the serial thread instead
    @Override
    public void run() {
        if (!posted) {
            posted = true;
            ThreadPools.serial.execute(this);
            return;
        }
        this$0.applyRefresh(reset, early);
        if (callback != null) {
            callback.run();
        }
    }
}
