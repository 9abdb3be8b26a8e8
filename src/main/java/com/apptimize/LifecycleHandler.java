/*
 * A pause and resume listener that also supplies a timeout and is told when to stop.
 */
package com.apptimize;

interface LifecycleHandler extends PauseResumeListener {
    long getTimeout();

    void onStop();
}
