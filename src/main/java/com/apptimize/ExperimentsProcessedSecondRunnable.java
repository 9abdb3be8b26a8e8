package com.apptimize;

final class ExperimentsProcessedSecondRunnable extends BaseTask {
    final ExperimentsProcessedSecondNotifier this$0;

    ExperimentsProcessedSecondRunnable(ExperimentsProcessedSecondNotifier notifier) {
        this.this$0 = notifier;
    }

    @Override
    public void run() {
        this$0.listener.onExperimentsProcessed();
    }
}
