/*
 * Tests how EventQueue stores, uploads, holds and flushes events tracked through the core. Events
 * are counted in storage through an EventReporter that stored opens and always closes; uploads go
 * to a local HttpServer whose address is passed in through the upload URL system property, which
 * is cleared afterwards. The tests check that uploaded events are deleted while later ones stay,
 * that paused events are held until uploads start again or the manager shuts down, and that
 * setting a user id stores buffered events.
 */
package com.apptimize;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

    /**
     * The finally block closes the reporter even when countEvents throws.
     */
    private static int stored(EventQueue queue) {
        EventReporter reporter = queue.storage.get().getEventReporter();
        try {
            return reporter.countEvents();
        } finally {
            reporter.close();
        }
    }

    @Test
    public void trackedEventsAreStoredUploadedAndDeleted() throws Exception {
        final List<String> received = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the OS pick a free port, which is read back through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends a 200 response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Points uploads at the local server; the finally block clears the property so other tests
        // use the default.
        System.setProperty(Apptimize.UPLOAD_URL_SETTING, "http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + "/events");
        try {
            ApptimizeCore core = TestHost.start();
            ExperimentManager manager = core.getExperimentManager();
            EventQueue queue = manager.eventRecorder;
            core.trackEvent("opened");
            core.trackEvent("paid", 2.5);
            assertEquals(2, stored(queue));
            List<JSONObject> events = queue.loadPendingEvents();
            // Events come back in tracking order; "opened" carries an empty string and "paid"
            // carries its value 2.5.
            assertEquals("[{\"\":{\"\":\"\"}}, {\"\":{\"\":2.5}}]", events.toString());

            // Two more events are tracked after events was loaded, so they are not part of the
            // upload below.
            core.trackEvent("opened");
            core.recordValue("seconds", 3.5);
            ConfigRoot root = new ConfigRoot("app", null, null, null, null, new AssignNode(1,
                    new ArrayList<Condition>(), new HashMap<String, Condition>(), new ArrayList<FilterNode>()),
                    new HashSet<Long>(), 0, false);
            // Uploads with a minimal config root; the server is expected to see a single POST with
            // body {"":0}.
            HttpURLConnection connection = manager.eventUploader.upload(new ArrayList<Object>(), root,
                    new ExperimentSnapshot2(), new HashMap<String, Object>(), new HashMap<String, Object>(), 0,
                    events, null);
            assertEquals(Arrays.asList("POST {\"\":0}"), received);
            // Only the uploaded events are deleted, so the two later ones remain, including the
            // 3.5 from recordValue.
            queue.uploadEvents(events, connection);
            assertEquals("[{\"\":{\"\":\"\"}}, {\"\":{\"\":3.5}}]", queue.loadPendingEvents().toString());
        } finally {
            System.clearProperty(Apptimize.UPLOAD_URL_SETTING);
            server.stop(0);
        }
    }

    @Test
    public void pausedEventsAreHeldUntilResumedOrShutDown() throws Exception {
        ApptimizeCore core = TestHost.start();
        EventQueue queue = core.getExperimentManager().eventRecorder;
        // While paused, a tracked event does not reach the pending count.
        queue.pauseUploads();
        core.trackEvent("held");
        assertEquals(0, queue.countPendingEvents());
        // startUpload moves the held event into the pending queue at once, while storage catches
        // up asynchronously, hence the poll of up to five seconds.
        queue.startUpload();
        assertEquals(1, queue.countPendingEvents());
        long end = System.currentTimeMillis() + 5000;
        while (stored(queue) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, stored(queue));

        queue.pauseUploads();
        core.trackEvent("last");
        assertEquals(1, queue.countPendingEvents());
        // Shutdown writes the event held since the second pause, so storage reaches 2.
        core.getExperimentManager().shutdown();
        assertEquals(2, stored(queue));
    }

    @Test
    public void newUserStoresTheBufferedEvents() throws Exception {
        ApptimizeCore core = TestHost.start();
        EventQueue queue = core.getExperimentManager().eventRecorder;
        core.getExperimentManager().trackEventWithAttributes("action", new HashMap<String, Object>());
        // Setting a user id flushes the buffered event, leaving the flusher empty and the event in
        // storage.
        core.setUserId("someone");
        assertEquals(0, queue.flusher.pendingCount());
        assertEquals(1, stored(queue));
    }
}
