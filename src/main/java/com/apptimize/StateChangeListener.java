package com.apptimize;

final class StateChangeListener implements StateListener {
    final ExperimentManager this$0;

    StateChangeListener(ExperimentManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void onSnapshotChanged(ExperimentSnapshot previous, ExperimentSnapshot current, SnapshotSource source) {
        this$0.mergeStates(previous, current);
    }

    @Override
    public void onStateChanged() {
        this$0.scheduleRefresh();
    }

    @Override
    public void onExperimentsPublished(ExperimentSnapshot2 experiments) {
        this$0.finishRefresh(false, experiments);
    }
}
