package com.apptimize;

final class ExperimentsProcessedSecondNotifier extends BaseTask {
    final Apptimize.OnExperimentsProcessedListener listener;

    ExperimentsProcessedSecondNotifier(final Apptimize.OnExperimentsProcessedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        TaskExecutor.execute(new ExperimentsProcessedSecondRunnable(this));
    }
}
