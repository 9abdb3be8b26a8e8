/*
 * Buffers EventRecords in memory and writes them in batches to the EventReporter obtained from the
 * ComponentHolder. start builds the flusher and schedules a FlushTask with the context and this
 * flusher, first after 2000 ms and then 2000 ms after each run ends. Every method except stop
 * first runs the context's thread check. enqueue, pendingCount, flush and stop synchronize on the
 * flusher.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PeriodicFlusher {
    private final List<EventRecord> pendingEvents = new LinkedList<>();
    private EvalContext context;
    private final ComponentHolder storage;
    private ScheduledFuture<?> scheduledTask;

    private PeriodicFlusher(ComponentHolder storage, EvalContext context) {
        this.storage = storage;
        this.context = context;
    }

    public static PeriodicFlusher start(ComponentHolder storage, EvalContext context, ScheduledExecutorService executor) {
        PeriodicFlusher flusher = new PeriodicFlusher(storage, context);
        long period = 2000;
        // Fixed delay means each wait starts after the previous run finishes, so runs never
        // overlap.
        flusher.scheduledTask = executor.scheduleWithFixedDelay(new FlushTask(context,flusher), period, period, TimeUnit.MILLISECONDS);
        return flusher;
    }

    public synchronized void stop() {
        // cancel(false) lets a run already in progress finish.
        scheduledTask.cancel(false);
    }

    /**
     * Enqueue an EventRecord to be written in a future call to flush or drainTo.
     */
    public synchronized void enqueue(EventRecord record) {
        context.getThreadChecker().check();
        pendingEvents.add(record);
    }

    public synchronized int pendingCount() {
        context.getThreadChecker().check();
        return pendingEvents.size();
    }

    /**
     * Writes the pending EventRecords to storage and clears them.
     */
    public synchronized void flush() {
        context.getThreadChecker().check();
        if (pendingEvents.isEmpty())
            return;

        // StrictMode permits disk writes only inside this block; the saved policy comes back in
        // finally, even if writing throws.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            EventReporter loader = storage.get().getEventReporter();
            try {
                // If addEvents or commit throws, the reporter is still closed and the records stay
                // pending, because the clear below runs only on success.
                loader.addEvents(pendingEvents);
                loader.commit();
            } finally {
                loader.close();
            }
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }

        pendingEvents.clear();
    }

    /**
     * Hands the pending EventRecords to the given reporter without clearing them.
     */
    public void drainTo(EventReporter loader) {
        // Unlike flush, this neither commits nor closes the reporter nor clears the list; the
        // records stay pending until clear or a later flush.
        context.getThreadChecker().check();
        if (pendingEvents.isEmpty())
            return;
        loader.addEvents(pendingEvents);
    }

    public void clear() {
        context.getThreadChecker().check();
        pendingEvents.clear();
    }
}
