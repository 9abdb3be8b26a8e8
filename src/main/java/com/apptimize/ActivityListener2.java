/*
 * Callback contract for code that runs against one Activity instance.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityListener2 {
    void onActivity(final Activity activity);
}
