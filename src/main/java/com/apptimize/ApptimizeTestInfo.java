/*
 * Holds a read-only view of one test enrollment for the user. It is built inside the package and
 * read through public getters.
 */
package com.apptimize;

import java.util.Date;

public class ApptimizeTestInfo {
    private final String testName;
    private final Long groupId;
    private final ApptimizeTestType testType;
    private final String enrolledVariantName;
    private final Long testId;
    /**
     * Both dates are kept as passed, and their getters return the same Date objects, so a change
     * to a returned Date shows up here too.
     */
    private final Date testStartedDate;
    private final Date variantStartedDate;
    /**
     * Reported through userHasParticipated().
     */
    private final boolean participated;
    private final int priority;
    private final int ordinal;
    private final int cycle;
    /**
     * Both user ids are stored as given and returned unchanged by their getters.
     */
    private final String customerUserId;
    private final String anonymousUserId;

    /**
     * Package-private, so only library code creates these; every field is final and set once here.
     */
    ApptimizeTestInfo(String testName, Long groupId, ApptimizeTestType testType, String enrolledVariantName,
                      Long testId, Date testStartedDate, Date variantStartedDate, boolean participated,
                      int priority, int ordinal, int cycle, String customerUserId, String anonymousUserId) {
        this.testName = testName;
        this.groupId = groupId;
        this.testType = testType;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.variantStartedDate = variantStartedDate;
        this.participated = participated;
        this.priority = priority;
        this.ordinal = ordinal;
        this.cycle = cycle;
        this.customerUserId = customerUserId;
        this.anonymousUserId = anonymousUserId;
    }

    public String getTestName() {
        return testName;
    }

    public Long getTestId() {
        return testId;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public Date getTestStartedDate() {
        return testStartedDate;
    }

    public Date getVariantStartedDate() {
        return variantStartedDate;
    }

    public boolean userHasParticipated() {
        return participated;
    }

    public int getCycle() {
        return cycle;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getAnonymousUserId() {
        return anonymousUserId;
    }
}
