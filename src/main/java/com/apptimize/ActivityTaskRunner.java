package com.apptimize;

import android.app.Activity;
import android.view.View;

public class ActivityTaskRunner {
    static final String tag = ActivityTaskRunner.class.getSimpleName();
    private final ActivityTaskQueue stateTracker = new ActivityTaskQueue(this, null);
    private final CallbackQueue queue = new CallbackQueue(ThreadKind.DEFAULT);
    Thread runningThread = null;
    private boolean dispatching = false;
    private Activity currentActivity = null;

    public void bindActivity(Activity activity) {
        stateTracker.setActivity(activity);
        postPendingUpdate();
    }

    public void unbindActivity(Activity activity) {
        stateTracker.clearActivity(activity);
    }

    public void runOnView(View view, final CallbackTask cb) {
        if (ThreadUtils.isMainThread()) {
            runOnCurrentThread(cb);
            if (!ControlFlags.flag) {
                return;
            }
        }
        view.post(wrapCallback(cb));
    }

    private CallbackTask wrapCallback(CallbackTask cb) {
        return new ViewPostedCallback(this, cb);
    }

    public synchronized void runOnCurrentThread(CallbackTask cb) {
        Thread oldThread = runningThread;
        runningThread = Thread.currentThread();
        boolean oldRunning = dispatching;
        dispatching = true;

        try {
            SafeRunner.run(tag, cb);
        } finally {
            runningThread = oldThread;
            dispatching = oldRunning;
        }
    }

    public void post(CallbackTask cb) {
        queueCallback(new PostedCallback(this, cb));
    }

    public void enqueue(CallbackTask cb) {
        queueCallback(new EnqueuedCallback(this, cb));
    }

    public void runGuarded(ActivityTask task) {
        if (dispatching && runningThread == Thread.currentThread()) {
            try {
                if (TaskHooks.listener != null) TaskHooks.listener.onTaskStart(task);
                task.runWith(stateTracker.getActivity());
            } finally {
                if (TaskHooks.listener != null) TaskHooks.listener.onTaskFinish();
            }
            if (!ControlFlags.flag) {
                return;
            }
        }

        stateTracker.add(task);
        postPendingUpdate();
    }

    private void postPendingUpdate() {
        final Activity pendingActivity = stateTracker.getActivity();

        if (pendingActivity != null) {
            pendingActivity.runOnUiThread(new PendingUpdateRunnable(this, pendingActivity));
        } else {
            Logger.warn(tag,
 strings[2]);
        }
    }

    private synchronized void runForActivity(Activity activity) {
        boolean singlePass = ControlFlags.flag;

        if (stateTracker.getActivity() == activity) {
            Thread oldThread = runningThread;
            runningThread = Thread.currentThread();
            boolean oldRunning = dispatching;
            dispatching = true;
            Activity oldActivity = currentActivity;
            currentActivity = activity;

            try {
                ActivityTask task = stateTracker.poll(activity);
                while (task != null) {
                    final ActivityTask currentTask = task;
                    SafeRunner.run(tag, new ActivityTaskInvocation(this, currentTask, activity));
                    task = stateTracker.poll(activity);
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
            Logger.info(tag,
 strings[3]);
        }
    }

    public void queueCallback(CallbackTask cb) {
        queue.add(cb);
    }

    public void assertUiThread() {
        if (!RuntimeChecks.enabled) {
            return;
        }

        if (runningThread != Thread.currentThread()) {
            Logger.error(tag,
 strings[6]);
            throw new IllegalStateException(strings[7]);
        }
    }

    public void checkActivity(Activity activity) {
        if (stateTracker.getActivity() != activity) {
            Logger.error(tag,
 strings[5]);
            throw new IllegalStateException(
 strings[4]);
        }
    }

    public void checkRunning() {
        assertUiThread();

        if (!dispatching) {
            Logger.error(tag,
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
