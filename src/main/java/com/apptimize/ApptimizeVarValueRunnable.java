/*
 * Task that, when run, stores the value carried by an ApptimizeVarValueTask into its variable
 * through VariableAccessor.
 */
package com.apptimize;

final class ApptimizeVarValueRunnable extends BaseTask {
    final ApptimizeVarValueTask task;

    ApptimizeVarValueRunnable(ApptimizeVarValueTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        VariableAccessor.setValue(task.dynVar, task.value);
    }
}
