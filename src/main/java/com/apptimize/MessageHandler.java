/*
 * Every message callback, whatever its kind, takes the same path: the message is wrapped in a
 * MessageDispatchTask with this handler and posted to the main thread. A flush instead sends a
 * built message whose entries list is empty.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Hands the dashboard's messages to the tree builder on the main thread; a flush clears the previewed changes.
class MessageHandler implements MessageListener {
    final TreeBuilder treeBuilder;

    MessageHandler(TreeBuilder treeBuilder) {
        this.treeBuilder = treeBuilder;
    }

    private void dispatch(JSONObject message) {
        // The dispatch task runs on the main thread, whichever thread the callback came on.
        DeviceUtils.runOnMainThread(new MessageDispatchTask(this, message));
    }

    @Override
    public void onMessageQueued(JSONObject message) {
        dispatch(message);
    }

    @Override
    public void onMessageSent(JSONObject message) {
        dispatch(message);
    }

    @Override
    public void onMessageFailed(JSONObject message) {
        dispatch(message);
    }

    @Override
    public void onMessageDropped(JSONObject message) {
        dispatch(message);
    }

    @Override
    public void onMessageReceived(JSONObject message) {
        dispatch(message);
    }

    @Override
    public void onMessageAcked(JSONObject message) {
        dispatch(message);
    }

    @Override
    public void onFlush() {
        // Built like a normal message, but with an empty entries array under
        // TreeBuilder.ENTRIES_KEY.
        Map<String, Object> none = new HashMap<String, Object>();
        none.put(TreeBuilder.ENTRIES_KEY, new JSONArray());
        dispatch(new JSONObject(none));
    }
}
