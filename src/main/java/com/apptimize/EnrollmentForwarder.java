/*
 * Implements UnenrollmentListener by passing each enrollment and unenrollment callback, with its
 * reason, straight to the ExperimentManager given at construction.
 */
package com.apptimize;

class EnrollmentForwarder implements UnenrollmentListener
{
    final ExperimentManager manager;

    EnrollmentForwarder(final ExperimentManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void onEnrolled(TestRecord match) {
        manager.notifyEnrolled(match);
    }

    @Override
    public void onUnenrolled(TestRecord match, 
                             Apptimize.UnenrollmentReason unenrollmentReason) {
        manager.notifyUnenrolled(match, unenrollmentReason);
    }
}
