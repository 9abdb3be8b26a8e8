/*
 * Connects a Transport to a WebSocket. Each library callback is forwarded to listener, a
 * ResponseListener built on this client, while the handle methods do the work. handleOpen notifies
 * the transport. handleMessage parses text as JSON and gives it to receive; invalid JSON is logged
 * and reported through handleInvalidMessage. Binary frames are decoded as UTF-8 and take the same
 * text path.
 */
package com.apptimize;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

// The WebSocket connection of a Transport; its callbacks go through a ResponseListener.
class SessionClient extends WebSocketClient {
    final Transport transport;
    final SocketListener listener = new ResponseListener(this);
    /**
     * Volatile, so a failure set by markFailed on one thread is seen by reads on other threads.
     */
    volatile boolean failed;

    SessionClient(Transport transport, URI uri) {
        super(uri);
        this.transport = transport;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        listener.onOpen();
    }

    @Override
    public void onMessage(String message) {
        listener.onTextMessage(message);
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        // Copies only the bytes between the buffer's position and its limit, and moves the
        // position to the limit.
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        listener.onBinaryMessage(data);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        listener.onClose(code, reason);
    }

    @Override
    public void onError(Exception e) {
        listener.onError(e);
    }

    void handleOpen() {
        transport.onOpen(this);
    }

    void handleMessage(String message) {
        try {
            transport.receive(new JSONObject(message));
        } catch (JSONException e) {
            Logger3.warn(Transport.TAG, message, e);
            transport.handleInvalidMessage();
        }
    }

    void handleBytes(byte[] bytes) {
        handleMessage(new String(bytes, StandardCharsets.UTF_8));
    }

    void handleClose(String reason) {
        Logger3.info(Transport.TAG, reason);
    }

    void handleError(Exception e) {
        // String.valueOf turns a null exception message into the text "null" instead of passing
        // null to the logger.
        Logger3.error(Transport.TAG, String.valueOf(e.getMessage()), e);
    }

    void markFailed() {
        failed = true;
    }
}
