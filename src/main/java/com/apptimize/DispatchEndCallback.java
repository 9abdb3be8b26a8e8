/*
 * A callback with one method, called when a dispatch has ended.
 */
package com.apptimize;

public interface DispatchEndCallback {
    void onDispatchEnd();
}
