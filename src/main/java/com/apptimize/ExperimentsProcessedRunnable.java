package com.apptimize;

final class ExperimentsProcessedRunnable extends BaseTask {
    final ExperimentsProcessedNotifier this$0;

    ExperimentsProcessedRunnable(ExperimentsProcessedNotifier notifier) {
        this.this$0 = notifier;
    }

    @Override
    public void run() {
        this$0.listener.onExperimentsProcessed();
    }
}
