package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Pauses trackers on an executor, one task each.
 */
class NodeDispatcher {
    private final Executor executor;

    NodeDispatcher(Executor executor) {
        this.executor = executor;
    }

    void pause(EventSink node) {
        executor.execute(new NodeRunTask(this, node));
    }
}
