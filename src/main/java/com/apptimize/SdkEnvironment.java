/*
 * Holds the device id, app version and upload switch, each fixed at construction, plus a
 * ThreadChecker owned by this environment instance.
 */
package com.apptimize;

// Facts about the device and app, and the threads the library runs its work on.
public class SdkEnvironment {
    private final String deviceId;
    private final String appVersion;
    private final boolean uploadEnabled;
    private final ThreadChecker threadChecker = new ThreadChecker();

    public SdkEnvironment(String deviceId, String appVersion, boolean uploadEnabled) {
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.uploadEnabled = uploadEnabled;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    /**
     * Queues the task on ThreadPools.serial for every ThreadType value.
     */
    public void runOn(ThreadType thread, BaseTask task) {
        ThreadPools.serial.execute(task);
    }

    public void checkThread() {
        // Delegates to this environment's own checker instance.
        threadChecker.check();
    }
}
