package com.apptimize;

class PendingRunnable {
    boolean executed;
    BaseTask runnable;
    final TaskQueue outer;
    
    PendingRunnable(TaskQueue queue, BaseTask runnable) {
        this.outer = queue;
        this.executed = false;
        this.runnable = runnable;
    }
}
