/*
 * Robolectric tests that drive the SDK's device helpers against a simulated app: startup facts and
 * the kill-switch guard, clipboard and main-thread helpers, the LocalStateCache crash guard and
 * snapshot files, the StateManager rollout gate, the pid file, LongValueStore and LruMap,
 * DelayedTask and the thread watchdog. Every test starts as a fresh install, because newInstall
 * sets the package version to "2.1" and nulls DeviceUtils' cached static fields through
 * reflection, so first-run, version-change and debuggable are computed again. release turns the
 * kill switch off, since Apptimize's static fields outlive a single test.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A concurrent list, because the tracker may be called from worker threads while a test reads
     * the list.
     */
    private final List<ErrorCode> reported = new CopyOnWriteArrayList<ErrorCode>();
    /**
     * An evaluation context whose tracker only records the error codes it is given, so
     * crashGuardKeepsTheServerListForTheNextStart can assert exactly which codes were reported.
     */
    private final EvalContext context = new EvalContext(app, new EventTracker2() {
        @Override
        public void logEventWithData(ErrorCode code, Map<String, Object> data) {
            reported.add(code);
        }
    }, null, new SdkSettings(true, false), new SdkEnvironment("device", "1", false));

    @Before
    public void newInstall() throws Exception {
        // Sets the version in the shadow package manager, so the version read at start is "2.1",
        // as startUsesDeviceFactsGateAndKillSwitch and deviceFacts assert.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1";
        // Without this, a value cached by an earlier test would be reused; for example, isFirstRun
        // would stay false after another test had started the SDK.
        forget("firstRun", "versionChanged", "debuggable");
        DeviceUtils.storeCustomerUserId(app, null);
    }

    @After
    public void release() {
        DeviceUtils.storeCustomerUserId(app, null);
        // callChecker may still be null here, for example in a test that never starts the SDK, so
        // it is checked before use.
        if (Apptimize.callChecker != null) {
            Apptimize.callChecker.setEnabled(false);
        }
    }

    /**
     * Each name must be a declared field of DeviceUtils, or getDeclaredField throws
     * NoSuchFieldException and the test fails; a null target works only because the fields are
     * static.
     */
    static void forget(String... names) throws Exception {
        for (String name : names) {
            Field field = DeviceUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Polls up to 200 times with a 50 ms sleep, about ten seconds in all, and idles the main
     * looper on each round so that posted work can run; the final assert fails the test on
     * timeout.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static JSONObject list(Object... ids) throws JSONException {
        // Builds {"": [ids...]}, the shape these tests pass to updateFromJson as the server list.
        return new JSONObject().put("", new JSONArray(Arrays.asList(ids)));
    }

    @Test
    public void startUsesDeviceFactsGateAndKillSwitch() throws Exception {
        File crash = SnapshotStorage.getFile(app, "crash");
        Files.write(crash.toPath(), "boom".getBytes());
        ApptimizeCore core = TestHost.start();
        // UUID.fromString throws IllegalArgumentException unless the device id is in UUID form, so
        // this call works as an assertion.
        UUID.fromString(Apptimize.environment.getEnvironment().getDeviceId());
        assertEquals("2.1", Apptimize.environment.getEnvironment().getAppVersion());
        assertFalse(DeviceUtils.isFirstRun(app, null));
        assertTrue(DeviceUtils.isVersionChanged(app, null));
        // After a start on a fresh install the test expects state value 2.
        assertEquals(2, StateManager.getStateValue());
        assertFalse(crash.exists());

        // Clearing the cached flags simulates a second launch; with the version still "2.1",
        // isVersionChanged must now be false.
        forget("firstRun", "versionChanged");
        // the next launch reads the id back from storage
        core = TestHost.start();
        assertEquals(DeviceUtils.loadStoredToken(app, null), Apptimize.environment.getEnvironment().getDeviceId());
        assertFalse(DeviceUtils.isVersionChanged(app, null));
        LocalStateCache guard = Apptimize.callChecker;
        // The core is enabled while the guard, the kill switch, starts out disabled.
        assertTrue(core.isEnabled());
        assertFalse(guard.isEnabled());

        // A server list that contains this device's user id turns the guard on; the test then
        // expects metricsTracker to be replaced by a different, disabled instance.
        guard.updateFromJson(list(FileUtils.getUserId()));
        assertTrue(guard.isEnabled());
        assertNotSame(core, Apptimize.metricsTracker);
        assertFalse(Apptimize.metricsTracker.isEnabled());

        AtomicInteger started = new AtomicInteger();
        AtomicInteger backgrounded = new AtomicInteger();
        new ActivityTracker(new LifecycleMonitor(app), Apptimize.environment, guard).addListener(new ActivityListener() {
            public void onAppStarted(Activity activity) {
                started.incrementAndGet();
            }

            public void onAppResumed(Activity activity) {
            }

            public void onAppBackgrounded() {
                backgrounded.incrementAndGet();
            }
        });
        // While the guard is enabled, the listener added above must not hear the start, so started
        // stays 0.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(0, started.get());
        // Turning the mode off is asynchronous, hence waitFor; once the guard is off, stopping the
        // activity must reach onAppBackgrounded exactly once.
        new SetModeTask(false).run();
        waitFor(() -> !guard.isEnabled());
        activity.pause().stop();
        waitFor(() -> backgrounded.get() == 1);
    }

    @Test
    public void deviceFacts() throws Exception {
        // No start has run since newInstall cleared the cache, so this is still a first run.
        assertTrue(DeviceUtils.isFirstRun(app, null));
        assertEquals("2.1", DeviceUtils.buildDeviceJson(app, true).get(""));
        assertFalse(DeviceUtils.isDebuggable(app, null));
        // The debuggable result is cached, so it must be forgotten before the flag changes, or the
        // earlier false would be returned.
        forget("debuggable");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(DeviceUtils.isDebuggable(app, null));

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "copied"));
        AtomicReference<String> text = new AtomicReference<String>();
        AtomicReference<Thread> ranOn = new AtomicReference<Thread>();
        // The worker reads the clipboard off the main thread and posts a task that records which
        // thread runs it.
        Thread worker = new Thread(() -> {
            text.set(DeviceUtils.getClipboardText(app));
            DeviceUtils.runOnMainThread(new BaseTask() {
                public void run() {
                    ranOn.set(Thread.currentThread());
                }
            });
        });
        worker.start();
        // Bounded join, so a hung worker cannot block the test for more than five seconds.
        worker.join(5000);
        assertEquals("copied", text.get());
        // The test expects null from the call made on the test thread after the worker's read.
        assertNull(DeviceUtils.getClipboardText(app));
        // waitFor idles the main looper, which is what lets the posted task run; it must run on
        // the main looper's thread.
        waitFor(() -> ranOn.get() != null);
        assertSame(Looper.getMainLooper().getThread(), ranOn.get());
    }

    @Test
    public void crashGuardKeepsTheServerListForTheNextStart() throws Exception {
        // The test expects a cache built with false as its third argument to return true from log,
        // and one built with true to return false, report itself unavailable and refuse
        // writeCacheFile.
        LocalStateCache singleProcess = new LocalStateCache(app, context, false, false);
        assertTrue(singleProcess.log(ApptimizeOptions.LogLevel.INFO, "tag", "blocked"));
        LocalStateCache cache = new LocalStateCache(app, context, true, false);
        assertFalse(cache.log(ApptimizeOptions.LogLevel.INFO, "tag", "runs"));
        assertTrue(cache.isUnavailable());
        assertFalse(cache.writeCacheFile("42"));

        // The list written by one instance is read back by a cache created afterwards, which is
        // then enabled; reportPending sends DEBUG_USER exactly once through the context's tracker.
        singleProcess.updateFromJson(list(FileUtils.getUserId()));
        LocalStateCache next = new LocalStateCache(app, context, true, false);
        assertTrue(next.isEnabled());
        next.reportPending(context);
        assertEquals(Arrays.asList(ErrorCode.DEBUG_USER), reported);
        // A list without this user's id leaves a new cache disabled.
        singleProcess.updateFromJson(list("other"));
        assertFalse(new LocalStateCache(app, context, true, true).isEnabled());

        File record = SnapshotStorage.getFile(app, "record");
        Files.write(record.toPath(), "details".getBytes());
        // readBackup leaves the file in place, while consumeSnapshot returns it once and a second
        // consume returns null.
        assertEquals("details", SnapshotStorage.readBackup(app, context, "record").getDetails());
        assertEquals("details", SnapshotStorage.consumeSnapshot(app, context, "record").getDetails());
        assertNull(SnapshotStorage.consumeSnapshot(app, context, "record"));
    }

    @Test
    public void rolloutGate() {
        String heldBack = "00000000-0000-0000-0000-00000fffffff";
        // A key that does not parse gives state 1 whatever the gate says.
        StateManager.refreshState(app, "not-a-key", new DeveloperModeGate(true));
        assertEquals(1, StateManager.getStateValue());
        // For this key a gate built with false gives state 3 and a disabled SDK; the same key with
        // a gate built with true is enabled.
        StateManager.refreshState(app, heldBack, new DeveloperModeGate(false));
        assertEquals(3, StateManager.getStateValue());
        assertFalse(StateManager.isEnabled());
        StateManager.refreshState(app, heldBack, new DeveloperModeGate(true));
        assertTrue(StateManager.isEnabled());
        StateManager.refreshState(app, "00000000-0000-0000-0000-000000000000", new DeveloperModeGate(false));
        assertEquals(2, StateManager.getStateValue());
    }

    @Test
    public void pidFileWritesThePidUnderLock() throws Exception {
        File file = new File(app.getFilesDir(), "pid");
        PidFile pid = new PidFile(file);
        // start is expected to write the current pid as decimal text; the test also expects a
        // second stop, and a start after stop, to complete without an exception.
        pid.start();
        assertEquals(String.valueOf(android.os.Process.myPid()), new String(Files.readAllBytes(file.toPath())));
        pid.stop();
        pid.stop();
        pid.start();
        pid.stop();
    }

    @Test
    public void longValueStoreAndLruMap() throws Exception {
        LongValueStore store = new LongValueStore();
        // updateValues returns true when it changes the store; addIfAbsent keeps only the first
        // value for a key, so 9 stays for id 1 and 8 is rejected.
        assertTrue(store.updateValues(new HashSet<Long>(Arrays.asList(1L, 2L)), 5L));
        assertTrue(store.addIfAbsent(1L, 0L, 9L));
        assertFalse(store.addIfAbsent(1L, 0L, 8L));
        assertTrue(store.addIfAbsent(3L, 0L, 7L));
        // Trace: id 1 keeps its existing 5, id 2 is dropped because it is not in the set, and id 4
        // is added with 6; in the secondary group, 3 is dropped and 1 keeps 9. Repeating the call
        // changes nothing, so it returns false.
        assertTrue(store.updateValues(new HashSet<Long>(Arrays.asList(1L, 4L)), 6L));
        Map<Long, Long> primary = new HashMap<Long, Long>();
        primary.put(1L, 5L);
        primary.put(4L, 6L);
        assertEquals(primary, store.getPrimary());
        assertEquals(Collections.singletonMap(1L, 9L), store.getSecondary());
        assertFalse(store.updateValues(new HashSet<Long>(Arrays.asList(1L, 4L)), 6L));
        // both groups are written under the same (empty) key, so the secondary one is read back twice
        LongValueStore back = LongValueStore.fromJson(store.toJson());
        assertEquals(store.getSecondary(), back.getPrimary());
        assertEquals(store.getSecondary(), back.getSecondary());
        try {
            // A group whose content is not in the expected shape must throw JSONException; fail()
            // catches the case where no exception is thrown.
            LongValueStore.fromJson(new JSONObject("{\"\":{\"x\":1}}"));
            fail();
        } catch (JSONException expected) {
        }

        // With capacity 2, putting "c" evicts "a", the least recently used entry, and keySet
        // iterates from oldest to newest.
        LruMap<String, Integer> map = new LruMap<String, Integer>(2);
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        assertEquals(Arrays.asList("b", "c"), new ArrayList<String>(map.keySet()));
    }

    @Test
    public void delayedTaskKeepsTheEarliestRunAndStopsWhenCancelled() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        DelayedTask task = new TimerFactory().createTask(new BaseTask() {
            public void run() {
                runs.incrementAndGet();
            }
        });
        // The second schedule keeps the earlier 100 ms run, so the task runs once well before ten
        // seconds.
        task.schedule(100);
        task.schedule(10000);
        waitFor(() -> runs.get() == 1);
        task.schedule(10000);
        // runNow runs the task at once, despite the pending ten-second schedule.
        task.runNow();
        waitFor(() -> runs.get() == 2);
        task.schedule(100);
        // After cancel, the test expects no further run within 300 ms, even when runNow follows.
        task.cancel();
        task.runNow();
        Thread.sleep(300);
        assertEquals(2, runs.get());
    }

    @Test
    public void watchdogReportsABlockedMainThread() throws Exception {
        List<ThreadReport> reports = new CopyOnWriteArrayList<ThreadReport>();
        List<AppStateListener> states = new CopyOnWriteArrayList<AppStateListener>();
        // The watchdog reports through a callback that collects its reports; the stub tracker says
        // the app is in the foreground and keeps the listener so the finally block can send it to
        // the background.
        new ThreadWatchdog((millis, report) -> reports.add(report), new AppStateTracker() {
            public void addListener(AppStateListener listener) {
                states.add(listener);
            }

            public boolean isInBackground() {
                return false;
            }
        });
        try {
            // The test thread sleeps for up to eight seconds without idling the main looper, which
            // the watchdog is expected to report as a blocked main thread.
            for (int i = 0; i < 80 && reports.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertFalse(reports.isEmpty());
            assertTrue(reports.get(0).threadCount >= 1);
            assertTrue(reports.get(0).profile.contains(Thread.currentThread().getName()));
            // The watchdog's own thread must appear only in ignoredProfile, never in profile.
            assertFalse(reports.get(0).profile.contains(WatchdogThread.class.getName()));
            assertTrue(reports.get(0).ignoredProfile.contains(WatchdogThread.class.getName()));
        } finally {
            // Sending the listener to the background and idling the looper are there to let the
            // watchdog wind down before the next test.
            states.get(0).onBackground();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
