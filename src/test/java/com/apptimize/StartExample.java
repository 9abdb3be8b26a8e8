/*
 * Walks the public API once, in the order an app would use it, printing each result. Setup runs
 * first with a Robolectric activity and an idle, so the library's startup work settles. The same
 * test and variable are read before and after a configuration is handed to the experiment manager
 * through TestHost.apply, so the printout shows the difference the configuration makes.
 * TestHost.idle follows setUserId and clearAttributes, so work they post to the main looper runs
 * before the ids and test infos are printed.
 */
package com.apptimize;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example of the start: Robolectric plays the app's host, the library is set up with an app key, and the
 * public calls print what they return. Run it with the README's second command; it is not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    public static class HostActivity extends Activity {
    }

    /**
     * Test body passed to runTestByName; the printed line shows which variant method ran.
     */
    public static class BannerTest implements ApptimizeTest {
        @Override
        public void baseline() {
            System.out.println("  banner test ran: baseline");
        }

        public void variantA() {
            System.out.println("  banner test ran: variantA");
        }
    }

    static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        ApptimizeCore core = TestHost.start();
        // Creates and resumes a host activity; the idle after it lets the library's threads and
        // the main looper settle before the first printout.
        Robolectric.buildActivity(HostActivity.class).setup();
        TestHost.idle();
        print("setup", core + ", enabled " + core.isEnabled());

        Properties properties = new Properties();
        // The value is padded with spaces, so the printouts show what normalizeProperties makes of
        // it and what the two getters read afterwards.
        properties.setProperty("", " 1000 ");
        ApptimizeCore.normalizeProperties(properties);
        print("normalizeProperties", properties);
        print("getPollIntervalMs", ApptimizeCore.getPollIntervalMs(properties));
        print("isDebugMode", ApptimizeCore.isDebugMode(properties));

        // Printed before any configuration exists, for comparison with the same two calls after
        // one is applied.
        print("runTestByName (no configuration)", core.runTestByName("banner", new BannerTest()));
        ApptimizeVar<String> greeting = new ApptimizeVar<String>("greeting", "string", "hello", null);
        print("getVariable (no configuration)", core.getVariable(greeting));

        // a configuration as a sync delivers one: test 7 in variantA, with a code block and a variable
        List<Event> actions = new ArrayList<Event>();
        actions.add(new TestRequest("banner", "variantA", false, "code", null));
        actions.add(new Campaign("greeting", "string", "hello from variantA", false, null));
        List<FilterNode> tests = new ArrayList<FilterNode>();
        // The record's user conditions are empty and its ordinal is 0, the same shape
        // SyncTest.record builds.
        tests.add(new TestRecord(new UserInfo(new ArrayList<Condition>()), new DeviceInfo(), 7L, 70L, "banner test",
                null, "variantA", actions, null, 1, 0));
        // A version 1 tree wrapping the record, applied with no user id and the core's own
        // anonymous id.
        TestHost.apply(core.getExperimentManager(), new AssignNode(1, new ArrayList<Condition>(),
                new HashMap<String, Condition>(), tests), null, core.getAnonymousId());
        print("runTestByName", core.runTestByName("banner", new BannerTest()));
        print("getVariable", core.getVariable(greeting));

        // Events and values are recorded without output; the print only marks the step.
        core.trackEvent("opened");
        core.trackEvent("purchased", 2.5);
        core.recordValue("seconds", 12);
        print("trackEvent, recordValue", "queued");

        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("plan", "pro");
        core.setAttributes(AttributeScope.USER, attributes);
        print("getAttributes(USER)", core.getAttributes(AttributeScope.USER));
        print("getAttribute(plan)", core.getAttribute("plan"));

        // Registered before setUserId and the idle after it, so any enrollment change caused from
        // there on is printed.
        core.addEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo testInfo) {
                System.out.println("  enrolled in " + testInfo.getTestName());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
                System.out.println("  unenrolled from " + testInfo.getTestName() + ": " + reason);
            }
        });
        core.setUserId("user-1");
        TestHost.idle();
        print("getAnonymousId", core.getAnonymousId());
        print("getSessionId", core.getSessionId());

        // Registered before clearAttributes and its idle, so a processing pass run during that
        // idle prints its line.
        core.addExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                System.out.println("  experiments processed");
            }
        });
        core.clearAttributes(AttributeScope.USER);
        TestHost.idle();
        // Read after the idle, so they reflect the user and attribute changes above.
        print("getTestInfos", core.getTestInfos());
        print("getEnrollments", core.getEnrollments());
    }
}
