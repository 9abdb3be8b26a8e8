/*
 * Task whose run calls onPause on the EventSink given at construction.
 */
package com.apptimize;

class NodeRunTask extends BaseTask {

	final EventSink node;
    final NodeDispatcher dispatcher;

	NodeRunTask(final NodeDispatcher dispatcher, final EventSink node) {
        this.dispatcher = dispatcher;
        this.node = node;
	}

	@Override
	public void run() {
		this.node.onPause();
	}
}
