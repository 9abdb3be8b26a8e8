/*
 * Callbacks for the app coming to the foreground with an Activity, or going to the background.
 */
package com.apptimize;

import android.app.Activity;

public interface AppStateListener {
    void onForeground(Activity activity);

    void onBackground();
}
