package com.apptimize;

import android.app.Activity;

/**
 * Sends the view tree to the dashboard each time the app comes to the foreground.
 */
class SessionHandler implements ActivityListener {
    final Session session;

    SessionHandler(Session session) {
        this.session = session;
    }

    @Override
    public void onAppStarted(Activity activity) {
        // Start and resume both send the tree again, so the dashboard follows the screen after
        // each return to the foreground.
        session.runner.runGuarded(new ActivityForwarder(this));
    }

    @Override
    public void onAppResumed(Activity activity) {
        session.runner.runGuarded(new ActivityForwarder(this));
    }

    @Override
    public void onAppBackgrounded() {
        // nothing is shown in the background: nothing to send
    }
}
