package com.apptimize;

import java.util.concurrent.CountDownLatch;

public class Apptimize {
    public static final String TAG = Apptimize.class.getSimpleName();

    static boolean singlePass = false;
    static boolean controlFlag = false;

    static volatile EvalContext environment = null;
    static final CountDownLatch metadataLatch = new CountDownLatch(1);
    static volatile LocalStateCache callChecker = null;
    static volatile ApptimizeCore metricsTracker = null;

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum UnenrollmentReason {
        EXPERIMENT_STOPPED,
        EXPERIMENT_WINNER_SELECTED,
        VARIANT_CHANGED,
        CUSTOMER_USER_ID_CHANGED,
        OTHER
    }

    // Runs the setup again, with the settings of the last one.
    static void reinitialize() {
        new SetupTask(true).run();
    }

    static void reportIncompatible(String reason) {
        Logger3.error(TAG, reason);
    }
}
