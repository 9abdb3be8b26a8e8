package com.apptimize;

/**
 * Ends a re-sync of a stored snapshot by running the callback.
 */
class FinishSyncTask extends BaseTask {
    final ConfigSyncManager outer;
    final BaseTask postProcess;

    FinishSyncTask(ConfigSyncManager outer, BaseTask postProcess) {
        this.outer = outer;
        this.postProcess = postProcess;
    }

    @Override
    public void run() {
        if (postProcess != null) {
            postProcess.run();
        }
    }
}
