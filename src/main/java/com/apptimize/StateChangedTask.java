package com.apptimize;

class StateChangedTask extends BaseTask {
    final ConfigSyncManager outer;

    StateChangedTask(ConfigSyncManager outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        for (StateListener listener : outer.listeners) {
            listener.onStateChanged();
        }
    }
}
