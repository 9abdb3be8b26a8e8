/*
 * Robolectric tests of the dashboard link. Before each test a local dashboard server starts on a
 * free port, and its URI goes into the DASHBOARD_URL_SETTING system property. After each test that
 * property is cleared, the core's tracker is shut down and the server is stopped. connect checks
 * that the link opens only once an activity is set up. The tests then check incoming commands,
 * outgoing messages and disconnection on an unrecognized command.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Empty activity that Robolectric builds to bring the app to the foreground.
     */
    public static class HostActivity extends Activity {
    }

    private DashboardStandIn dashboard;
    private EventTracker tracker;

    @Before
    public void startDashboard() throws Exception {
        dashboard = new DashboardStandIn("127.0.0.1:0");
        System.setProperty(Apptimize.DASHBOARD_URL_SETTING, dashboard.startAndGetUri());
    }

    @After
    public void stopDashboard() throws Exception {
        System.clearProperty(Apptimize.DASHBOARD_URL_SETTING);
        if (tracker != null) {
            tracker.shutdown();
        }
        dashboard.stop(2000);
    }

    private ApptimizeCore connect() throws Exception {
        ApptimizeCore core = TestHost.start();
        tracker = core.getTracker();
        assertNotNull(tracker);
        // No connection within 200 ms before any activity exists; after an activity is set up and
        // the main looper idles, a connection and at least one message must arrive within 5
        // seconds.
        assertFalse(dashboard.awaitConnection(200));
        Robolectric.buildActivity(HostActivity.class).setup();
        TestHost.idle();
        assertTrue(dashboard.awaitConnection(5000));
        assertTrue(dashboard.awaitMessages(1, 5000));
        return core;
    }

    /**
     * Polls every 10 ms for up to 5 seconds for an exact match among the messages the server has
     * received.
     */
    private boolean awaitReceived(String message) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!dashboard.getReceived().contains(message) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return dashboard.getReceived().contains(message);
    }

    /**
     * Only onFlush matters here; it releases the latch the test waits on.
     */
    private static class FlushListener implements MessageListener {
        final CountDownLatch flushed = new CountDownLatch(1);

        public void onMessageQueued(JSONObject message) {
        }

        public void onMessageSent(JSONObject message) {
        }

        public void onMessageFailed(JSONObject message) {
        }

        public void onMessageDropped(JSONObject message) {
        }

        public void onMessageReceived(JSONObject message) {
        }

        public void onMessageAcked(JSONObject message) {
        }

        public void onFlush() {
            flushed.countDown();
        }
    }

    @Test
    public void linkConnectsTakesCommandsAndSendsEventsDeviceInfoAndVariables() throws Exception {
        ApptimizeCore core = connect();
        assertTrue(awaitReceived("{\"\":{\"\":1}}"));

        FlushListener listener = new FlushListener();
        tracker.setListener(listener);
        // The command sent after connecting must make the tracker flush within 5 seconds.
        dashboard.sendCommand(new JSONObject());
        assertTrue(listener.flushed.await(5, TimeUnit.SECONDS));

        core.trackEvent("purchased", 2.5);
        assertTrue(awaitReceived("{\"\":{\"\":{\"\":2.5}}}"));
        // Setting a USER attribute is expected to send the attribute's name to the dashboard.
        core.setAttribute(AttributeScope.USER, "plan", "pro");
        assertTrue(awaitReceived("{\"\":[\"plan\"]}"));
        // Only constructed, never read; the test expects sendVariables to include it with its
        // default value "dash-value".
        new ApptimizeVar<String>("dash-var", "string", "dash-value", null);
        tracker.sendVariables();
        long end = System.currentTimeMillis() + 5000;
        boolean sent = false;
        while (!sent && System.currentTimeMillis() < end) {
            for (String message : dashboard.getReceived()) {
                sent |= message.startsWith("{\"\":[") && message.contains("{\"\":\"dash-value\"}");
            }
            Thread.sleep(10);
        }
        assertTrue(sent);
    }

    @Test
    public void timedEventsWaitForActivationWhileCustomEventsGoOut() throws Exception {
        connect();
        TrackerMetricsListener forwarder = new TrackerMetricsListener(tracker);
        // The test-access ID must not be sent, while the custom event with its attributes is.
        forwarder.onTestAccessed(4242);
        forwarder.onEvent("tapped", EventValue.BASIC, Collections.<String, Object>singletonMap("k", "v"));
        assertTrue(awaitReceived("{\"\":{\"\":{\"k\":\"v\"}}}"));
        assertFalse(dashboard.getReceived().contains("{\"\":4242}"));
    }

    @Test
    public void unknownCommandClosesTheLink() throws Exception {
        connect();
        assertTrue(tracker.isConnected());
        // An unrecognized command name makes the tracker drop the link; the loop polls for up to 5
        // seconds.
        dashboard.sendCommand(new JSONObject().put("", "no-such-command"));
        long end = System.currentTimeMillis() + 5000;
        while (tracker.isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(tracker.isConnected());
    }
}
