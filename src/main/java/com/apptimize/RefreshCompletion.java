package com.apptimize;

final class RefreshCompletion extends BaseTask {
    final ExperimentManager manager;
    final boolean reset;
    final ExperimentSnapshot2 statsSnapshot;
    final BaseTask callback;
    private boolean posted = false;

    RefreshCompletion(ExperimentManager manager, boolean reset, ExperimentSnapshot2 statsSnapshot, BaseTask callback) {
        this.manager = manager;
        this.reset = reset;
        this.statsSnapshot = statsSnapshot;
        this.callback = callback;
    }

    // the sync manager runs this under its own lock: enter the manager on the serial thread instead
    @Override
    public void run() {
        // The first run only reposts this task; the second run, on the serial executor, does the
        // work.
        if (!posted) {
            posted = true;
            ThreadPools.serial.execute(this);
            return;
        }
        manager.applyRefresh(reset, statsSnapshot);
        // The callback runs after applyRefresh, on the same thread.
        if (callback != null) {
            callback.run();
        }
    }
}
