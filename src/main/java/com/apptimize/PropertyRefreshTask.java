/*
 * Task whose only effect when run is writing its stored message to the debug log under the
 * experiment manager's tag.
 */
package com.apptimize;

final class PropertyRefreshTask extends BaseTask {
    final ExperimentManager manager;
    final String message;

    PropertyRefreshTask(ExperimentManager manager, String message) {
        this.manager = manager;
        this.message = message;
    }

    @Override
    public void run() {
        Logger3.debug(ExperimentManager.TAG, message);
    }
}
