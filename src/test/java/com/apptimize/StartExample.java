package com.apptimize;

import android.app.Activity;

import java.util.HashMap;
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

    public static class BannerTest implements ApptimizeTest {
        @Override
        public void baseline() {
            System.out.println("  banner test ran: baseline");
        }
    }

    static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        ApptimizeCore core = TestHost.start();
        Robolectric.buildActivity(HostActivity.class).setup();
        TestHost.idle();
        print("setup", core + ", enabled " + core.isEnabled());

        Properties properties = new Properties();
        properties.setProperty("", " 1000 ");
        ApptimizeCore.normalizeProperties(properties);
        print("normalizeProperties", properties);
        print("getPollIntervalMs", ApptimizeCore.getPollIntervalMs(properties));
        print("isDebugMode", ApptimizeCore.isDebugMode(properties));

        print("runTestByName", core.runTestByName("banner", new BannerTest()));
        print("getVariable", core.getVariable(new ApptimizeVar<String>("greeting", "string", "hello", null)));

        core.trackEvent("opened");
        core.trackEvent("purchased", 2.5);
        core.recordValue("seconds", 12);
        print("trackEvent, recordValue", "queued");

        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("plan", "pro");
        core.setAttributes(AttributeScope.USER, attributes);
        print("getAttributes(USER)", core.getAttributes(AttributeScope.USER));
        print("getAttribute(plan)", core.getAttribute("plan"));

        core.setUserId("user-1");
        print("getAnonymousId", core.getAnonymousId());
        print("getSessionId", core.getSessionId());

        core.addExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                System.out.println("  experiments processed");
            }
        });
        core.clearAttributes(AttributeScope.USER);
        TestHost.idle();
        print("getTestInfos", core.getTestInfos());
        print("getEnrollments", core.getEnrollments());
    }
}
