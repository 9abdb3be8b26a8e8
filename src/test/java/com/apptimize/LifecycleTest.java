/*
 * Tests how Activity lifecycle callbacks reach the SDK's trackers and what the SDK does on
 * foreground and background: start a watchdog thread, background only after a delay, upload, hold
 * events and refresh the config while away, respect the kill switch, and run ActivityTaskRunner
 * tasks. Recorder implements both listener interfaces and logs callbacks in arrival order;
 * startAndListen finds the LifecycleMonitor through the Application's private callback list and
 * attaches the recorder to its trackers. Waits here sleep without idling the main looper.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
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
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /**
     * seen records the activity passed to each activity-bearing callback; backgroundAt is volatile
     * so a write from the thread delivering the callback is visible to the test thread.
     */
    static class Recorder implements ActivityListener, AppStateListener {
        final List<String> events = new CopyOnWriteArrayList<String>();
        final List<Activity> seen = new CopyOnWriteArrayList<Activity>();
        volatile long backgroundAt;

        public void onAppStarted(Activity a) {
            add("launched", a);
        }

        public void onAppResumed(Activity a) {
            add("returned", a);
        }

        public void onAppBackgrounded() {
            backgroundAt = System.nanoTime();
            events.add("backgrounded");
        }

        public void onForeground(Activity a) {
            add("foreground", a);
        }

        public void onBackground() {
            events.add("background");
        }

        void add(String event, Activity a) {
            seen.add(a);
            events.add(event);
        }

        /**
         * Waits for at least n events and then asserts exactly n, so extra events fail the test.
         */
        void awaitSize(int n) throws InterruptedException {
            waitFor(() -> events.size() >= n);
            assertEquals(n, events.size());
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Starts the library and hooks the recorder onto the trackers that the start registered with the Application.
    static Recorder startAndListen() {
        TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // Reads the Application's private callback list; each ActivityLifecycleForwarder exposes
        // the monitor that owns it.
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        LifecycleMonitor monitor = null;
        for (Object callback : callbacks) {
            if (callback instanceof ActivityLifecycleForwarder) {
                monitor = ((ActivityLifecycleForwarder) callback).owner;
            }
        }
        Recorder recorder = new Recorder();
        // The recorder is added to both tracker kinds, so it hears activity events as well as
        // foreground and background changes.
        for (SnapshotEvent event : monitor.callbacks) {
            if (event instanceof ActivityTrackerCallbacks) {
                ((ActivityTrackerCallbacks) event).tracker.addListener(recorder);
            } else if (event instanceof ActivityWatcher) {
                ((ActivityWatcher) event).tracker.addListener(recorder);
            }
        }
        return recorder;
    }

    /**
     * Collects the live WatchdogThread instances; tests diff one collection against another to
     * find threads started in between.
     */
    static Set<WatchdogThread> watchdogs() {
        Set<WatchdogThread> found = new HashSet<WatchdogThread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof WatchdogThread && thread.isAlive()) {
                found.add((WatchdogThread) thread);
            }
        }
        return found;
    }

    static ActivityController<Activity> show() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    static NamedActivityListener task(final String label, final List<String> runs, final Activity a) {
        return new NamedActivityListener() {
            public void onActivity(Activity activity) {
                // Records the label, "a" if the activity passed in is a and "b" otherwise, and "!"
                // when not on the main looper, so "1a" means the task ran on the main thread with
                // a.
                runs.add(label + (activity == a ? "a" : "b") + (Looper.myLooper() == Looper.getMainLooper() ? "" : "!"));
            }
        };
    }

    @Test
    public void activitiesReachTrackersAndTheLibraryReacts() throws Exception {
        AtomicInteger posts = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            posts.incrementAndGet();
            exchange.close();
        });
        server.start();
        System.setProperty(Apptimize.UPLOAD_URL_SETTING, "http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + "/");
        try {
            Recorder recorder = startAndListen();
            ExperimentManager em = Apptimize.metricsTracker.getExperimentManager();
            EventQueue queue = em.eventRecorder;
            // A single test record with one variable is applied as the current config for user
            // "anon".
            List<Event> actions = Collections.<Event>singletonList(new Campaign("var", "string", "v", false, null));
            List<FilterNode> records = new ArrayList<FilterNode>(Collections.singletonList(new TestRecord(
                    new UserInfo(new ArrayList<Condition>()), new DeviceInfo(), 1, 10L, "t", null, "v", actions, null, 1, -1)));
            TestHost.apply(em, new AssignNode(1, new ArrayList<Condition>(), new HashMap<String, Condition>(), records),
                    null, "anon");

            Set<WatchdogThread> watching = watchdogs();
            ActivityController<Activity> controller = show();
            // Showing an activity yields launched and foreground, and exactly one new watchdog
            // thread.
            assertEquals(Arrays.asList("launched", "foreground"), recorder.events);
            Set<WatchdogThread> started = watchdogs();
            started.removeAll(watching);
            assertEquals(1, started.size());
            watching.addAll(started);
            ConfigRoot root = em.getCurrentState();
            int uploads = posts.get();

            long stoppedAt = System.nanoTime();
            controller.pause().stop();
            recorder.awaitSize(4);
            assertEquals(Arrays.asList("backgrounded", "background"), recorder.events.subList(2, 4));
            // The background callbacks must come no sooner than 600 ms after the stop.
            assertTrue(recorder.backgroundAt - stoppedAt >= TimeUnit.MILLISECONDS.toNanos(600));
            // The watchdog started for the foreground is expected to end within two seconds of
            // backgrounding, and an upload is expected to follow.
            started.iterator().next().join(2000);
            assertFalse(started.iterator().next().isAlive());
            waitFor(() -> posts.get() > uploads);
            int pending = queue.countPendingEvents();
            // While backgrounded, a tracked event does not add to the pending count and the config
            // stays the same object.
            Apptimize.metricsTracker.trackEvent("away");
            assertEquals(pending, queue.countPendingEvents());
            assertSame(root, em.getCurrentState());

            controller.restart().resume();
            assertEquals(Arrays.asList("returned", "foreground"), recorder.events.subList(4, 6));
            // All four activity callbacks so far carried the one shown activity.
            assertEquals(Collections.nCopies(4, controller.get()), recorder.seen);
            // After the return, the pending count rises, and the config is replaced
            // asynchronously, hence the wait.
            assertTrue(queue.countPendingEvents() > pending);
            waitFor(() -> em.getCurrentState() != root);
            started = watchdogs();
            started.removeAll(watching);
            assertEquals(1, started.size());

            controller.pause().stop();
            recorder.awaitSize(8);
            started.iterator().next().join(2000);
            assertFalse(started.iterator().next().isAlive());
        } finally {
            System.clearProperty(Apptimize.UPLOAD_URL_SETTING);
            server.stop(0);
        }
    }

    @Test
    public void onlyTheLastStopOutsideTheGracePeriodBackgrounds() throws Exception {
        Recorder recorder = startAndListen();
        // Both activities stop, but the second comes back before the delay ends; after 800 ms no
        // background events may have arrived.
        ActivityController<Activity> first = show();
        ActivityController<Activity> second = show();
        first.pause().stop();
        second.pause().stop();
        second.restart().resume();
        Thread.sleep(800);
        assertEquals(Arrays.asList("launched", "foreground"), recorder.events);
        // Only the last stop, with no return, backgrounds.
        second.pause().stop();
        recorder.awaitSize(4);
        assertEquals(Arrays.asList("backgrounded", "background"), recorder.events.subList(2, 4));
    }

    @Test
    public void killSwitchSkipsLifecycleListeners() throws Exception {
        Recorder recorder = startAndListen();
        Set<WatchdogThread> watching = watchdogs();
        // With the kill switch on, showing an activity reaches no listener and starts no watchdog.
        Apptimize.callChecker.setEnabled(true);
        try {
            ActivityController<Activity> controller = show();
            assertTrue(recorder.events.isEmpty());
            Set<WatchdogThread> started = watchdogs();
            started.removeAll(watching);
            assertTrue(started.isEmpty());
            Apptimize.callChecker.setEnabled(false);
            // After the switch is turned off, stopping still delivers exactly the two background
            // events.
            controller.pause().stop();
            recorder.awaitSize(2);
            assertEquals(Arrays.asList("backgrounded", "background"), recorder.events);
        } finally {
            Apptimize.callChecker.setEnabled(false);
        }
    }

    @Test
    public void taskRunnerRunsTasksOnTheMainThreadForTheBoundActivity() throws Exception {
        final ActivityTaskRunner runner = new ActivityTaskRunner();
        Activity a = show().get();
        Activity b = show().get();
        final List<String> runs = new CopyOnWriteArrayList<String>();
        // With no activity bound the task does not run; binding a runs it on the main thread.
        runner.runGuarded(task("1", runs, a));
        assertTrue(runs.isEmpty());
        runner.bindActivity(a);
        assertEquals(Arrays.asList("1a"), runs);

        // From another thread the task is posted to the main looper, so it runs only once the
        // looper is idled, without "!".
        Thread other = new Thread(() -> runner.runGuarded(task("2", runs, a)));
        other.start();
        other.join();
        assertEquals(1, runs.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1a", "2a"), runs);

        runner.bindActivity(b);
        other = new Thread(() -> runner.runGuarded(task("3", runs, a)));
        other.start();
        other.join();
        // The task posted while b was bound does not run after b is unbound; it runs with a once a
        // is bound.
        runner.unbindActivity(b);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, runs.size());
        runner.bindActivity(a);
        assertEquals(Arrays.asList("1a", "2a", "3a"), runs);
    }
}
