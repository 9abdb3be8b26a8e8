/*
 * Passes each activity callback to the handler's session, which is read from handler.session on
 * every call rather than kept here.
 */
package com.apptimize;

import android.app.Activity;

class ActivityForwarder extends NamedActivityListener {
    final SessionHandler handler;
    
    ActivityForwarder(SessionHandler handler) {
        this.handler = handler;
    }
    
    @Override
    public void onActivity(final Activity activity) {
        handler.session.handleActivity(activity);
    }
}
