package com.apptimize;

final class ApptimizeVarValueRunnable extends BaseTask {
    final ApptimizeVarValueTask this$0;

    ApptimizeVarValueRunnable(ApptimizeVarValueTask task) {
        this.this$0 = task;
    }

    @Override
    public void run() {
        VariableAccessor.setValue(this$0.dynVar, this$0.value);
    }
}
