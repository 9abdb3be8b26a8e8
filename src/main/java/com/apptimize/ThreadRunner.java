package com.apptimize;

public final class ThreadRunner {

    // Runs the task on the current thread; a failure is logged under the caller's tag.
    public static void execute(String tag, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger3.error(tag, task.getClass().getName(), e);
        }
    }

    /**
     * The current thread carries the given name only while the task runs; the finally restores the
     * old name even when an Error escapes execute.
     */
    public static void execute(String tag, Runnable task, String threadName) {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(threadName);
        try {
            execute(tag, task);
        } finally {
            thread.setName(oldName);
        }
    }
}
