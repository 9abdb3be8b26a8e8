/*
 * Task that hands one snapshot to every state listener registered on the sync manager, in the
 * list's iteration order, on the running thread.
 */
package com.apptimize;

class PublishSnapshotTask extends BaseTask {
    final ConfigSyncManager syncManager;
    final ExperimentSnapshot2 snapshot;

    PublishSnapshotTask(ConfigSyncManager syncManager, ExperimentSnapshot2 snapshot) {
        this.syncManager = syncManager;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        for (StateListener listener : syncManager.listeners) {
            listener.onExperimentsPublished(snapshot);
        }
    }
}
