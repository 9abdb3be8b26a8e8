package com.apptimize;

final class ExperimentsProcessedSecondRunnable extends BaseTask {
    final ExperimentsProcessedSecondNotifier notifier;

    ExperimentsProcessedSecondRunnable(ExperimentsProcessedSecondNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void run() {
        notifier.listener.onExperimentsProcessed();
    }
}
