/*
 * Sets the task's pending flag while holding its lock, then runs the task's callback after the
 * lock is released.
 */
package com.apptimize;

final class DelayedTaskRunnable implements Runnable {
    final DelayedTask task;

    DelayedTaskRunnable(DelayedTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (task.lock) {
            task.pending = true;
        }
        task.callback.run();
    }
}
