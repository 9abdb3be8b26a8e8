/*
 * Turns per-activity start events into app-level session transitions and reports them to
 * registered listeners. onActivityStarted keeps activities in a weak set and calls
 * moveToForeground only for the first one, which moves the state to STARTED and announces a launch
 * or a return. stop moves the state to STOPPING and runs or schedules the BackgroundCheck timer
 * task, and finishBackgroundTransition turns STOPPING into STOPPED and announces backgrounding.
 * State changes happen while holding this object's monitor, and listener callbacks run after it is
 * released. A listener added later is first replayed the last announced phase.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker implements ListenerRegistry, Marker {

    private final EvalContext context;
    /**
     * Session state among INITIAL, STARTED, STOPPING and STOPPED, read and written only while
     * holding this object's monitor.
     */
    private IntegerName state;
    private DelayedTask timer;
    /**
     * Weakly keyed, so an activity that is garbage collected leaves the set without an explicit
     * removal.
     */
    Set<Activity> activities;
    private Set<Activity> stoppedActivities;
    /**
     * Held weakly and empty at first, so notifyListener sends nothing before the first session
     * begins or after that activity is collected.
     */
    private WeakReference<Activity> currentActivity;
    private FieldName phase;
    /**
     * Copy-on-write, so the notification loops can iterate without the lock while addListener
     * appends.
     */
    private List<GuardedLifecycleListener> listeners;
    private final LocalStateCache guard;
    public static int counter;
    private static final String TAG;
    /**
     * Index 0 is the warning in stop, 1 and 2 the class and method names sought in the stack, and
     * 3 the info message in moveToForeground.
     */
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

    /**
     * A null snapshotListener is allowed and only skips registering the ActivityTrackerCallbacks
     * for this tracker.
     */
    public ActivityTracker(final SnapshotListener snapshotListener, final EvalContext evalContext, final LocalStateCache
            guard) {
        final int counter = ActivityTracker.counter;
        this.listeners = new CopyOnWriteArrayList<>();
        this.activities = Collections.newSetFromMap(new WeakHashMap<>());
        this.stoppedActivities = Collections.newSetFromMap(new WeakHashMap<>());
        this.phase = FieldName.NONE;
        this.currentActivity = new WeakReference<>(null);
        this.guard = guard;
        this.context = evalContext;
        this.timer = this.context.getTimerFactory().createTask(new BackgroundCheck(this));
        this.state = IntegerName.INITIAL;
        if (snapshotListener != null) {
            snapshotListener.onSnapshot(new ActivityTrackerCallbacks(this));
        }
        if (counter != 0) {
            final int a = BaseTask.counter;
            BaseTask.counter = a + 1;
        }
    }

    /**
     * The replay goes to the unwrapped listener, while later transitions reach it through a
     * GuardedLifecycleListener built with guard.
     */
    @Override
    public void addListener(final ActivityListener activityListener) {
        this.notifyListener(activityListener);
        this.listeners.add(new GuardedLifecycleListener(this.guard, activityListener));
    }

    /**
     * With counter zero, RETURNED gives onAppResumed, BACKGROUNDED gives onAppBackgrounded and
     * LAUNCHED gives onAppStarted; any other mapped case sends nothing. Even onAppBackgrounded,
     * which takes no activity, needs a live currentActivity here.
     */
    private void notifyListener(final ActivityListener activityListener) {
        final int counter = ActivityTracker.counter;
        final Activity activity = this.currentActivity.get();
        if (activity != null) {
            launched:
            {
                // Cases by TrackerSwitchMaps: 1 RETURNED, 2 BACKGROUNDED, 3 LAUNCHED.
                switch (TrackerSwitchMaps.lifecyclePhase[this.phase.ordinal()]) {
                    case 1: {
                        activityListener.onAppResumed(activity);
                        if (counter != 0) {
                            break;
                        }
                        return;
                    }
                    case 2: {
                        break;
                    }
                    case 3: {
                        break launched;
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
            activityListener.onAppStarted(activity);
        }
    }

    /**
     * Only a state still at STOPPING becomes STOPPED, so a second call, or a call after
     * moveToForeground has set STARTED again, changes nothing. On success the phase becomes
     * BACKGROUNDED and each listener gets onAppBackgrounded.
     */
    final void finishBackgroundTransition() {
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
            for (final ActivityListener listener : this.listeners) {
                listener.onAppBackgrounded();
                if (counter != 0) {
                    return;
                }
            }
        }
    }

    /**
     * When already STOPPING or STOPPED it only logs a warning. Example: after stop(false)
     * schedules the task with delay 600, a moveToForeground before it fires sets STARTED again
     * without callbacks, and finishBackgroundTransition then finds nothing to do.
     */
    synchronized void stop(final boolean immediately) {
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

    /**
     * Only INITIAL and STOPPED lead to callbacks: from STOPPED the phase becomes RETURNED and
     * listeners get onAppResumed, and from INITIAL it becomes LAUNCHED and they get onAppStarted.
     * STOPPING returns silently to STARTED, and STARTED only logs an info line.
     */
    private void moveToForeground(final Activity activity) {
        final int counter = ActivityTracker.counter;
        boolean started = false;
        boolean wasStopped = false;
        synchronized (this) {
            transition:
            {
                fromInitial:
                {
                    fromStopped:
                    {
                        // Cases by TrackerSwitchMaps: 1 STARTED, 2 STOPPING, 3 STOPPED, 4 INITIAL.
                        switch (TrackerSwitchMaps.sessionState[this.state.ordinal()]) {
                            case 1: {
                                Logger3.info(ActivityTracker.TAG, ActivityTracker.lookupStrings[3]);
                                if (counter != 0) {
                                    break;
                                }
                                break transition;
                            }
                            case 2: {
                                break;
                            }
                            case 3: {
                                break fromStopped;
                            }
                            case 4: {
                                break fromInitial;
                            }
                            default: {
                                break transition;
                            }
                        }
                        this.state = IntegerName.STARTED;
                        if (counter == 0) {
                            break transition;
                        }
                    }
                    this.state = IntegerName.STARTED;
                    started = true;
                    wasStopped = true;
                    if (counter == 0) {
                        break transition;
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
            this.currentActivity = new WeakReference<>(activity);
            for (final ActivityListener activityListener : this.listeners) {
                if (wasStopped) {
                    activityListener.onAppResumed(activity);
                    if (counter == 0) {
                        continue;
                    }
                }
                activityListener.onAppStarted(activity);
                if (counter != 0) {
                    break;
                }
            }
        }
    }

    /**
     * With counter zero, returns true on the first frame of the current thread's stack whose class
     * and method names equal lookupStrings 1 and 2, and false when none match.
     */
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

    /**
     * Emptiness is read and the activity added under one lock, so only the call that finds the set
     * empty starts a session. Example: A into an empty set triggers moveToForeground; B
     * afterwards, or A again, triggers nothing.
     */
    final void onActivityStarted(final Activity activity) {
        final boolean empty;
        synchronized (this) {
            empty = this.activities.isEmpty();
            this.activities.add(activity);
        }
        if (empty) {
            this.moveToForeground(activity);
        }
    }

    /**
     * WeakHashMap does no locking of its own, so both changes to this set go through this object's
     * monitor.
     */
    synchronized void addStoppedActivity(final Activity activity) {
        this.stoppedActivities.add(activity);
    }

    final synchronized void removeStoppedActivity(final Activity activity) {
        this.stoppedActivities.remove(activity);
    }
}
