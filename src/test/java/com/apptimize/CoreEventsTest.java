/*
 * Robolectric tests that drive ApptimizeCore through TestHost. Each test starts a core, usually
 * installs a one-test configuration with configure, and then checks event storage and upload,
 * scoped attributes, user ID changes, listener callbacks and enrollment reconciliation. Every
 * listener callback goes through note, which writes a formatted string into the shared calls list.
 * It also writes to offMain when the callback is not on the main looper, so tests can check both
 * what was called and on which thread. The lists are copy-on-write because callbacks can append
 * while the test thread reads or clears them.
 */
package com.apptimize;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreEventsTest {
    /**
     * Each listener callback, in arrival order; tests clear it just before the step they check, so
     * earlier enrollments are not counted.
     */
    private final List<String> calls = new CopyOnWriteArrayList<String>();
    /**
     * Callbacks that ran off the main looper; listenersAreCalledOnTheMainThread requires this to
     * stay empty.
     */
    private final List<String> offMain = new CopyOnWriteArrayList<String>();

    /**
     * Builds a TestRecord with no user conditions; only the id, name, variant and actions vary
     * between the records these tests build.
     */
    private static TestRecord record(long id, String name, String variant, List<Event> actions) {
        return new TestRecord(new UserInfo(new ArrayList<Condition>()), new DeviceInfo(), id, 70L, name, null, variant,
                actions, null, 1, 0);
    }

    /**
     * Wraps the children in an AssignNode with the given version and no conditions.
     */
    private static AssignNode node(int version, FilterNode... children) {
        return new AssignNode(version, new ArrayList<Condition>(), new HashMap<String, Condition>(),
                new ArrayList<FilterNode>(Arrays.asList(children)));
    }

    /**
     * Installs one test named "banner" whose single action sets the "greeting" string variable to
     * the variant name, so greeting() resolves to "variantA" or "variantB" once enrolled.
     */
    private static void configure(ApptimizeCore core, int version, long testId, String variant) throws Exception {
        List<Event> actions = new ArrayList<Event>();
        actions.add(new Campaign("greeting", "string", variant, false, null));
        // The core's own anonymous ID is passed in, so the enrollment applies to this core's user.
        TestHost.apply(core.getExperimentManager(), node(version, record(testId, "banner", variant, actions)), null,
                core.getAnonymousId());
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds in all, and idles the main looper
     * each round so posted callbacks can run; the final assert fails the test if the check never
     * held.
     */
    private static void waitFor(BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 200 && !check.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(check.getAsBoolean());
    }

    private void note(String call) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            offMain.add(call);
        }
        calls.add(call);
    }

    private int count(String call) {
        return Collections.frequency(calls, call);
    }

    /**
     * Records enrollments as "+name id", unenrollments as "-name id reason", variable runs as "run
     * name variant first" and test runs as "test name first".
     */
    private void listen(ApptimizeCore core) {
        core.addEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                note("+" + info.getTestName() + " " + info.getTestId());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                note("-" + info.getTestName() + " " + info.getTestId() + " " + reason);
            }
        });
        core.addExperimentRunListener((name, variant, first) -> note("run " + name + " " + variant + " " + first));
        core.addTestRunListener((info, first) -> note("test " + info.getTestName() + " " + first));
    }

    /**
     * Default "hello" and no campaign name, so the call returns the variant name only while
     * "banner" is enrolled.
     */
    private static ApptimizeVar<String> greeting() {
        return new ApptimizeVar<String>("greeting", "string", "hello", null);
    }

    @Test
    public void eventsAreStoredInTheEventStoreThenUploaded() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<String>();
        // Port 0 takes a free ephemeral port; the handler records "METHOD URI" and replies 200
        // with no body, since -1 means no response body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Points the uploader at the local server; the finally block clears it so later tests use
        // the normal setting.
        System.setProperty(Apptimize.UPLOAD_URL_SETTING, "http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + "/upload");
        try {
            ApptimizeCore core = TestHost.start();
            TestHost.idle();
            configure(core, 3, 7L, "variantA");
            EventQueue queue = core.getExperimentManager().eventRecorder;
            // The queue may already hold events from start-up and configuration, so rows are
            // indexed from this count.
            int before = queue.loadPendingEvents().size();
            core.trackEvent("opened");
            core.trackEvent("purchased", 2.5);
            core.recordValue("seconds", 12);
            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put("k", "v");
            core.trackEvent("shared", EventValue.LABELED, attributes);
            List<JSONObject> rows = queue.loadPendingEvents();
            // Four tracking calls give four new rows in call order: opened, purchased, seconds,
            // shared.
            assertEquals(before + 4, rows.size());
            assertEquals(2.5, rows.get(before + 1).getJSONObject("").getDouble(""), 0);
            assertEquals(12, rows.get(before + 2).getJSONObject("").getDouble(""), 0);
            assertEquals("v", rows.get(before + 3).getJSONObject("").getString("k"));
            // Tracking only stores rows, and nothing reaches the server until uploadNow is called.
            assertTrue(posts.isEmpty());
            core.getExperimentManager().eventUploader.uploadNow();
            waitFor(() -> posts.contains("POST /upload"));
            // A successful POST must also empty the pending queue.
            waitFor(() -> queue.countPendingEvents() == 0);
        } finally {
            System.clearProperty(Apptimize.UPLOAD_URL_SETTING);
            server.stop(0);
        }
    }

    @Test
    public void attributesAreStoredPerScopeAndRefreshWhenChanged() throws Exception {
        ApptimizeCore core = TestHost.start();
        TestHost.idle();
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("color", "red");
        core.applyAttributes(user);
        core.setAttribute(AttributeScope.PROFILE, "age", 30);
        core.setAttributes(AttributeScope.DEVICE, Collections.<String, Object>singletonMap("model", "x"));
        assertEquals("red", core.getAttributes(AttributeScope.USER).get("color"));
        // getAttribute without a scope finds USER and PROFILE values but not DEVICE ones, as the
        // null for "model" shows.
        assertEquals("red", core.getAttribute("color"));
        assertEquals(30, core.getAttributeFrom(AttributeScope.PROFILE, "age"));
        assertEquals(30, core.getAttribute("age"));
        assertNull(core.getAttribute("model"));
        assertEquals("x", core.getAttributeFrom(AttributeScope.DEVICE, "model"));
        core.clearAttributes(AttributeScope.PROFILE);
        assertTrue(core.getAttributes(AttributeScope.PROFILE).isEmpty());
        assertNull(core.getAttribute("age"));

        configure(core, 3, 7L, "variantA");
        // Registered after configure, so processing caused by the configuration itself is not
        // counted.
        core.addExperimentsProcessedListener(() -> note("processed"));
        // Setting "color" to the value it already has and setting the absent "size" to null change
        // nothing, so only the change to "blue" is expected to trigger one processing pass.
        core.setAttribute(AttributeScope.USER, "color", "red");
        core.setAttribute(AttributeScope.USER, "size", null);
        core.setAttribute(AttributeScope.USER, "color", "blue");
        waitFor(() -> count("processed") == 1);
        // Removing a value through null counts as a change and triggers a second pass.
        core.setAttribute(AttributeScope.USER, "color", null);
        waitFor(() -> count("processed") == 2);
        assertNull(core.getAttribute("color"));
        // An ENROLLMENT-scope attribute must not trigger processing; the idle and the count of 2
        // confirm nothing further ran.
        core.setAttribute(AttributeScope.ENROLLMENT, "seen", 1);
        TestHost.idle();
        assertEquals(2, count("processed"));
    }

    @Test
    public void setUserIdUnenrollsClearsUserScopesAndIsStored() throws Exception {
        ApptimizeCore core = TestHost.start();
        TestHost.idle();
        listen(core);
        configure(core, 3, 7L, "variantA");
        String anonymous = core.getAnonymousId();
        assertNotNull(anonymous);
        // Gives each scope one attribute named "a" plus the scope, so the attributes left
        // afterwards show which scopes setUserId cleared.
        for (AttributeScope scope : Arrays.asList(AttributeScope.USER, AttributeScope.PROFILE, AttributeScope.CUSTOMER,
                AttributeScope.TARGETING, AttributeScope.SESSION, AttributeScope.DEVICE)) {
            core.setAttribute(scope, "a" + scope, 1);
        }
        calls.clear();
        core.setUserId("cust-1");
        // A new user ID unenrolls "banner" with CUSTOMER_USER_ID_CHANGED and then enrolls it
        // again.
        waitFor(() -> calls.contains("-banner 7 CUSTOMER_USER_ID_CHANGED") && calls.contains("+banner 7"));
        assertEquals("cust-1", core.getSessionId());
        assertEquals(anonymous, core.getAnonymousId());
        // The new user ID is persisted on the device, the session ID becomes that user ID, and the
        // anonymous ID stays the same.
        assertEquals("cust-1", DeviceUtils.readCustomerUserId(RuntimeEnvironment.getApplication()));
        // Only the DEVICE attribute is expected to survive the change of user.
        assertEquals(Collections.singletonMap("a" + AttributeScope.DEVICE, 1),
                core.getAttributes(AttributeScope.DEVICE));
        assertTrue(core.getAttributes(AttributeScope.DEFAULT).isEmpty());
        calls.clear();
        // Setting the same user ID a second time must produce no callbacks at all.
        core.setUserId("cust-1");
        TestHost.idle();
        assertTrue(calls.toString(), calls.isEmpty());
    }

    @Test
    public void listenersAreCalledOnTheMainThread() throws Exception {
        ApptimizeCore core = TestHost.start();
        TestHost.idle();
        listen(core);
        Apptimize.OnExperimentsProcessedListener processed = () -> note("processed");
        core.addExperimentsProcessedListener(processed);
        configure(core, 3, 7L, "variantA");
        waitFor(() -> calls.contains("+banner 7") && calls.contains("processed"));
        // Two reads of the variable give one "first" run and one repeat run, for both the variable
        // and the test listeners.
        assertEquals("variantA", core.getVariable(greeting()));
        assertEquals("variantA", core.getVariable(greeting()));
        waitFor(() -> calls.contains("test banner false"));
        assertEquals(1, count("run banner variantA true"));
        assertEquals(1, count("run banner variantA false"));
        assertEquals(1, count("test banner true"));
        // After removal, the new configuration must not raise the "processed" count, even though
        // it still enrolls test 8.
        core.removeExperimentsProcessedListener(processed);
        int before = count("processed");
        configure(core, 4, 8L, "variantB");
        waitFor(() -> calls.contains("+banner 8"));
        assertEquals(before, count("processed"));
        assertTrue(offMain.toString(), offMain.isEmpty());
    }

    @Test
    public void testInfosAndEnrollmentsFollowTheConfiguration() throws Exception {
        ApptimizeCore core = TestHost.start();
        TestHost.idle();
        assertTrue(core.getTestInfos().isEmpty());
        assertTrue(core.getEnrollments().isEmpty());
        listen(core);
        configure(core, 3, 7L, "variantA");
        // Before the variable is read, the test is enrolled but the user has not participated;
        // reading greeting() sets participation.
        ApptimizeTestInfo info = core.getTestInfos().get("banner");
        assertEquals(Long.valueOf(7), info.getTestId());
        assertEquals("variantA", info.getEnrolledVariantName());
        assertFalse(info.userHasParticipated());
        core.getVariable(greeting());
        assertTrue(core.getTestInfos().get("banner").userHasParticipated());
        // Enrollments are keyed by test ID, and test 7 maps to a single entry whose value is the
        // test name.
        assertEquals(Collections.singletonMap("", "banner"), core.getEnrollments().get(7L));

        calls.clear();
        // Replacing test 7 with test 8 under the same name unenrolls 7 with VARIANT_CHANGED and
        // leaves 8 as the only enrollment.
        configure(core, 4, 8L, "variantB");
        waitFor(() -> calls.contains("+banner 8"));
        assertTrue(calls.toString(), calls.contains("-banner 7 VARIANT_CHANGED"));
        assertEquals("variantB", core.getTestInfos().get("banner").getEnrolledVariantName());
        assertEquals(Collections.singleton(8L), core.getEnrollments().keySet());
        // Going back to test 7 gives a new enrollment, so participation starts false again.
        configure(core, 5, 7L, "variantA");
        assertFalse(core.getTestInfos().get("banner").userHasParticipated());
    }

    @Test
    public void reconcileReportsEachEnrollmentChange() {
        Campaign winner = new Campaign("w", "string", "x", false, null);
        List<Event> none = new ArrayList<Event>();
        // Previously enrolled: 1, 2, 3, 4 and 7.
        ExperimentSnapshot prev = snapshot(node(1, record(1, "a", "v1", none), record(2, "b", "v1", none),
                record(3, "c", "v1", none), record(4, "d", "v1", none), record(7, "f", "v1", none)),
                new HashSet<Long>(Arrays.asList(1L, 2L, 3L, 4L, 7L)), Collections.<String, Campaign>emptyMap());
        // Next: name "a" moves from ID 1 to ID 5 with a new variant, ID 2 is gone, 3 stays in the
        // tree but is not enrolled, 4 stays enrolled alongside an EventBatch for "d" carrying the
        // winner campaign, 6 is new, and 7 is unchanged.
        ExperimentSnapshot next = snapshot(node(2, record(5, "a", "v2", none), record(3, "c", "v1", none),
                record(4, "d", "v1", none), record(6, "e", "v1", none), record(7, "f", "v1", none),
                new EventBatch(new UserInfo(new ArrayList<Condition>()), new DeviceInfo(), "d", null,
                        Collections.singletonList(winner))),
                new HashSet<Long>(Arrays.asList(4L, 5L, 6L, 7L)), Collections.singletonMap("w", winner));
        Set<String> seen = new HashSet<String>();
        ExperimentSnapshot.reconcile(prev, next, new UnenrollmentListener() {
            @Override
            public void onEnrolled(TestRecord record) {
                // seen.add returning false would mean a change was reported twice, so each assert
                // also checks for duplicates.
                assertTrue(seen.add("+" + record.getTestId()));
            }

            @Override
            public void onUnenrolled(TestRecord record, Apptimize.UnenrollmentReason reason) {
                assertTrue(seen.add("-" + record.getTestId() + " " + reason));
            }
        });
        // Expected reasons by case: 1 VARIANT_CHANGED, 2 EXPERIMENT_STOPPED, 3 OTHER, 4
        // EXPERIMENT_WINNER_SELECTED, enrollments for 5 and 6, and nothing for 7.
        assertEquals(new HashSet<String>(Arrays.asList("-1 VARIANT_CHANGED", "-2 EXPERIMENT_STOPPED", "-3 OTHER",
                "-4 EXPERIMENT_WINNER_SELECTED", "+5", "+6")), seen);
    }

    /**
     * Builds a snapshot around a ConfigRoot holding the node, with the given enrolled IDs and
     * variant map and all other collections empty.
     */
    private static ExperimentSnapshot snapshot(AssignNode node, Set<Long> enrolled, Map<String, Campaign> variants) {
        ConfigRoot root = new ConfigRoot("", null, "", "", "", node, new HashSet<Long>(), 0L, true);
        return new ExperimentSnapshot(root, new HashMap<String, Campaign>(), variants, new HashMap<String, Long>(),
                enrolled, new HashSet<String>(), new ArrayList<ExperimentEntry>());
    }
}
