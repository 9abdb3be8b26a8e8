/*
 * Task that, when run, passes its message together with the handler's treeBuilder to
 * TreeBuilder.dispatchMessage.
 */
package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask extends BaseTask {
	final JSONObject message;
    final MessageHandler handler;

	MessageDispatchTask(final MessageHandler handler, final JSONObject message) {
        this.handler = handler;
        this.message = message;
	}

	@Override
	public void run() {
		TreeBuilder.dispatchMessage(this.handler.treeBuilder, this.message);
	}
}
