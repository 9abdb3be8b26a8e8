/*
 * When run, the task calls onStateChanged on every listener of the sync manager; no data is
 * passed.
 */
package com.apptimize;

class StateChangedTask extends BaseTask {
    final ConfigSyncManager syncManager;

    StateChangedTask(ConfigSyncManager syncManager) {
        this.syncManager = syncManager;
    }

    @Override
    public void run() {
        for (StateListener listener : syncManager.listeners) {
            listener.onStateChanged();
        }
    }
}
