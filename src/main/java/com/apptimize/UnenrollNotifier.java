/*
 * A task that carries one unenrollment notice. Running it passes the stored test info and reason
 * to the listener's onUnenrolledInTest, on whatever thread runs the task.
 */
package com.apptimize;

final class UnenrollNotifier extends BaseTask {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;

    UnenrollNotifier(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo,
                     Apptimize.UnenrollmentReason reason) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onUnenrolledInTest(testInfo, reason);
    }
}
