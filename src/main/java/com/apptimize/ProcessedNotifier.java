/*
 * Task that notifies each experiments-processed listener in list order, running a fresh
 * ExperimentsProcessedNotifier for each one directly on the current thread, so listeners are
 * called one after another.
 */
package com.apptimize;

import java.util.List;

final class ProcessedNotifier extends BaseTask {
    final ExperimentManager manager;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    ProcessedNotifier(ExperimentManager manager, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.manager = manager;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            new ExperimentsProcessedNotifier(listener).run();
        }
    }
}
