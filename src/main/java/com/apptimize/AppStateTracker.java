/*
 * Tells whether the app is in the background and accepts listeners for foreground and background
 * changes.
 */
package com.apptimize;

public interface AppStateTracker {
    void addListener(AppStateListener listener);

    boolean isInBackground();
}
