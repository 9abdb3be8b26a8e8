package com.apptimize;

class PublishSnapshotTask extends BaseTask {
    final ConfigSyncManager outer;
    final ExperimentSnapshot2 snapshot;

    PublishSnapshotTask(ConfigSyncManager outer, ExperimentSnapshot2 snapshot) {
        this.outer = outer;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        for (StateListener listener : outer.listeners) {
            listener.onExperimentsPublished(snapshot);
        }
    }
}
