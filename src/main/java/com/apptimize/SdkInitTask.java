/*
 * Bundles everything SDK start-up needs: app key, Android context, configurable properties,
 * options, API client, guid, SDK parameter manager and a developer-mode gate check. On run it
 * hands the bundle to an SdkInitRunnable via TaskExecutor.execute. All fields are final and set
 * only in the constructor, so the runnable sees the values as passed.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class SdkInitTask extends BaseTask {
    final String appKey;
    final Context context;
    final Properties configurableProperties;
    final ApptimizeOptions options;
    final ApiClient apiClient;
    final String guid;
    final SdkParametersManager sdkParametersManager;
    final GateCheck developerModeChecker;

    SdkInitTask(final String appKey, final Context context, final Properties configurableProperties, final ApptimizeOptions options, final ApiClient apiClient, final String guid, final SdkParametersManager sdkParametersManager, final GateCheck developerModeChecker) {
        this.appKey = appKey;
        this.context = context;
        this.configurableProperties = configurableProperties;
        this.options = options;
        this.apiClient = apiClient;
        this.guid = guid;
        this.sdkParametersManager = sdkParametersManager;
        this.developerModeChecker = developerModeChecker;
    }

    @Override
    public void run() {
        TaskExecutor.execute(new SdkInitRunnable(this));
    }
}
