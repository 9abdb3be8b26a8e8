/*
 * Callbacks for the app starting or resuming with an Activity, and for it going to the background.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityListener {
    void onAppStarted(Activity activity);

    void onAppResumed(Activity activity);

    void onAppBackgrounded();
}
