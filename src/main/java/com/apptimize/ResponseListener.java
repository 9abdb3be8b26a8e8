/*
 * Adapts socket events to a SessionClient, forwarding opens, text and binary messages, closes and
 * errors to the matching handler. Close codes are dropped and only the reason is passed on.
 */
package com.apptimize;

class ResponseListener implements SocketListener
{
    ResponseListener(SessionClient client) {
        this.client = client;
    }

    @Override
    public void onOpen() {
        client.handleOpen();
    }

    @Override
    public void onTextMessage(String message) {
        client.handleMessage(message);
    }

    @Override
    public void onBinaryMessage(byte[] bytes) {
        client.handleBytes(bytes);
    }

    @Override
    public void onClose(int code, String reason) {
        client.handleClose(reason);
    }

    @Override
    public void onError(Exception e) {
        client.handleError(e);
        // Marked failed only after handleError has run.
        client.markFailed();
    }

    final SessionClient client;
}
