/*
 * Carries everything needed for one deferred sync pass and, when run, passes it all to the sync
 * manager's prepareSyncIfCurrent before running the optional follow-up task on the same thread.
 */
package com.apptimize;

import java.util.Set;

/**
 * Re-evaluates the stored configuration once the observers are ready, then runs the callback.
 */
class ResumeSyncTask extends BaseTask {
    final ConfigSyncManager syncManager;
    final ConfigItem item;
    final ExperimentSnapshot2 experiments;
    final ConfigRoot root;
    final Set<Long> activeTestIds;
    final boolean isBackground;
    final ExperimentContext experimentContext;
    final BaseTask postProcess;

    ResumeSyncTask(ConfigSyncManager syncManager, ConfigItem item, ExperimentSnapshot2 experiments, ConfigRoot root,
                   Set<Long> activeTestIds, boolean isBackground, ExperimentContext experimentContext, BaseTask postProcess) {
        this.syncManager = syncManager;
        this.item = item;
        this.experiments = experiments;
        this.root = root;
        this.activeTestIds = activeTestIds;
        this.isBackground = isBackground;
        this.experimentContext = experimentContext;
        this.postProcess = postProcess;
    }

    @Override
    public void run() {
        // postProcess runs after this call returns, whatever the manager did with the pass, and is
        // skipped only when null.
        syncManager.prepareSyncIfCurrent(item, experiments, root, activeTestIds, isBackground, experimentContext);
        if (postProcess != null) {
            postProcess.run();
        }
    }
}
