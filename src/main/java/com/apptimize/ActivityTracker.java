package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker implements ListenerRegistry, Marker {

    private final EvalContext lifecycleSource;
    private IntegerName state;
    private DelayedTask timer;
    Set<Activity> activities;
    private Set<Activity> stoppedActivities;
    private WeakReference<Activity> currentActivity;
    private FieldName phase;
    private List<GuardedLifecycleListener> listeners;
    private final LocalStateCache tracker;
    public static int counter;
    private static final String TAG;
    private static final String[] lookupStrings;

    // Decodes the lookup strings with a rotating XOR key.
    static {
        final String[] strings = {"", "", "", ""};
        for (int n = 0; n < strings.length; n++) {
            final char[] chars = strings[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                final int key;
                switch (i % 5) {
                    case 0:
                        key = 40;
                        break;
                    case 1:
                        key = 94;
                        break;
                    case 2:
                        key = 83;
                        break;
                    case 3:
                        key = 103;
                        break;
                    default:
                        key = 48;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
        lookupStrings = strings;
        TAG = ActivityTracker.class.getSimpleName();
    }

    public ActivityTracker(final SnapshotListener snapshotListener, final EvalContext evalContext, final LocalStateCache
            tracker) {
        final int counter = ActivityTracker.counter;
        this.listeners = new CopyOnWriteArrayList<>();
        this.activities = Collections.newSetFromMap(new WeakHashMap<>());
        this.stoppedActivities = Collections.newSetFromMap(new WeakHashMap<>());
        this.phase = FieldName.NONE;
        this.currentActivity = new WeakReference<>(null);
        this.tracker = tracker;
        this.lifecycleSource = evalContext;
        this.timer = this.lifecycleSource.getTimerFactory().createTask(new BackgroundCheck(this));
        this.state = IntegerName.INITIAL;
        if (snapshotListener != null) {
            snapshotListener.onSnapshot(new ActivityTrackerCallbacks(this));
        }
        if (counter != 0) {
            final int a = BaseTask.counter;
            BaseTask.counter = a + 1;
        }
    }

    @Override
    public void addListener(final ActivityListener activityListener) {
        this.notifyListener(activityListener);
        this.listeners.add(new GuardedLifecycleListener(this.tracker, activityListener));
    }

    private void notifyListener(final ActivityListener activityListener) {
        final int counter = ActivityTracker.counter;
        final Activity value = this.currentActivity.get();
        if (value != null) {
            Label_0110:
            {
                // Case numbers come from the compiler's switch map for the phase enum.
                switch (TrackerSwitchMaps.lifecyclePhase[this.phase.ordinal()]) {
                    case 1: {
                        activityListener.onAppResumed(value);
                        if (counter != 0) {
                            break;
                        }
                        return;
                    }
                    case 2: {
                        break;
                    }
                    case 3: {
                        break Label_0110;
                    }
                    default: {
                        return;
                    }
                }
                activityListener.onAppBackgrounded();
                if (counter == 0) {
                    return;
                }
            }
            activityListener.onAppStarted(value);
        }
    }

    final void start() {
        final int counter = ActivityTracker.counter;
        boolean changed;
        synchronized (this) {
            if (this.state.equals(IntegerName.STOPPING)) {
                this.state = IntegerName.STOPPED;
                changed = true;
                if (counter != 0) {
                    changed = false;
                }
            }
            else {
                changed = false;
            }
        }
        if (changed) {
            this.phase = FieldName.BACKGROUNDED;
            for (final ActivityListener next : this.listeners) {
                next.onAppBackgrounded();
                if (counter != 0) {
                    return;
                }
            }
        }
    }

    private synchronized void stop(final boolean immediately) {
        if (!this.state.equals(IntegerName.STOPPING) && !this.state.equals(IntegerName.STOPPED)) {
            this.state = IntegerName.STOPPING;
            if (immediately) {
                this.timer.runNow();
                if (ActivityTracker.counter == 0) {
                    return;
                }
            }
            this.timer.schedule(600L);
            return;
        }
        Logger3.warn(ActivityTracker.TAG, ActivityTracker.lookupStrings[0]);
    }

    private void onActivityResumed(final Activity value) {
        final int counter = ActivityTracker.counter;
        boolean started = false;
        boolean wasStopped = false;
        synchronized (this) {
            Label_0182:
            {
                Label_0180:
                {
                    Label_0170:
                    {
                        // Case numbers come from the compiler's switch map for the state enum.
                        switch (TrackerSwitchMaps.sessionState[this.state.ordinal()]) {
                            case 1: {
                                Logger3.info(ActivityTracker.TAG, ActivityTracker.lookupStrings[3]);
                                if (counter != 0) {
                                    break;
                                }
                                break Label_0182;
                            }
                            case 2: {
                                break;
                            }
                            case 3: {
                                break Label_0170;
                            }
                            case 4: {
                                break Label_0180;
                            }
                            default: {
                                break Label_0182;
                            }
                        }
                        this.state = IntegerName.STARTED;
                        if (counter == 0) {
                            break Label_0182;
                        }
                    }
                    this.state = IntegerName.STARTED;
                    started = true;
                    wasStopped = true;
                    if (counter == 0) {
                        break Label_0182;
                    }
                }
                this.state = IntegerName.STARTED;
                started = true;
            }
        }
        if (started) {
            FieldName entry;
            if (wasStopped) {
                entry = FieldName.RETURNED;
            }
            else {
                entry = FieldName.LAUNCHED;
            }
            this.phase = entry;
            this.currentActivity = new WeakReference<>(value);
            for (final ActivityListener activityListener : this.listeners) {
                if (wasStopped) {
                    activityListener.onAppResumed(value);
                    if (counter == 0) {
                        continue;
                    }
                }
                activityListener.onAppStarted(value);
                if (counter != 0) {
                    break;
                }
            }
        }
    }

    final boolean isCalledFromWatchedMethod() {
        final int counter = ActivityTracker.counter;
        for (final StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
            if (stackTraceElement.getClassName().equals(ActivityTracker.lookupStrings[1])) {
                if (stackTraceElement.getMethodName().equals(ActivityTracker.lookupStrings[2])) {
                    return true;
                }
            }
            if (counter != 0) {
                break;
            }
        }
        return false;
    }

    final void onActivityStarted(final Activity o) {
        final boolean empty;
        synchronized (this) {
            empty = this.activities.isEmpty();
            this.activities.add(o);
        }
        if (empty) {
            this.onActivityResumed(o);
        }
    }

    private synchronized void addStoppedActivity(final Activity o) {
        this.stoppedActivities.add(o);
    }

    final synchronized void removeStoppedActivity(final Activity o) {
        this.stoppedActivities.remove(o);
    }

    static void recordStoppedActivity(final ActivityTracker activityTracker, final Activity activity) {
        activityTracker.addStoppedActivity(activity);
    }

    static void requestStop(final ActivityTracker activityTracker, final boolean immediately) {
        activityTracker.stop(immediately);
    }
}
