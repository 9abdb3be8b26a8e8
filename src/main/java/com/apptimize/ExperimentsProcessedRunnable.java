/*
 * When run, calls onExperimentsProcessed on the notifier's listener, which is read at run time.
 */
package com.apptimize;

final class ExperimentsProcessedRunnable extends BaseTask {
    final ExperimentsProcessedNotifier notifier;

    ExperimentsProcessedRunnable(ExperimentsProcessedNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void run() {
        notifier.listener.onExperimentsProcessed();
    }
}
