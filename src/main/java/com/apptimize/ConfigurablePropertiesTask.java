/*
 * Works out debug mode and passes the result to a DebugModeResultRunnable via
 * TaskExecutor.execute. The global SDK debug flag forces it on; otherwise the linked
 * DebugModeCheckTask's properties decide.
 */
package com.apptimize;

class ConfigurablePropertiesTask extends BaseTask {
    final DebugModeCheckTask task;

    ConfigurablePropertiesTask(DebugModeCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        final boolean isDebugMode = SdkConfig.debugEnabled || ApptimizeCore.isDebugMode(this.task.configurableProperties);
        TaskExecutor.execute(new DebugModeResultRunnable(this, isDebugMode));
    }
}
