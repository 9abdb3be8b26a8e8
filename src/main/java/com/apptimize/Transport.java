/*
 * Keeps at most one SessionClient to the host URI, plus a list of messages that were sent while no
 * connection was open. Every method that touches the client or the list is synchronized. connect
 * reuses a live client or starts a new one. When that client opens, onOpen sends the delegate's
 * hello first, then the queued messages in order. Incoming commands go straight to the delegate
 * with the shared EvalContext.
 */
package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.framing.CloseFrame;
import org.json.JSONException;
import org.json.JSONObject;

// The live link to the dashboard: a WebSocket to the address EventTracker is given.
class Transport {
    static final String TAG = Transport.class.getSimpleName();
    final String host;
    final TransportConfig config;
    final TransportDelegate delegate;
    final EvalContext context;
    private final List<String> pending = new ArrayList<String>();
    private SessionClient client;

    Transport(String host, TransportConfig config, TransportDelegate delegate, EvalContext context) {
        this.host = host;
        this.config = config;
        this.delegate = delegate;
        this.context = context;
    }

    synchronized void connect() {
        // A client that failed or is closed gets replaced. A client that is still opening is kept.
        if (client != null && !client.failed && !client.isClosed()) {
            return;
        }
        client = new SessionClient(this, URI.create(host));
        client.connect();
    }

    // Drops what waits to be sent and closes the connection.
    synchronized void flushQueue() {
        pending.clear();
        if (client != null) {
            client.close();
            client = null;
        }
    }

    synchronized void handleInvalidMessage() {
        if (client != null) {
            client.close(CloseFrame.PROTOCOL_ERROR);
        }
    }

    String getEnvironment() {
        return config.environment;
    }

    synchronized boolean isConnected() {
        return client != null && client.isOpen();
    }

    synchronized void send(JSONObject message) {
        if (isConnected()) {
            client.send(message.toString());
        } else {
            // Stored as a string until onOpen sends it after the hello.
            pending.add(message.toString());
        }
    }

    synchronized void onOpen(SessionClient session) {
        // Ignores the open event of a client that a later connect or flushQueue has already
        // replaced.
        if (session != client) {
            return;
        }
        try {
            session.send(delegate.hello().toString());
        } catch (JSONException e) {
            // A failed hello is only logged, and the queued messages are still sent.
            Logger3.error(TAG, String.valueOf(e.getMessage()), e);
        }
        for (String message : pending) {
            session.send(message);
        }
        pending.clear();
    }

    void receive(JSONObject command) {
        delegate.onCommand(command, context);
    }
}
