/*
 * Passes foreground and background events on to the delegate, but drops them while the guard
 * exists and is enabled. If the guard turns enabled during or just after the delegate's call,
 * StateGuard.notifyEnabled is called once the delegate returns. A null guard means every event is
 * passed on.
 */
package com.apptimize;

import android.app.Activity;

class TimedListener implements AppStateListener {

    private final LocalStateCache guard;
    private final AppStateListener delegate;

    TimedListener(LocalStateCache guard, AppStateListener delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onForeground(Activity activity) {
        if (guard != null && guard.isEnabled()) {
            return;
        }

        delegate.onForeground(activity);

        // This second check can only be true if the guard became enabled after the first check,
        // because an enabled guard already returned above.
        if (guard != null && guard.isEnabled()) {
            StateGuard.notifyEnabled();
        }
    }

    @Override
    public void onBackground() {
        if (guard != null && guard.isEnabled()) {
            return;
        }

        delegate.onBackground();

        if (guard != null && guard.isEnabled()) {
            StateGuard.notifyEnabled();
        }
    }
}
