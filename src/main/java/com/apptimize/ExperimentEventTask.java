/*
 * Holds a manager, node, user ids and reset flag captured at construction, and passes them to
 * ExperimentManager.recordExperimentEvent when run, so that call can be queued and made later.
 */
package com.apptimize;

final class ExperimentEventTask extends BaseTask {
    final ExperimentManager manager;
    final AssignNode node;
    final String userId;
    final String anonymousId;
    final boolean isReset;

    ExperimentEventTask(ExperimentManager manager, AssignNode node, String userId, String anonymousId, boolean isReset) {
        this.manager = manager;
        this.node = node;
        this.userId = userId;
        this.anonymousId = anonymousId;
        this.isReset = isReset;
    }

    @Override
    public void run() {
        manager.recordExperimentEvent(node, userId, anonymousId, isReset);
    }
}
