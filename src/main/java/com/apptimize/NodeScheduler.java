package com.apptimize;

import android.os.Handler;

/**
 * Pauses trackers through a handler, one task each.
 */
class NodeScheduler {
    private final Handler handler;

    NodeScheduler(Handler handler) {
        this.handler = handler;
    }

    void pause(EventSink node) {
        handler.post(new NodeEvaluateTask(this, node));
    }
}
