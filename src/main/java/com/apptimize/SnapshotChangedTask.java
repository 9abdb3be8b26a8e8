package com.apptimize;

class SnapshotChangedTask extends BaseTask {
    final ConfigSyncManager outer;
    final ExperimentSnapshot previous;
    final ExperimentSnapshot current;
    final SnapshotSource source;

    SnapshotChangedTask(ConfigSyncManager outer, ExperimentSnapshot previous, ExperimentSnapshot current, SnapshotSource source) {
        this.outer = outer;
        this.previous = previous;
        this.current = current;
        this.source = source;
    }

    @Override
    public void run() {
        for (StateListener listener : outer.listeners) {
            listener.onSnapshotChanged(previous, current, source);
        }
    }
}
