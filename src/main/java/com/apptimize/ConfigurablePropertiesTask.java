package com.apptimize;

class ConfigurablePropertiesTask extends BaseTask {
    final DebugModeCheckTask this$0;

    ConfigurablePropertiesTask(DebugModeCheckTask this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        final boolean isDebugMode = SdkConfig.debugEnabled || ApptimizeCore.isDebugMode(this.this$0.configurableProperties);
        TaskExecutor.execute(new DebugModeResultRunnable(this, isDebugMode));
    }
}
