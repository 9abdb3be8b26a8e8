package com.apptimize;

/**
 * Lets each observer prepare the stored configuration on this thread, one after another, then runs the follow-up.
 */
class FallbackTask extends BaseTask {
    final FrozenList<SyncObserver> observers;
    final BaseTask postProcess;
    final ConfigItem item;

    FallbackTask(FrozenList<SyncObserver> observers, BaseTask postProcess, ConfigItem item) {
        this.observers = observers;
        this.postProcess = postProcess;
        this.item = item;
    }

    @Override
    public void run() {
        // With no observers left, the follow-up runs directly on this thread.
        if (observers.isEmpty()) {
            postProcess.run();
            return;
        }
        // Each observer gets a task over the rest. postProcess runs only if every observer runs
        // the task it was given.
        observers.get(0).loadInto(item, new FallbackTask(FrozenList.copyOf(observers.subList(1, observers.size())), postProcess, item));
    }
}
