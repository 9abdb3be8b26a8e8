/*
 * Shares a paused flag and a list of held builders, both guarded by this object's lock. onCancel
 * pauses. While paused, onRequestPrepared holds each builder; otherwise it writes the builder to
 * the flusher. onFinish unpauses and writes the held builders. onStart writes them and then
 * flushes.
 */
package com.apptimize;

import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The queue's upload listener: turns each prepared builder into a record for the flusher and
 * removes uploaded events from the store.
 */
class UploadController implements UploadListener {

    final EventQueue queue;
    private final List<AbstractBuilder<?, ?>> held = new ArrayList<AbstractBuilder<?, ?>>();
    private boolean paused;

    UploadController(EventQueue queue) {
        this.queue = queue;
    }

    private void write(AbstractBuilder<?, ?> builder, UploadTrigger trigger) {
        queue.flusher.enqueue(builder.build());
        // Only IMMEDIATE flushes right away. A DEFERRED record waits in the flusher for a later
        // flush.
        if (trigger == UploadTrigger.IMMEDIATE) {
            queue.flusher.flush();
        }
    }

    // Shutdown: stores everything, the held records included.
    @Override
    public synchronized void onStart() {
        for (AbstractBuilder<?, ?> builder : held) {
            queue.applyTimestamp(builder);
            write(builder, UploadTrigger.DEFERRED);
        }
        held.clear();
        // Flushes even when nothing was held, so deferred records written earlier are stored as
        // well.
        queue.flusher.flush();
    }

    @Override
    public synchronized void onRequestPrepared(AbstractBuilder<?, ?> builder, UploadTrigger trigger) {
        if (paused) {
            held.add(builder);
        } else {
            write(builder, trigger);
        }
    }

    // The user changed: store what the previous user's session buffered.
    @Override
    public void onError(String metricsUrl) {
        queue.flusher.flush();
    }

    @Override
    public void onResponse(List<JSONObject> responses, HttpURLConnection connection) {
        // Allows disk writes on this thread for the deletion, and the finally block restores the
        // previous policy.
        StrictMode.ThreadPolicy prev = StrictMode.allowThreadDiskWrites();
        try {
            // Holding the flusher's lock keeps the deletion from overlapping other code that locks
            // the flusher.
            synchronized (queue.flusher) {
                EventReporter reporter = queue.storage.get().getEventReporter();
                try {
                    reporter.deleteEvents(responses);
                    reporter.commit();
                } finally {
                    // The reporter is closed even if deleteEvents or commit throws. If
                    // deleteEvents throws, commit is skipped.
                    reporter.close();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(prev);
        }
    }

    @Override
    public boolean isCancelled() {
        // Reports cancelled whenever the environment has uploads disabled.
        return !queue.context.getEnvironment().isUploadEnabled();
    }

    // Uploads paused: records are held until onFinish.
    @Override
    public synchronized void onCancel() {
        paused = true;
    }

    @Override
    public synchronized void onFinish() {
        paused = false;
        // Held builders are written in arrival order. Each is written as DEFERRED, so none of them
        // forces a flush, even if it was prepared as IMMEDIATE.
        for (AbstractBuilder<?, ?> builder : held) {
            queue.stamp(builder);
            write(builder, UploadTrigger.DEFERRED);
        }
        held.clear();
    }
}
