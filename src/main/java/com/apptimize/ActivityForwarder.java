package com.apptimize;

import android.app.Activity;

class ActivityForwarder extends NamedActivityListener {
    final SessionHandler outer;
    
    ActivityForwarder(SessionHandler d) {
        this.outer = d;
    }
    
    @Override
    public void onActivity(final Activity activity) {
        outer.outer.handleActivity(activity);
    }
}
