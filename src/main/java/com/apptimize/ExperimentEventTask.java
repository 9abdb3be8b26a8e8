package com.apptimize;

final class ExperimentEventTask extends BaseTask {
    final ExperimentManager manager;
    final AssignNode node;
    final String className;
    final String var;
    final boolean isReset;

    ExperimentEventTask(ExperimentManager manager, AssignNode node, String className, String var, boolean isReset) {
        this.manager = manager;
        this.node = node;
        this.className = className;
        this.var = var;
        this.isReset = isReset;
    }

    @Override
    public void run() {
        manager.recordExperimentEvent(node, className, var, isReset);
    }
}
