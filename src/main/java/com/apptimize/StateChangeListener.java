/*
 * Passes each sync event on to the ExperimentManager. A snapshot change is merged into its states,
 * and a state change schedules a refresh. Published experiments finish a refresh, with false as
 * the first argument.
 */
package com.apptimize;

final class StateChangeListener implements StateListener {
    final ExperimentManager manager;

    StateChangeListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSnapshotChanged(ExperimentSnapshot previous, ExperimentSnapshot current, SnapshotSource source) {
        manager.mergeStates(previous, current);
    }

    @Override
    public void onStateChanged() {
        manager.scheduleRefresh();
    }

    @Override
    public void onExperimentsPublished(ExperimentSnapshot2 experiments) {
        manager.finishRefresh(false, experiments);
    }
}
