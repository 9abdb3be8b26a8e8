package com.apptimize;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: hands ApptimizeService to bindService, starts the library as an app
 * does, and runs the main looper while the library's threads work.
 */
final class TestHost {
    private TestHost() {
    }

    static ApptimizeCore start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class),
                Robolectric.setupService(ApptimizeService.class).onBind(new Intent(app, ApptimizeService.class)));
        return Apptimize.setup(app, UUID.randomUUID().toString(), new ApptimizeOptions());
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
