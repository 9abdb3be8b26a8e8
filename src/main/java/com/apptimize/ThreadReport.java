package com.apptimize;

/**
 * The stack traces captured by the watchdog: the reported threads and the ignored ones.
 */
final class ThreadReport {
    /**
     * Each count goes with the profile beside it; nothing here checks that the two agree.
     */
    final String profile;
    final int threadCount;
    final String ignoredProfile;
    final int ignoredThreadCount;

    ThreadReport(String profile, int threadCount, String ignoredProfile, int ignoredThreadCount) {
        this.profile = profile;
        this.threadCount = threadCount;
        this.ignoredProfile = ignoredProfile;
        this.ignoredThreadCount = ignoredThreadCount;
    }
}
