/*
 * When run, the task tells every listener registered on the sync manager about one snapshot
 * change. It passes the previous snapshot, the current one and where the new one came from.
 */
package com.apptimize;

class SnapshotChangedTask extends BaseTask {
    final ConfigSyncManager syncManager;
    final ExperimentSnapshot previous;
    final ExperimentSnapshot current;
    final SnapshotSource source;

    SnapshotChangedTask(ConfigSyncManager syncManager, ExperimentSnapshot previous, ExperimentSnapshot current, SnapshotSource source) {
        this.syncManager = syncManager;
        this.previous = previous;
        this.current = current;
        this.source = source;
    }

    @Override
    public void run() {
        for (StateListener listener : syncManager.listeners) {
            listener.onSnapshotChanged(previous, current, source);
        }
    }
}
