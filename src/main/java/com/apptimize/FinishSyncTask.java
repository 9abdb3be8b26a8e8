package com.apptimize;

/**
 * Ends a re-sync of a stored snapshot by running the callback.
 */
class FinishSyncTask extends BaseTask {
    final ConfigSyncManager syncManager;
    final BaseTask postProcess;

    FinishSyncTask(ConfigSyncManager syncManager, BaseTask postProcess) {
        this.syncManager = syncManager;
        this.postProcess = postProcess;
    }

    @Override
    public void run() {
        // A null callback is allowed; the task then does nothing.
        if (postProcess != null) {
            postProcess.run();
        }
    }
}
