package com.apptimize;

/**
 * Writes the flusher's pending records to the store; scheduled by PeriodicFlusher.start.
 */
class FlushTask implements Runnable {
    final EvalContext context;
    final PeriodicFlusher flusher;

    FlushTask(EvalContext context, PeriodicFlusher flusher) {
        this.context = context;
        this.flusher = flusher;
    }

    /**
     * Each run flushes once; repeating is left to whoever schedules it.
     */
    @Override
    public void run() {
        flusher.flush();
    }
}
