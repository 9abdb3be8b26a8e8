package com.apptimize;

class NodeRunTask extends BaseTask {

	final EventSink node;
    final NodeDispatcher outer;

	NodeRunTask(final NodeDispatcher outer, final EventSink node) {
        this.outer = outer;
        this.node = node;
	}

	@Override
	public void run() {
		this.node.onPause();
	}
}
