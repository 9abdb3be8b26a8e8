package com.apptimize;

final class ExperimentEventTask extends BaseTask {
    final ExperimentManager manager;
    final AssignNode node;
    final String className;
    final String var;
    final boolean v3;

    ExperimentEventTask(ExperimentManager manager, AssignNode node, String className, String var, boolean v3) {
        this.manager = manager;
        this.node = node;
        this.className = className;
        this.var = var;
        this.v3 = v3;
    }

    @Override
    public void run() {
        manager.recordExperimentEvent(node, className, var, v3);
    }
}
