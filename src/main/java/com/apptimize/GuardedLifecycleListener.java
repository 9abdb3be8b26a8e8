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
    public void onPause() {
        if (guard != null && guard.isEnabled()) {
            return;
        }

        delegate.onPause();

        if (guard != null && guard.isEnabled()) {
            StateGuard.notifyEnabled();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (guard != null && guard.isEnabled()) {
            return;
        }
        
        delegate.onActivityStarted(activity);

        if (guard != null && guard.isEnabled()) {
            StateGuard.notifyEnabled();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (guard != null && guard.isEnabled()) {
            return;
        }
        
        delegate.onActivityStopped(activity);

        if (guard != null && guard.isEnabled()) {
            StateGuard.notifyEnabled();
        }
    }



}
