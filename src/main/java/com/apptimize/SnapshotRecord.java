package com.apptimize;

import java.util.Date;

/**
 * A crash record read from the app's storage: when it was written and what it says.
 */
class SnapshotRecord {
    /**
     * The date is the file's modification time, not a value read from the details.
     */
    private final Date date;
    private final String details;

    SnapshotRecord(Date date, String details) {
        this.date = date;
        this.details = details;
    }

    Date getDate() {
        return date;
    }

    String getDetails() {
        return details;
    }
}
