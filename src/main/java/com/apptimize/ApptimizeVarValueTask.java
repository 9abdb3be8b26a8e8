/*
 * Holds a dynamic variable and a value, and on run submits an ApptimizeVarValueRunnable built from
 * this task, which carries both.
 */
package com.apptimize;

final class ApptimizeVarValueTask extends BaseTask {
    final ApptimizeVar dynVar;
    final Object value;

    ApptimizeVarValueTask(final ApptimizeVar dynVar, final Object value) {
        this.dynVar = dynVar;
        this.value = value;
    }

    @Override
    public void run() {
        TaskExecutor.submit(new ApptimizeVarValueRunnable(this));
    }
}
