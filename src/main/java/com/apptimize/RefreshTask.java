/*
 * Task that calls refresh on every callback registered with the experiment manager, in iteration
 * order.
 */
package com.apptimize;

final class RefreshTask extends BaseTask {
    final ExperimentManager manager;

    RefreshTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (Refreshable callback : manager.callbacks) {
            callback.refresh();
        }
    }
}
