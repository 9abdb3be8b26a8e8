package com.apptimize;

/**
 * Lets each observer prepare the configuration in the background, one after another, then runs the follow-up.
 */
class SyncTask extends BaseTask {
    final FrozenList<SyncObserver> observers;
    final BaseTask postProcess;
    final ConfigItem item;

    SyncTask(FrozenList<SyncObserver> observers, BaseTask postProcess, ConfigItem item) {
        this.observers = observers;
        this.postProcess = postProcess;
        this.item = item;
    }

    @Override
    public void run() {
        if (observers.isEmpty()) {
            postProcess.run();
            return;
        }
        // The first observer gets a task holding the rest, so observers run one at a time, each
        // after the previous one calls back. An empty list runs the follow-up at once.
        observers.get(0).loadAsync(item, new SyncTask(FrozenList.copyOf(observers.subList(1, observers.size())), postProcess, item));
    }
}
