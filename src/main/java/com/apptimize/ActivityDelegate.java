package com.apptimize;

import android.app.Activity;

class ActivityDelegate extends NamedActivityListener {
    final Session outer;
    
    ActivityDelegate(Session session) {
        this.outer = session;
    }
    
    @Override
    public void onActivity(final Activity activity) {
        outer.handleActivity(activity);
    }    
}
