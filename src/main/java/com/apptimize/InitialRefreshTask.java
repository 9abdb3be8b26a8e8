/*
 * A task whose only work, when run, is to have the experiment manager persist the user state.
 */
package com.apptimize;

final class InitialRefreshTask extends BaseTask {
    final ExperimentManager manager;

    InitialRefreshTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.persistUserState();
    }
}
