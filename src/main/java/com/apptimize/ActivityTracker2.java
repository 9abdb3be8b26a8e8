/*
 * Tracks whether the app is in the foreground from the activities it is handed, and notifies
 * registered listeners on transitions. addActivity moves to FOREGROUND when the first activity
 * arrives. removeActivity, once the last one leaves, only marks PENDING_BACKGROUND and schedules
 * the timer task built around this tracker; finishBackgroundTransition later commits BACKGROUND
 * only if no activity came back in between. State and the activity set change under this object's
 * monitor, while listener callbacks run after the lock is released.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker2 implements AppStateTracker {
    // Strings are stored XOR-encoded and decoded once when the class is loaded
    private static final String[] STRINGS = { decode(""), decode("") };
    private static final String TAG = ActivityTracker2.class.getSimpleName();
    private final LocalStateCache guard;
    /**
     * Read and written under this object's monitor; it starts as BACKGROUND so the first activity
     * added produces a foreground notification.
     */
    private AppState state;
    /**
     * Copy-on-write list, so the notification loops can iterate it outside the lock while
     * addListener appends.
     */
    private List<TimedListener> listeners;
    /**
     * Backed by a WeakHashMap, so an activity that is garbage-collected drops out without any
     * removeActivity call.
     */
    private Set<Activity> activities;
    private DelayedTask timer;

    /**
     * XORs each character with a mask picked by its index modulo 5, then interns the result. For
     * example, index 7 gives 7 % 5 = 2 and mask 44.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 18;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 44;
                    break;
                case 3:
                    mask = 3;
                    break;
                default:
                    mask = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public ActivityTracker2(final SnapshotListener snapshotListener, final EvalContext evalContext, final LocalStateCache guard) {
        int mode = ControlFlags.state;
        this.listeners = new CopyOnWriteArrayList<>();
        this.activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
        this.timer = evalContext.getTimerFactory().createTask(new BackgroundTimeout(this));
        this.state = AppState.BACKGROUND;
        this.guard = guard;
        if (snapshotListener != null) {
            snapshotListener.onSnapshot(
                    new ActivityWatcher(
                            this
                    )
            );
        }
        if (ControlCounter.count != 0) {
            mode++;
            ControlFlags.state = mode;
        }
    }

    @Override
    public void addListener(final AppStateListener listener) {
        // Each listener is stored wrapped in a TimedListener bound to the shared guard, and the
        // notification loops call these wrappers.
        listeners.add(new TimedListener(guard, listener));
    }

    /**
     * @return true if we are in a background state, false otherwise.
     */
    @Override
    public synchronized boolean isInBackground() {
        return state == AppState.BACKGROUND;
    }

    final void finishBackgroundTransition() {
        int mode = ControlFlags.state;
        synchronized (this) {
            // Only the pending state is committed. If moveToForeground ran during the grace
            // period, the state is already FOREGROUND and nothing happens.
            if (state == AppState.PENDING_BACKGROUND) {
                state = AppState.BACKGROUND;
                if (mode != 0) {
                    return;
                }
            } else {
                return;
            }
        }
        // Listeners are notified after the monitor is released, so the callbacks run without
        // holding this object's lock.
        for (final AppStateListener listener : listeners) {
            listener.onBackground();
        }
    }

    private synchronized void beginBackgroundTransition() {
        // A repeated call while pending or already in background only logs, and does not
        // reschedule the timer.
        if (state == AppState.PENDING_BACKGROUND || state == AppState.BACKGROUND) {
            Logger3.info(TAG, STRINGS[0]);
            return;
        }
        state = AppState.PENDING_BACKGROUND;
        // Arms the grace period by passing 600 to the timer task created in the constructor.
        timer.schedule(600);
    }

    private void moveToForeground(Activity activity) {
        int mode = ControlFlags.state;
        boolean notify = false;
        synchronized (this) {
            switch (state) {
                case FOREGROUND:
                    Logger3.info(TAG, STRINGS[1]);
                    if (mode != 0) {
                        state = AppState.FOREGROUND;
                        notify = true;
                    }
                    break;
                // Listeners were never told about the background state here, so when mode is zero
                // they get no foreground call.
                case PENDING_BACKGROUND:
                    // We're within the grace period
                    state = AppState.FOREGROUND;
                    notify = mode != 0;
                    break;
                case BACKGROUND:
                    // We've been in the background, return to foreground
                    state = AppState.FOREGROUND;
                    notify = true;
                    break;
                default:
                    // We don't want to do anything here
                    break;
            }
        }
        if (notify) {
            for (final AppStateListener listener : listeners) {
                listener.onForeground(activity);
                if (mode != 0) {
                    break;
                }
            }
        }
    }

    void addActivity(Activity activity) {
        boolean wasEmpty;
        synchronized (this) {
            // Only the change from empty to non-empty matters. Adding a second activity, or
            // re-adding one that is already present, leaves the state alone.
            wasEmpty = activities.isEmpty();
            activities.add(activity);
        }
        if (wasEmpty) {
            moveToForeground(activity);
        }
    }

    final void removeActivity(Activity activity) {
        boolean nowEmpty;
        synchronized (this) {
            // An activity this tracker never saw returns here, so it cannot start a background
            // transition.
            if (!activities.contains(activity)) {
                // Activity was not being observed... nothing to do
                return;
            }

            activities.remove(activity);
            nowEmpty = activities.isEmpty();
        }

        if (nowEmpty) {
            beginBackgroundTransition();
        }
    }
}
