/*
 * Interface for tracking and untracking objects, optionally tied to a View or an Activity, and for
 * clearing them.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public interface ViewTracker2
{
    void track(Object obj);
    void untrack(Object obj);
    void clear(Object obj);
    
    void trackView(Object obj, View view);

    void trackActivity(Object obj, Activity activity);
}
