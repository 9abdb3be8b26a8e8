package com.apptimize;

/**
 * Told when the experiment snapshot or the stored configuration state changes.
 */
public interface StateListener {
    void onSnapshotChanged(ExperimentSnapshot previous, ExperimentSnapshot current, SnapshotSource source);

    /**
     * Takes no arguments: only the fact of a change is passed on.
     */
    void onStateChanged();

    void onExperimentsPublished(ExperimentSnapshot2 experiments);
}
