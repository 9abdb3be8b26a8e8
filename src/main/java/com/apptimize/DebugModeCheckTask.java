package com.apptimize;

import java.util.Properties;

/**
 * Reads from the app's configurable properties, off the calling thread, whether the debug mode is on.
 */
final class DebugModeCheckTask extends BaseTask {
    final Properties configurableProperties;

    DebugModeCheckTask(Properties configurableProperties) {
        this.configurableProperties = configurableProperties;
    }

    @Override
    public void run() {
        // Hands itself over, so the follow-up task can read configurableProperties from it.
        TaskExecutor.submit(new ConfigurablePropertiesTask(this));
    }
}
