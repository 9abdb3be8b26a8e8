package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask extends BaseTask {
	final JSONObject message;
    final MessageHandler outer;

	MessageDispatchTask(final MessageHandler outer, final JSONObject message) {
        this.outer = outer;
        this.message = message;
	}

	@Override
	public void run() {
		TreeBuilder.dispatchMessage(this.outer.treeBuilder, this.message);
	}
}
