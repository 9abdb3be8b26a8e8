/*
 * Wraps one callback in a delayed job on a shared ScheduledExecutorService and lets callers move
 * its next run. schedule keeps whichever run is due sooner, and scheduleEarlier keeps whichever is
 * due later. Both work under lock together with cancel, so cancelled, future and pending are read
 * and written only inside that lock in these methods. Once cancel has run, neither scheduling
 * method does anything.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DelayedTask {

    private final ScheduledExecutorService executor;
    /**
     * Set only by cancel and never cleared here, so cancellation is permanent for this instance.
     */
    private boolean cancelled;
    private ScheduledFuture<?> future;
    final BaseTask callback;
    final Object lock = new Object();
    /**
     * Cleared by every scheduleTask call; while it is true, the scheduling methods post a fresh
     * run even when they would otherwise keep the current one.
     */
    boolean pending;

    DelayedTask( ScheduledExecutorService executor,
                        BaseTask callback) {
        this.executor = executor;
        this.callback = callback;
    }

    public void runNow() {
        schedule(0);
    }

    public void schedule(long interval) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }

            if (future != null) {
                // A run that has already fired can report zero or a negative delay, so any
                // nonnegative interval then counts as not sooner.
                long remainingInterval = future.getDelay(TimeUnit.MILLISECONDS);
                // Example: with 500 ms left, schedule(200) cancels and reposts at 200 ms, while
                // schedule(800) keeps the 500 ms run unless pending is set.
                if (remainingInterval > interval) {
                    future.cancel(false);
                } else if(!pending){
                    return;
                }
            }
            scheduleTask(interval);
        }
    }
    
    public void scheduleEarlier(long interval) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }

            if (future != null) {
                long remainingInterval = future.getDelay(TimeUnit.MILLISECONDS);
                // Example: with 200 ms left, scheduleEarlier(500) cancels that run and, unless the
                // flag is set, reposts it at 500 ms.
                if (remainingInterval < interval) {
                    future.cancel(false);
                    if (!Flags.DISABLE_RESTARTING_LOGIC) {
                        scheduleTask(interval);
                        return;
                    }
                }
                if(!pending){
                    return;
                }
            }
            scheduleTask(interval);
        }
    }

    public void cancel() {
        synchronized (lock) {
            cancelled = true;
            if (future != null) {
                // Passing false lets a run that is already executing finish; only a run that has
                // not started is stopped.
                future.cancel(false);
                future = null;
            }
        }
    }

    private void scheduleTask(long interval) {
        pending=false;
        // Replaces the stored future without cancelling the previous one, so callers must cancel
        // it first or accept that it may still fire.
        future = executor.schedule(new DelayedTaskRunnable(this),
               interval, TimeUnit.MILLISECONDS);
    }


}
