/*
 * Pairs a task with its queue and an executed flag, which starts out false.
 */
package com.apptimize;

class PendingRunnable {
    boolean executed;
    BaseTask runnable;
    final TaskQueue queue;
    
    PendingRunnable(TaskQueue queue, BaseTask runnable) {
        this.queue = queue;
        this.executed = false;
        this.runnable = runnable;
    }
}
