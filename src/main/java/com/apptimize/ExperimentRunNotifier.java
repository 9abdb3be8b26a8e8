/*
 * When run, gives the listener the test's name and variant name, read from the test at that
 * moment, together with the first-run flag captured at construction.
 */
package com.apptimize;

final class ExperimentRunNotifier extends BaseTask {
    final ExperimentManager manager;
    final Apptimize.OnExperimentRunListener listener;
    final TestRecord test;
    final boolean firstRun;

    ExperimentRunNotifier(ExperimentManager manager, Apptimize.OnExperimentRunListener listener, TestRecord test, boolean firstRun) {
        this.manager = manager;
        this.listener = listener;
        this.test = test;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(test.getName(), test.getVariantName(), firstRun);
    }
}
