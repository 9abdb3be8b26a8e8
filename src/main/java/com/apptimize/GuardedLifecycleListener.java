/*
 * Forwards the background, start and resume callbacks to a delegate only while the guard is null
 * or reports disabled. If the guard becomes enabled during the delegate call,
 * StateGuard.notifyEnabled is called once afterward.
 */
package com.apptimize;

import android.app.Activity;

class GuardedLifecycleListener implements ActivityListener {

    private final LocalStateCache guard;
    private final ActivityListener delegate;

    public GuardedLifecycleListener(LocalStateCache guard,
            ActivityListener delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onAppBackgrounded() {
        // While the guard is enabled, the delegate sees no lifecycle events at all.
        if (guard != null && guard.isEnabled()) {
            return;
        }

        delegate.onAppBackgrounded();

        // Checked again because the state may have changed during the delegate call; only that
        // change triggers the notification.
        if (guard != null && guard.isEnabled()) {
            StateGuard.notifyEnabled();
        }
    }

    @Override
    public void onAppStarted(Activity activity) {
        if (guard != null && guard.isEnabled()) {
            return;
        }
        
        delegate.onAppStarted(activity);

        if (guard != null && guard.isEnabled()) {
            StateGuard.notifyEnabled();
        }
    }

    @Override
    public void onAppResumed(Activity activity) {
        if (guard != null && guard.isEnabled()) {
            return;
        }
        
        delegate.onAppResumed(activity);

        if (guard != null && guard.isEnabled()) {
            StateGuard.notifyEnabled();
        }
    }



}
