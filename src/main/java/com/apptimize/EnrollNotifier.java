/*
 * When run, hands the stored test info to the listener's onEnrolledInTest; the manager is held but
 * not used by run.
 */
package com.apptimize;

final class EnrollNotifier extends BaseTask {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;

    EnrollNotifier(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
    }

    @Override
    public void run() {
        listener.onEnrolledInTest(testInfo);
    }
}
