/*
 * Accepts activity listeners to be registered.
 */
package com.apptimize;

public interface ListenerRegistry {
    void addListener(ActivityListener listener);
}
