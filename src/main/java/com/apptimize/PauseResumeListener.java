/*
 * Callback interface with no-argument onResume and onPause notifications.
 */
package com.apptimize;

public interface PauseResumeListener
{
    void onResume();
    
    void onPause();
}
