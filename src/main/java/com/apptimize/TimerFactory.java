/*
 * Hands out clock readings from a replaceable TimeReader and builds timers and delayed tasks,
 * which run on the shared ThreadPools scheduler.
 */
package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ExecutorService;

// Clock readings and delayed tasks on the shared scheduler.
public class TimerFactory
{
    private TimeReader timeReader;

    public TimerFactory() {
        timeReader = new TimeReader();
    }

    /**
     * Synchronized together with getMillis and getNanos, so later reads use the new source.
     */
    public synchronized void setTimeReader(TimeReader source) {
        timeReader = source;
    }

    public Timer newTimer() {
        return new Timer();
    }

    public synchronized long getMillis() {
        return timeReader.currentTimeMillis();
    }

    public synchronized long getNanos() {
        return timeReader.nanoTime();
    }

    public ScheduledRun scheduleAt(final BaseTask task, final Long currentTime) {
        // The current time source is passed along with the task and start time.
        return new ScheduledRun(ThreadPools.scheduler, task, currentTime, timeReader);
    }

    public DelayedTask createTask(final BaseTask task) {
        return new DelayedTask(ThreadPools.scheduler, task);
    }

    public void submit(final ExecutorService executor, final BaseTask task) {
        executor.submit(task);
    }
}
