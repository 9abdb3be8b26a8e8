package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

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

    static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class),
                Robolectric.setupService(ApptimizeService.class).onBind(new Intent(app, ApptimizeService.class)));

        ApptimizeCore core = Apptimize.setup(app, UUID.randomUUID().toString(), new ApptimizeOptions());
        Robolectric.buildActivity(HostActivity.class).setup();
        idle();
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
        idle();
        print("getTestInfos", core.getTestInfos());
        print("getEnrollments", core.getEnrollments());
    }
}
