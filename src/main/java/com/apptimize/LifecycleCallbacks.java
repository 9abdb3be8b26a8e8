/*
 * Forwards app lifecycle events to the ExperimentManager, and each handler does nothing once the
 * manager's shutdown flag is set. Starting or resuming restarts event uploads and raises the
 * pending count by one; resuming also refreshes experiments. Backgrounding pauses uploads,
 * triggers an immediate upload and lowers the count by one.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class LifecycleCallbacks implements ActivityListener
{
    final ExperimentManager manager;

    LifecycleCallbacks(final ExperimentManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void onAppBackgrounded() {
        if (manager.shutdown) {
            return;
        }

        manager.eventRecorder.pauseUploads();

        manager.eventUploader.uploadNow();

        manager.adjustPending(-1);
    }

    @Override
    public void onAppResumed(Activity activity) {
        if (manager.shutdown) {
            return;
        }

        manager.eventRecorder.startUpload();

        // Refresh unless offline, or when the activity explicitly enables it
        if (! manager.offline ||
            DeviceUtils.isExplicitlyEnabled(activity)) {
            manager.refreshExperiments(Collections.EMPTY_MAP, 
                    Collections.EMPTY_MAP);
        }

        manager.adjustPending(1);

    }

    @Override
    public void onAppStarted(Activity activity) {
        if (manager.shutdown) {
            return;
        }

        manager.eventRecorder.startUpload();
        manager.adjustPending(1);
    }
}
