package com.apptimize;

import java.util.concurrent.ExecutorService;

// runs the sync steps on the given executor, or on the calling thread for a stored configuration
class UpdateSource implements SyncObserver {
    private final ExecutorService executor;

    UpdateSource(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void loadAsync(ConfigItem item, BaseTask callback) {
        executor.submit(callback);
    }

    @Override
    public void loadInto(ConfigItem item, BaseTask callback) {
        // A stored configuration loads on the calling thread, so the callback finishes before
        // loadInto returns.
        callback.run();
    }
}
