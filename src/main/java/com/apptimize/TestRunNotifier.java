/*
 * A task that calls the listener's onTestRun with the test info and first-run flag fixed at
 * construction; the manager is kept but not used in run.
 */
package com.apptimize;

final class TestRunNotifier extends BaseTask {
    final ExperimentManager manager;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunNotifier(ExperimentManager manager, Apptimize.OnTestRunListener listener, ApptimizeTestInfo testInfo, boolean firstRun) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onTestRun(testInfo, firstRun);
    }
}
