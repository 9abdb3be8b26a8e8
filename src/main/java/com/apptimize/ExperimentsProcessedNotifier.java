/*
 * Keeps a listener for processed experiments, and on run hands this task to an
 * ExperimentsProcessedRunnable through TaskExecutor.execute.
 */
package com.apptimize;

final class ExperimentsProcessedNotifier extends BaseTask {
    final Apptimize.OnExperimentsProcessedListener listener;

    ExperimentsProcessedNotifier(Apptimize.OnExperimentsProcessedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        TaskExecutor.execute(new ExperimentsProcessedRunnable(this));
    }
}
