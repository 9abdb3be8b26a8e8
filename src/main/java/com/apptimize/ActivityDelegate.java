/*
 * Passes each activity callback straight to Session.handleActivity on the session given at
 * construction.
 */
package com.apptimize;

import android.app.Activity;

class ActivityDelegate extends NamedActivityListener {
    final Session session;
    
    ActivityDelegate(Session session) {
        this.session = session;
    }
    
    @Override
    public void onActivity(final Activity activity) {
        session.handleActivity(activity);
    }    
}
