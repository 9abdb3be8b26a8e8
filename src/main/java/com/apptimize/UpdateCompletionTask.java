/*
 * A one-shot task that holds all results of one sync until the observers are done. Its fields are
 * fixed at construction.
 */
package com.apptimize;

import java.util.Set;

/**
 * Once the observers have prepared a newer configuration: stores it unless a newer one came
 * meanwhile, evaluates it, then runs the callback.
 */
class UpdateCompletionTask extends BaseTask {
    final ConfigSyncManager syncManager;
    final int version;
    final ConfigRoot newRoot;
    final AssignNode exptNode;
    final ExperimentSnapshot2 experiments;
    final Set<Long> activeTestIds;
    final boolean isBackground;
    final ExperimentContext experimentContext;
    final BaseTask postProcess;

    UpdateCompletionTask(ConfigSyncManager syncManager, int version, ConfigRoot newRoot, AssignNode exptNode, ExperimentSnapshot2 experiments,
                         Set<Long> activeTestIds, boolean isBackground, ExperimentContext experimentContext, BaseTask postProcess) {
        this.syncManager = syncManager;
        this.version = version;
        this.newRoot = newRoot;
        this.exptNode = exptNode;
        this.experiments = experiments;
        this.activeTestIds = activeTestIds;
        this.isBackground = isBackground;
        this.experimentContext = experimentContext;
        this.postProcess = postProcess;
    }

    @Override
    public void run() {
        // Locking the sync manager makes the version check and the root replacement a single step
        // relative to other completions.
        synchronized (syncManager) {
            ConfigRoot current = syncManager.getCurrentState();
            // The root is stored when there is no current state, or when the current version is
            // not higher than this task's. For example, with a current version of 5, task versions
            // 5 and 7 store and version 4 does not. Ties also store.
            if (current == null || current.getRootItem().getVersion() <= version) {
                syncManager.currentState.setRoot(newRoot);
            }
        }
        // Runs outside the lock, whether or not the root was stored.
        syncManager.prepareSyncIfCurrent(exptNode, experiments, newRoot, activeTestIds, isBackground, experimentContext);
        // A null postProcess is skipped.
        if (postProcess != null) {
            postProcess.run();
        }
    }
}
