package com.apptimize;

import android.app.Activity;

/**
 * Shows the visual changes of the running tests on the activity in front, and renews them when the
 * experiments have been processed.
 */
class VisualChanges implements ActivityListener, Apptimize.OnExperimentsProcessedListener {
    private final TreeBuilder treeBuilder;
    private final ExperimentManager experimentManager;

    VisualChanges(TreeBuilder treeBuilder, ExperimentManager experimentManager) {
        this.treeBuilder = treeBuilder;
        this.experimentManager = experimentManager;
    }

    @Override
    public void onAppStarted(Activity activity) {
        // On start and on resume alike, the changes are shown on the activity now in front.
        treeBuilder.show(activity);
    }

    @Override
    public void onAppResumed(Activity activity) {
        treeBuilder.show(activity);
    }

    @Override
    public void onAppBackgrounded() {
    }

    @Override
    public void onExperimentsProcessed() {
        // Hands the current active tests to the tree builder each time the experiments are
        // processed.
        treeBuilder.setEntries(experimentManager.getActiveTests());
    }
}
