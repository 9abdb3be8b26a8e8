/*
 * Tests for ApptimizeCore start-up, property parsing and validation, StateManager rollout states,
 * code-block tests run through Banner, and variable lookup with mismatch reporting. Banner's
 * public methods are the variants that runTestByName and runTestByNames dispatch to by name, and
 * ran records which ones actually ran. Gate feeds fixed answers into StateManager.refreshState.
 * applyConfig installs a single test, "testSeven" with ID 7, whose actions are the given events.
 */
package com.apptimize;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CoreStartTest {
    /**
     * The public methods are dispatched by name: boom shows that a thrown exception comes back as
     * the return value, and checked shows that a method declaring a checked exception is not used
     * as a variant.
     */
    public static class Banner implements ApptimizeTest {
        final List<String> ran = new ArrayList<String>();

        public void baseline() {
            ran.add("baseline");
        }

        public void variantA() {
            ran.add("variantA");
        }

        public void boom() {
            throw new IllegalStateException("boom");
        }

        public void checked() throws Exception {
            ran.add("checked");
        }
    }

    /**
     * isDeveloperMode is always false; mightBeInDeveloperMode returns skips and isEnabled returns
     * enabled.
     */
    static class Gate implements GateCheck {
        final boolean skips;
        final boolean enabled;

        Gate(boolean skips, boolean enabled) {
            this.skips = skips;
            this.enabled = enabled;
        }

        public boolean isDeveloperMode() {
            return false;
        }

        public boolean mightBeInDeveloperMode() {
            return skips;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Enrolls the core's anonymous user in test 7, variant "variantA", carrying the given actions.
     */
    static void applyConfig(ApptimizeCore core, Event... actions) throws InterruptedException {
        List<FilterNode> children = new ArrayList<FilterNode>();
        children.add(new TestRecord(new UserInfo(new ArrayList<Condition>()), new DeviceInfo(), 7L, 70L, "testSeven",
                null, "variantA", new ArrayList<Event>(Arrays.asList(actions)), null, 1, 0));
        TestHost.apply(core.getExperimentManager(), new AssignNode(3, new ArrayList<Condition>(),
                new HashMap<String, Condition>(), children), null, core.getAnonymousId());
    }

    /**
     * Builds a one-entry Properties holding value, which each reader below is given.
     */
    static Properties props(String value) {
        Properties p = new Properties();
        p.setProperty("", value);
        return p;
    }

    @Test
    public void startBuildsLiveCore() throws Exception {
        ApptimizeCore core = TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(core);
        // Starting registers the core as Apptimize.metricsTracker, binds it to the application
        // context and creates both state.db and events.db.
        assertSame(core, Apptimize.metricsTracker);
        assertTrue(StateManager.isEnabled());
        assertTrue(core.isEnabled());
        assertSame(app, core.getContext());
        assertTrue(app.getDatabasePath("state.db").exists());
        assertTrue(app.getDatabasePath("events.db").exists());
        assertTrue(core.getTestInfos().isEmpty());
    }

    @Test
    public void propertiesFromAssetAreTrimmedAndRead() {
        AtomicReference<Properties> loaded = new AtomicReference<Properties>();
        // Loads the bundled asset properties into loaded, then overwrites one entry with a padded
        // value.
        new LoadConfigPropertiesTask(RuntimeEnvironment.getApplication(), loaded).run();
        Properties p = loaded.get();
        p.setProperty("", " 5000 ");
        // Trimming turns " 5000 " into "5000"; that is at or above the 3000 minimum, so both
        // interval readers return it unchanged.
        ApptimizeCore.normalizeProperties(p);
        assertEquals("5000", p.getProperty(""));
        assertEquals(Long.valueOf(5000), ApptimizeCore.getPollIntervalMs(p));
        assertEquals(Long.valueOf(5000), ApptimizeCore.getRefreshIntervalMs(p));
        assertEquals("5000", ApptimizeCore.getServerEnvironment(p));
        assertEquals("5000", ApptimizeCore.getPlatform(p));
        assertEquals("5000", ApptimizeCore.getLogLevel(p));
        assertEquals("5000", ApptimizeCore.readAppKey(p));
    }

    @Test
    public void normalizeRejectsUnknownKeyAndNonTextValue() {
        Properties p = props("x");
        // "pollInterval" is not an accepted key, so normalization throws.
        p.setProperty("pollInterval", "5000");
        try {
            ApptimizeCore.normalizeProperties(p);
            fail();
        } catch (ApptimizeException expected) {
        }
        p = new Properties();
        // Properties.put, unlike setProperty, accepts a non-String value, which normalization must
        // reject.
        p.put("", 5000);
        try {
            ApptimizeCore.normalizeProperties(p);
            fail();
        } catch (ApptimizeException expected) {
        }
    }

    @Test
    public void intervalsApplyMinimumAndRejectBadNumbers() {
        // A missing entry gives null, and a value below 3000 is raised to it: 1000 and 2999 both
        // become 3000.
        assertNull(ApptimizeCore.getPollIntervalMs(new Properties()));
        assertNull(ApptimizeCore.getRefreshIntervalMs(new Properties()));
        assertEquals(Long.valueOf(3000), ApptimizeCore.getPollIntervalMs(props("1000")));
        assertEquals(Long.valueOf(3000), ApptimizeCore.getRefreshIntervalMs(props("2999")));
        assertEquals(Long.valueOf(3000), ApptimizeCore.getPollIntervalMs(props("3000")));
        try {
            // Non-integer text, including "1.5", throws instead of being rounded.
            ApptimizeCore.getPollIntervalMs(props("soon"));
            fail();
        } catch (ApptimizeException expected) {
        }
        try {
            ApptimizeCore.getRefreshIntervalMs(props("1.5"));
            fail();
        } catch (ApptimizeException expected) {
        }
    }

    @Test
    public void booleanReaders() {
        Properties none = new Properties();
        assertNull(ApptimizeCore.parseOptionalBoolean(none));
        assertFalse(ApptimizeCore.isOptionEnabled(none));
        assertFalse(ApptimizeCore.isDebugMode(none));
        // Upper-case "TRUE" is accepted as true by all three readers.
        Properties on = props("TRUE");
        assertEquals(Boolean.TRUE, ApptimizeCore.parseOptionalBoolean(on));
        assertTrue(ApptimizeCore.isOptionEnabled(on));
        assertTrue(ApptimizeCore.isDebugMode(on));
    }

    @Test
    public void rolloutBrackets() {
        Application app = RuntimeEnvironment.getApplication();
        String inside = "00000000-0000-0000-0000-000000000001";
        // A malformed key gives state 1. A well-formed key with an enabled gate gives 2, and a
        // disabled gate gives 1.
        StateManager.refreshState(app, "not-a-key", new Gate(true, true));
        assertEquals(1, StateManager.getStateValue());
        StateManager.refreshState(app, inside, new Gate(true, true));
        assertEquals(2, StateManager.getStateValue());
        StateManager.refreshState(app, inside, new Gate(true, false));
        assertEquals(1, StateManager.getStateValue());
        // State 2 with skips false is enabled but not running.
        StateManager.refreshState(app, inside, new Gate(false, true));
        assertEquals(2, StateManager.getStateValue());
        assertTrue(StateManager.isEnabled());
        assertFalse(StateManager.isRunning());
        // This second well-formed key gives state 3, which is not enabled; a disabled gate then
        // returns to 1, which is not suspended.
        StateManager.refreshState(app, "00000000-0000-0000-0000-00000fffffff", new Gate(false, true));
        assertEquals(3, StateManager.getStateValue());
        assertFalse(StateManager.isEnabled());
        StateManager.refreshState(app, inside, new Gate(false, false));
        assertEquals(1, StateManager.getStateValue());
        assertFalse(StateManager.isSuspended());
    }

    @Test
    public void codeBlockTestRunsEnrolledVariant() throws Exception {
        ApptimizeCore core = TestHost.start();
        // A TestRequest named "codeTest" with variant "variantA" makes runTestByName call
        // Banner.variantA.
        applyConfig(core, new TestRequest("codeTest", "variantA", false, "code", null));
        assertFalse(core.getTestInfos().get("testSeven").userHasParticipated());
        Banner banner = new Banner();
        // A null result means the variant ran without throwing, and running it marks testSeven as
        // participated.
        assertNull(core.runTestByName("codeTest", banner));
        assertEquals(Arrays.asList("variantA"), banner.ran);
        assertTrue(core.getTestInfos().get("testSeven").userHasParticipated());
    }

    @Test
    public void runTestMethodBranches() throws Exception {
        ApptimizeCore core = TestHost.start();
        Banner banner = new Banner();
        // Without a matching test, the baseline runs. Traced into ran: "absent" gives baseline;
        // "variantA" runs its method; "missing" has no method and falls back to baseline;
        // "checked" also falls back to baseline.
        assertNull(core.runTestByName("absent", banner));
        assertNull(core.runTestByNames(banner, "camp", "variantA"));
        assertNull(core.runTestByNames(banner, "camp", "missing"));
        assertNull(core.runTestByNames(banner, "camp", "checked"));
        assertEquals(Arrays.asList("baseline", "variantA", "baseline", "baseline"), banner.ran);
        // The exception from boom is returned, not thrown, so the caller gets the
        // IllegalStateException itself.
        RuntimeException thrown = core.runTestByNames(banner, "camp", "boom");
        assertTrue(thrown instanceof IllegalStateException);
        assertEquals("boom", thrown.getMessage());
        Banner failing = new Banner() {
            @Override
            public void baseline() {
                throw new UnsupportedOperationException();
            }
        };
        // An exception from the baseline fallback is returned the same way.
        assertTrue(core.runTestByName("absent", failing) instanceof UnsupportedOperationException);
    }

    @Test
    public void variableReturnsEnrolledValue() throws Exception {
        ApptimizeCore core = TestHost.start();
        // The campaign targets "camp1", so a variable naming "camp1" gets the server value "hello"
        // instead of its default "hi".
        applyConfig(core, new Campaign("greeting", "string", "hello", false, "camp1"));
        assertFalse(core.getTestInfos().get("testSeven").userHasParticipated());
        assertEquals("hello", core.getVariable(new ApptimizeVar<String>("greeting", "string", "hi", "camp1")));
        assertTrue(core.getTestInfos().get("testSeven").userHasParticipated());
    }

    @Test
    public void variableDefaultsAndMismatchReports() throws Exception {
        ApptimizeCore started = TestHost.start();
        applyConfig(started, new Campaign("greeting", "string", "hello", false, "camp1"),
                new Campaign("plain", "string", "server", true, null));
        // a second core over the started store, with diagnostics that record what is reported
        final List<ErrorCode> reported = new ArrayList<ErrorCode>();
        EventTracker2 diagnostics = new EventTracker2() {
            @Override
            public void logEvent(ErrorCode errorCode) {
                reported.add(errorCode);
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        // The second core shares the started core's experiment manager, so it sees the applied
        // configuration, while its EvalContext sends diagnostics to reported.
        ApptimizeCore core = new ApptimizeCore(started.getExperimentManager(), null, new EvalContext(app, diagnostics,
                null, new SdkSettings(true, false), new SdkEnvironment("d", "1", true)), app, started.getAppKey(),
                null, null, null, new Properties(), true);
        // An unknown name and the "plain" campaign both return the caller's default without any
        // report.
        assertEquals("hi", core.getVariable(new ApptimizeVar<String>("absent", "string", "hi", null)));
        assertEquals("plainDefault", core.getVariable(new ApptimizeVar<String>("plain", "string", "plainDefault", null)));
        assertTrue(reported.isEmpty());
        // Same name and campaign but type "int" instead of "string": the default 4 is returned and
        // one VARIABLE_MISMATCH is reported.
        assertEquals(Integer.valueOf(4), core.getVariable(new ApptimizeVar<Integer>("greeting", "int", 4, "camp1")));
        assertEquals(Arrays.asList(ErrorCode.VARIABLE_MISMATCH), reported);
        // Naming "camp2" instead of "camp1" also returns the default and adds a second
        // VARIABLE_MISMATCH.
        assertEquals("hi", core.getVariable(new ApptimizeVar<String>("greeting", "string", "hi", "camp2")));
        assertEquals(Arrays.asList(ErrorCode.VARIABLE_MISMATCH, ErrorCode.VARIABLE_MISMATCH), reported);
    }
}
