package com.apptimize;

// lets the sync wait on the time source: its state is ready at once
final class TimeSourceAdapter implements SyncObserver {
    final TimeSource timeSource;

    TimeSourceAdapter(TimeSource timeSource) {
        this.timeSource = timeSource;
    }

    @Override
    public void loadAsync(ConfigItem item, BaseTask callback) {
        // Runs the callback on the calling thread, so the sync goes on before loadAsync returns.
        callback.run();
    }

    @Override
    public void loadInto(ConfigItem item, BaseTask callback) {
        callback.run();
    }
}
