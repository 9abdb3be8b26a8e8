/*
 * Runs a local WebSocket server at a host:port address, keeps every text message it receives, and
 * broadcasts JSON commands to all connected clients; latches let callers wait for startup and for
 * the first client connection.
 */
package com.apptimize;

// Stand-in for the dashboard server that EventTracker's Transport connects to over a WebSocket (live preview).
// It records each message it receives and sends the commands it is told to send.

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class DashboardStandIn extends WebSocketServer {
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch opened = new CountDownLatch(1);

    public DashboardStandIn(String address) {
        super(new InetSocketAddress(address.substring(0, address.lastIndexOf(':')),
                Integer.parseInt(address.substring(address.lastIndexOf(':') + 1))));
        setReuseAddr(true);
    }

    // Starts listening and returns the ws:// address to hand to EventTracker.
    public String startAndGetUri() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
        return "ws://" + getAddress().getHostString() + ":" + getPort();
    }

    public boolean awaitConnection(long millis) throws InterruptedException {
        return opened.await(millis, TimeUnit.MILLISECONDS);
    }

    public boolean awaitMessages(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (received.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return received.size() >= count;
    }

    public List<String> getReceived() {
        return received;
    }

    public void sendCommand(JSONObject command) {
        broadcast(command.toString());
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        opened.countDown();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
