package com.apptimize;

class NodeEvaluateTask extends BaseTask {
    final EventSink node;
    final NodeScheduler outer;

    NodeEvaluateTask(final NodeScheduler outer, final EventSink node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.onPause();
    }
}
