/*
 * Loops while running: it posts a task that counts down a latch to the main looper and waits up to
 * interval milliseconds for it. On a timeout while still running, it captures a ThreadReport and
 * passes it with the interval to ThreadWatchdog's listener, then sleeps one interval before the
 * next ping. shutdown clears the volatile flag, so the loop ends after its current wait or sleep;
 * an interrupt ends it at once.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Pings the main thread every interval and reports the threads' stacks when a ping is not answered in time.
 */
final class WatchdogThread extends Thread {
    final ThreadWatchdog watchdog;
    private final int interval;
    private volatile boolean running = true;

    WatchdogThread(ThreadWatchdog watchdog, int interval) {
        this.watchdog = watchdog;
        this.interval = interval;
    }

    void shutdown() {
        running = false;
    }

    @Override
    public void run() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        while (running) {
            final CountDownLatch answered = new CountDownLatch(1);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    answered.countDown();
                }
            });
            try {
                if (!answered.await(interval, TimeUnit.MILLISECONDS) && running) {
                    ThreadReport report = ThreadWatchdog.captureThreads(Collections.<Long>emptySet());
                    ThreadWatchdog.listener.onMainThreadBlocked(interval, report);
                    // Waits for that same ping to run, so one long stall yields one report and not
                    // one per interval.
                    answered.await();
                }
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
