/*
 * Runs tasks against whichever Activity is bound to the task queue. Work either runs at once, when
 * the caller is already the thread dispatching tasks, or is queued and drained later by a
 * PendingUpdateRunnable posted to that Activity's UI thread. runningThread, dispatching and
 * currentActivity are saved before each dispatch and restored in a finally block, so nested and
 * reentrant calls see the right state. The check methods throw IllegalStateException when a caller
 * breaks these rules.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class ActivityTaskRunner {
    static final String tag = ActivityTaskRunner.class.getSimpleName();
    private final ActivityTaskQueue taskQueue = new ActivityTaskQueue(this);
    private final CallbackQueue queue = new CallbackQueue(ThreadType.DEFAULT);
    /**
     * Set only while runOnCurrentThread or runForActivity is executing, and null otherwise.
     * assertUiThread compares against it.
     */
    Thread runningThread = null;
    private boolean dispatching = false;
    /**
     * Holds the Activity whose queue runForActivity is draining. The previous value is restored
     * afterwards.
     */
    private Activity currentActivity = null;

    public void bindActivity(Activity activity) {
        taskQueue.setActivity(activity);
        // Posting here drains any tasks queued while no Activity was bound.
        postPendingUpdate();
    }

    public void unbindActivity(Activity activity) {
        taskQueue.clearActivity(activity);
    }

    public void runOnView(View view, final BaseTask cb) {
        if (DeviceUtils.isMainThread()) {
            runOnCurrentThread(cb);
            if (!ControlFlags.flag) {
                return;
            }
        }
        // Off the main thread, the callback is wrapped in a PostedCallback and put on the view's
        // message queue.
        view.post(wrapCallback(cb));
    }

    private BaseTask wrapCallback(BaseTask cb) {
        return new PostedCallback(this, cb);
    }

    /**
     * Because the old thread and flag are restored in finally, a runGuarded call made from inside
     * cb runs inline, and state is still restored if cb throws.
     */
    public synchronized void runOnCurrentThread(BaseTask cb) {
        Thread oldThread = runningThread;
        runningThread = Thread.currentThread();
        boolean oldRunning = dispatching;
        dispatching = true;

        try {
            ThreadRunner.execute(tag, cb);
        } finally {
            runningThread = oldThread;
            dispatching = oldRunning;
        }
    }

    public void post(BaseTask cb) {
        queueCallback(new PostedCallback(this, cb));
    }

    public void runGuarded(NamedActivityListener task) {
        // Runs inline only on the thread that is currently dispatching. Any other thread, or any
        // call outside a dispatch, queues the task instead.
        if (dispatching && runningThread == Thread.currentThread()) {
            try {
                if (Preferences.taskMonitor != null) Preferences.taskMonitor.begin(task);
                task.onActivity(taskQueue.getActivity());
            } finally {
                if (Preferences.taskMonitor != null) Preferences.taskMonitor.end();
            }
            if (!ControlFlags.flag) {
                return;
            }
        }

        taskQueue.add(task);
        postPendingUpdate();
    }

    private void postPendingUpdate() {
        final Activity pendingActivity = taskQueue.getActivity();

        // With no Activity bound, the task stays queued and only a warning is logged. A later
        // bindActivity posts the update.
        if (pendingActivity != null) {
            pendingActivity.runOnUiThread(new PendingUpdateRunnable(this, pendingActivity));
        } else {
            Logger3.warn(tag,
 strings[2]);
        }
    }

    synchronized void runForActivity(Activity activity) {
        // Read once on entry, so the loop's single-pass behaviour is fixed for this whole drain.
        boolean singlePass = ControlFlags.flag;

        // A runnable posted for an Activity that has since been replaced or unbound finds a
        // different bound Activity here. It drains nothing and only logs.
        if (taskQueue.getActivity() == activity) {
            Thread oldThread = runningThread;
            runningThread = Thread.currentThread();
            boolean oldRunning = dispatching;
            dispatching = true;
            Activity oldActivity = currentActivity;
            currentActivity = activity;

            try {
                NamedActivityListener task = taskQueue.poll(activity);
                while (task != null) {
                    // Each task runs through ThreadRunner with the tag, while dispatching is true,
                    // so runGuarded calls made inside a task run inline.
                    ThreadRunner.execute(tag, new ActivityTaskInvocation(this, task, activity));
                    task = taskQueue.poll(activity);
                    if (singlePass) {
                        break;
                    }
                }
            } finally {
                runningThread = oldThread;
                dispatching = oldRunning;
                currentActivity = oldActivity;
            }
        }
        else {
            Logger3.info(tag,
 strings[3]);
        }
    }

    public void queueCallback(BaseTask cb) {
        queue.add(cb);
    }

    public void assertUiThread() {
        // When runtime checks are disabled, this assertion does nothing.
        if (!RuntimeChecks.enabled) {
            return;
        }

        // Passes only on the thread currently inside runOnCurrentThread or runForActivity. If no
        // dispatch is running, runningThread is null and this throws.
        if (runningThread != Thread.currentThread()) {
            Logger3.error(tag,
 strings[6]);
            throw new IllegalStateException(strings[7]);
        }
    }

    public void checkActivity(Activity activity) {
        // Unlike assertUiThread, this check ignores RuntimeChecks and always throws on a mismatch.
        if (taskQueue.getActivity() != activity) {
            Logger3.error(tag,
 strings[5]);
            throw new IllegalStateException(
 strings[4]);
        }
    }

    public void checkRunning() {
        assertUiThread();

        // Beyond the thread check, this requires an active dispatch on that thread.
        if (!dispatching) {
            Logger3.error(tag,
 strings[0]);
            throw new IllegalStateException(
 strings[1]);
        }
    }

    // XOR-encoded string table, decoded once at class load
    private static final String[] strings;
    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            char[] d = new char[chars.length];
            for (int j = 0; j < d.length; j++) {
                char xor = 0;
                switch (j % 5) {
                case 0: xor = 95; break;
                case 1: xor = 23; break;
                case 2: xor = 94; break;
                case 3: xor = 80; break;
                case 4: xor = 24; break;
                }
                d[j] = (char) (chars[j] ^ xor);
            }
            strings[i] = new String(d).intern();
        }
    }
}
