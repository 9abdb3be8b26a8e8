package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A task run once at a given wall time of the clock (at once when no time is given).
 */
final class ScheduledRun {
    final ScheduledFuture<?> future;

    ScheduledRun(ScheduledExecutorService executor, BaseTask task, Long time, TimeReader clock) {
        // Past times clamp to 0: time 900 at clock 1000 runs at once, time 1500 waits 500 ms.
        long delay = time == null ? 0 : Math.max(0, time - clock.currentTimeMillis());
        future = executor.schedule(task, delay, TimeUnit.MILLISECONDS);
    }
}
