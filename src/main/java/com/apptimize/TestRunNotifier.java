package com.apptimize;

final class TestRunNotifier extends BaseTask {
    final ExperimentManager this$0;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunNotifier(ExperimentManager manager, Apptimize.OnTestRunListener listener, ApptimizeTestInfo testInfo, boolean firstRun) {
        this.this$0 = manager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onTestRun(testInfo, firstRun);
    }
}
