/*
 * Holds the library's start time read from the clock, plus a current start time, end time and
 * session number. Both times begin at the construction instant, and the number begins at zero.
 */
package com.apptimize;

// The app session: when the library started, and the current foreground interval.
public class SessionInfo {
    private final Clock clock;
    /**
     * Final, so its getter needs no lock, unlike the other fields.
     */
    private final long sessionStart;
    private long startTime;
    private long endTime;
    private int sessionNumber = 0;

    public SessionInfo(Clock clock) {
        this.clock = clock;
        this.sessionStart = clock.now();
        this.startTime = sessionStart;
        this.endTime = sessionStart;
    }

    public long getSessionStart() {
        return sessionStart;
    }

    public synchronized long getStartTime() {
        return startTime;
    }

    public synchronized long getEndTime() {
        return endTime;
    }

    public synchronized int getSessionNumber() {
        return sessionNumber;
    }
}
