/*
 * Reads time in milliseconds from a TimerFactory.
 */
package com.apptimize;

import java.util.Date;

public class Clock {
    private final TimerFactory timer;

    public Clock(TimerFactory timer) {
        this.timer = timer;
    }

    public long now() {
        return timer.getMillis();
    }

    public long elapsedSince(long start) {
        return now() - start;
    }

    public String label() {
        return new Date(now()).toString();
    }

    // Turns a TimeBase reading into wall-clock milliseconds.
    public long stamp(long timeBaseNanos) {
        // Subtracts the elapsed nanoseconds, truncated to whole milliseconds, from now. For
        // example, at 5000 ms and 9,000,000 ns, a reading of 2,000,000 ns gives 5000 - 7 = 4993.
        return timer.getMillis() - (timer.getNanos() - timeBaseNanos) / 1000000L;
    }
}
