/*
 * Told of a test record on enrollment, and of a record with a reason on unenrollment.
 */
package com.apptimize;

interface UnenrollmentListener {
    void onEnrolled(TestRecord record);

    void onUnenrolled(TestRecord record, Apptimize.UnenrollmentReason reason);
}
