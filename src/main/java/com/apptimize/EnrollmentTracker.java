package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// the tests the user was enrolled in, with the time and ordinal of each enrollment
class EnrollmentTracker {
    private final Map<Long, Long> enrollmentTimes = new HashMap<Long, Long>();
    private final Map<Long, Integer> ordinals = new HashMap<Long, Integer>();

    // forgets enrollments in tests that the snapshot no longer holds
    synchronized void update(ExperimentSnapshot snapshot) {
        // A null snapshot keeps every enrollment.
        if (snapshot == null) {
            return;
        }
        // Both maps are trimmed to the same ids, so their keys stay in step.
        enrollmentTimes.keySet().retainAll(snapshot.getEnrolledIds());
        ordinals.keySet().retainAll(snapshot.getEnrolledIds());
    }

    // true when this is a new enrollment (first one, or a different ordinal)
    synchronized boolean enroll(long testId, int ordinal) {
        Integer previous = ordinals.get(testId);
        // The same ordinal again changes nothing, not even the time; a different ordinal resets
        // the time.
        if (previous != null && previous.intValue() == ordinal) {
            return false;
        }
        ordinals.put(testId, ordinal);
        enrollmentTimes.put(testId, System.currentTimeMillis());
        return true;
    }

    /**
     * A copy, so callers can't change the tracker's map.
     */
    synchronized Map<Long, Long> getEnrollmentTimes() {
        return new HashMap<Long, Long>(enrollmentTimes);
    }

    synchronized boolean getEnrollmentState(long testId) {
        return ordinals.containsKey(testId);
    }
}
