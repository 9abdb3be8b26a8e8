package com.apptimize;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: hands ApptimizeService to bindService, starts the library as an app
 * does, and runs the main looper while the library's threads work.
 */
final class TestHost {
    private TestHost() {
    }

    /**
     * The previous start's experiment manager and event flusher are stopped first, because their
     * timers would otherwise keep running into this test.
     */
    static ApptimizeCore start() {
        // an app starts the library once: stop the parts of the previous test's start, which keep timers running
        ApptimizeCore previous = Apptimize.metricsTracker;
        if (previous != null) {
            previous.getExperimentManager().shutdown();
            previous.getExperimentManager().eventRecorder.flusher.stop();
        }
        Application app = RuntimeEnvironment.getApplication();
        // Under Robolectric, bindService connects only to a binder registered here, so
        // ApptimizeService's own onBind result is handed over.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class),
                Robolectric.setupService(ApptimizeService.class).onBind(new Intent(app, ApptimizeService.class)));
        return Apptimize.setup(app, UUID.randomUUID().toString(), new ApptimizeOptions());
    }

    /**
     * Five rounds of 100 ms, about half a second, let the library's threads post work that the
     * main looper then runs.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Hands a configuration to the manager as a sync delivers one, and waits until it has been applied.
    static void apply(ExperimentManager em, AssignNode node, String userId, String anonymousId) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The callback runs once the node has been processed. Waiting for it keeps assertions from
        // racing the apply, and the 10-second wait fails the test instead of hanging.
        em.recordEventWithCallback(node, userId, anonymousId, new BaseTask() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        idle();
    }
}
