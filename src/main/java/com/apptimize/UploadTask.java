/*
 * A task that, when run, asks the ApiClient to fetch the update at the stored URL for the stored
 * user, with an UploadCallback built around this task.
 */
package com.apptimize;

class UploadTask extends BaseTask {
    final ApiClient apiClient;
    final String userId;
    final String url;
    final int urlsHash;

    UploadTask(ApiClient apiClient, String userId, String url, int urlsHash) {
        this.apiClient = apiClient;
        this.userId = userId;
        this.url = url;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        apiClient.fetchUpdate(userId, url, new UploadCallback(this));
    }
}
