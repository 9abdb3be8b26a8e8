/*
 * Checks which Callback method ApiClient calls for each outcome of a request. Recorder logs every
 * callback by name, so a test can demand exactly one. FakeConnection stands in for the HTTP layer
 * through an ApiClient subclass, a loopback server checks that no request reaches it, and a
 * Robolectric shadow removes the network. Beside the callbacks, each test checks what UploadTask
 * does to the MetricsUploader retry flag and that FetchContext leaves the client unvalidated.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * Appends the name of each callback in call order and keeps the last result and connection;
     * comparing the whole list proves one callback and no other.
     */
    static class Recorder<T> implements Callback<T> {
        final List<String> calls = new ArrayList<String>();
        T result;
        HttpURLConnection connection;

        public void onSkipped() {
            calls.add("skipped");
        }

        public void onNotModified() {
            calls.add("notModified");
        }

        public void onSuccess(T result, HttpURLConnection connection) {
            calls.add("success");
            this.result = result;
            this.connection = connection;
        }

        public void onFailure(HttpURLConnection connection) {
            calls.add("failure");
            this.connection = connection;
        }
    }

    /**
     * HttpURLConnection with a fixed response code and body and a connect that does nothing, so
     * nothing leaves the process; it keeps the bytes written to it and counts disconnect calls.
     */
    static class FakeConnection extends HttpURLConnection {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        final String body;
        int disconnects;

        FakeConnection(URL url, int code, String body) {
            super(url);
            this.responseCode = code;
            this.body = body;
        }

        @Override
        public void setRequestMethod(String method) {
            this.method = method;
        }

        @Override
        public int getResponseCode() {
            return responseCode;
        }

        @Override
        public InputStream getInputStream() {
            // A new stream over the body on each call, so every read starts at its first byte.
            return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public OutputStream getOutputStream() {
            return sent;
        }

        @Override
        public void disconnect() {
            disconnects++;
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public void connect() {
        }
    }

    /**
     * Runs fetchConfig and returns the callback names; checking them right after the call needs
     * fetchConfig to answer before it returns.
     */
    private static List<String> calls(ApiClient client, String url) {
        Recorder<JSONObject> recorder = new Recorder<JSONObject>();
        client.fetchConfig("user", url, recorder);
        return recorder.calls;
    }

    /**
     * Points the client built by TestHost at a live loopback server through the server URL
     * setting. Every call must end in one failure and, as hits stays 0, never reach the server;
     * the string-set request takes no url, yet still reports a connection to the same address.
     */
    @Test
    public void startClientRequestsEndInOneFailureCallback() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the url.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/";
        System.setProperty(Apptimize.SERVER_URL_SETTING, url);
        try {
            ApiClient client = TestHost.start().getExperimentManager().eventRecorder.networkClient;
            Recorder<JSONObject> config = new Recorder<JSONObject>();
            client.fetchConfig("user", url, config);
            Recorder<JSONObject> update = new Recorder<JSONObject>();
            client.fetchUpdate(null, url, update);
            Recorder<Set<String>> strings = new Recorder<Set<String>>();
            client.fetchStringSet("user", strings);
            for (Recorder<?> recorder : Arrays.asList(config, update, strings)) {
                assertEquals(Arrays.asList("failure"), recorder.calls);
                assertEquals(url, recorder.connection.getURL().toString());
            }
            assertNull(client.fetchConnection("user", url, "{}"));

            // Set before the upload, so that reading false after it shows the task cleared the
            // flag.
            MetricsUploader.setShouldRetry(true);
            new UploadTask(client, "user", url, 7).run();
            assertFalse(MetricsUploader.shouldRetry());
            new FetchContext(new ConfigRequest(client, "user", url)).run();
            assertFalse(client.validated.get());
            assertEquals(0, hits.get());
        } finally {
            System.clearProperty(Apptimize.SERVER_URL_SETTING);
            server.stop(0);
        }
    }

    /**
     * ApiClient subclass whose connections all come from FakeConnection; each step sets the reply
     * and checks the callback it yields.
     */
    @Test
    public void responseCodePicksTheCallback() throws Exception {
        ApptimizeCore core = TestHost.start();
        final List<FakeConnection> opened = new ArrayList<FakeConnection>();
        // Response code and body that openConnection reads at call time; an array lets the
        // anonymous class see each later change. It starts at 304.
        final Object[] reply = {304, ""};
        String url = "http://localhost/config";
        ApiClient client = new ApiClient(new Settings("http://localhost/set"), new Random(), new KeyValue("id", "phone"),
                "key", core.getExperimentManager().eventRecorder.context,
                new NetworkState(RuntimeEnvironment.getApplication())) {
            @Override
            public HttpURLConnection openConnection(URL target) {
                FakeConnection connection = new FakeConnection(target, (Integer) reply[0], (String) reply[1]);
                opened.add(connection);
                return connection;
            }
        };
        // 304 gives notModified, and the same reply makes UploadTask set the retry flag.
        assertEquals(Arrays.asList("notModified"), calls(client, url));
        MetricsUploader.setShouldRetry(false);
        new UploadTask(client, "user", url, 7).run();
        assertTrue(MetricsUploader.shouldRetry());

        reply[0] = 500;
        assertEquals(Arrays.asList("failure"), calls(client, url));

        reply[0] = 200;
        reply[1] = "{\"a\":1}";
        Recorder<JSONObject> update = new Recorder<JSONObject>();
        // A 200 with this body still ends in failure, reported with the latest connection opened.
        client.fetchUpdate("user", url, update);
        assertEquals(Arrays.asList("failure"), update.calls);
        assertSame(opened.get(opened.size() - 1), update.connection);
        MetricsUploader.setShouldRetry(true);
        new UploadTask(client, "user", url, 7).run();
        assertFalse(MetricsUploader.shouldRetry());
        new FetchContext(new ConfigRequest(client, "user", url)).run();
        assertFalse(client.validated.get());

        // fetchConnection writes the given text as the request body and turns on output.
        HttpURLConnection posted = client.fetchConnection("user", url, "events");
        assertEquals("events", ((FakeConnection) posted).sent.toString("UTF-8"));
        assertTrue(posted.getDoOutput());

        reply[1] = "[\"a\",\"b\"]";
        Recorder<Set<String>> strings = new Recorder<Set<String>>();
        // The string set comes from the Settings URL, not from a url argument; a JSON array body
        // [a, b] gives the set {a, b}, and the non-JSON body x gives failure.
        client.fetchStringSet("user", strings);
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), strings.result);
        assertEquals("http://localhost/set", strings.connection.getURL().toString());
        reply[1] = "x";
        strings = new Recorder<Set<String>>();
        client.fetchStringSet("user", strings);
        assertEquals(Arrays.asList("failure"), strings.calls);
        int count = opened.size();
        Recorder<JSONObject> config = new Recorder<JSONObject>();
        // With an empty url the failure comes before any connection is opened: none reaches the
        // callback and the opened count is unchanged.
        client.fetchConfig("user", "", config);
        assertEquals(Arrays.asList("failure"), config.calls);
        assertNull(config.connection);
        assertEquals(count, opened.size());
        // Every connection opened in this test was disconnected exactly once.
        for (FakeConnection connection : opened) {
            assertEquals(1, connection.disconnects);
        }
    }

    /**
     * With no active network, shadowed through Robolectric, each fetch answers skipped,
     * fetchConnection returns null and UploadTask sets the retry flag; the url is never opened.
     */
    @Test
    public void noNetworkSkipsEveryRequest() {
        ApiClient client = TestHost.start().getExperimentManager().eventRecorder.networkClient;
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList("skipped"), calls(client, "no url"));
        Recorder<JSONObject> update = new Recorder<JSONObject>();
        client.fetchUpdate("user", "no url", update);
        Recorder<Set<String>> strings = new Recorder<Set<String>>();
        client.fetchStringSet("user", strings);
        assertEquals(Arrays.asList("skipped"), update.calls);
        assertEquals(Arrays.asList("skipped"), strings.calls);
        assertNull(client.fetchConnection("user", "no url", "{}"));
        MetricsUploader.setShouldRetry(false);
        new UploadTask(client, "user", "no url", 7).run();
        assertTrue(MetricsUploader.shouldRetry());
        new FetchContext(new ConfigRequest(client, "user", "no url")).run();
        assertFalse(client.validated.get());
    }
}
