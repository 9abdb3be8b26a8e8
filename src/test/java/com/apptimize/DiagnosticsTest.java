/*
 * Tests of the diagnostic paths: error codes reported by the SDK's error reporter or by an
 * EventTracker2 become stored events, the Logger delivers JSON entries to one listener and buffers
 * them while none is set, debug tracing logs where it tried to open its file, and metric tasks
 * reach the core's event listeners. stored counts pending events by matching the serialized form
 * {"":"NAME"}. reset clears the listener and the static debug flags after each test, so they
 * cannot leak into later tests.
 */
package com.apptimize;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * Entries are kept as strings, and the list is concurrent because entries may arrive from
     * other threads while waitFor iterates.
     */
    private final List<String> entries = new CopyOnWriteArrayList<String>();

    @After
    public void reset() {
        Logger.clearListener();
        DebugLog.disable();
        Flags.debug = false;
        SdkConfig.debugEnabled = false;
    }

    private void listen() {
        Logger.setListener(new LogListener() {
            @Override
            public void onLogEntry(JSONObject entry) {
                entries.add(entry.toString());
            }
        });
    }

    /**
     * Counts events by substring match on their JSON, so an event is counted once if its text
     * contains {"":"NAME"} anywhere.
     */
    private static int stored(ApptimizeCore core, String name) {
        int count = 0;
        for (JSONObject event : core.getExperimentManager().eventRecorder.loadPendingEvents()) {
            if (event.toString().contains("{\"\":\"" + name + "\"}")) {
                count++;
            }
        }
        return count;
    }

    /**
     * A do-while loop, so the list is checked at least once even when millis is 0, as in
     * debugTraceOpensItsFileUnderTheFilesDir; it returns false on timeout instead of asserting.
     */
    private static boolean waitFor(List<String> list, String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            for (String item : list) {
                if (item.contains(text)) {
                    return true;
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Test
    public void diagnosticsOfTheStartAreStoredAsEvents() {
        ApptimizeCore core = TestHost.start();
        Apptimize.environment.getErrorReporter().report(ErrorCode.SNAPSHOT);
        assertEquals(1, stored(core, "SNAPSHOT"));
    }

    @Test
    public void diagnosticsWaitForTheSinkAndAreRecordedOncePerCode() {
        ApptimizeCore core = TestHost.start();
        EventTracker2 diagnostics = new EventTracker2();
        // Codes logged before a sink is set are held, so nothing is stored yet.
        diagnostics.logEvent(ErrorCode.DEBUG_USER);
        diagnostics.logEvent(ErrorCode.DEBUG_USER);
        assertEquals(0, stored(core, "DEBUG_USER"));
        // Setting the sink stores the held codes; the two DEBUG_USER calls produce a single event.
        diagnostics.setSink(core.getExperimentManager());
        assertEquals(1, stored(core, "DEBUG_USER"));
        diagnostics.logEvent(ErrorCode.VARIABLE_MISMATCH);
        diagnostics.logEvent(ErrorCode.VARIABLE_MISMATCH);
        // Later duplicates, including a DEBUG_USER that was already recorded, add nothing: each
        // code is stored once.
        diagnostics.logEvent(ErrorCode.DEBUG_USER);
        assertEquals(1, stored(core, "VARIABLE_MISMATCH"));
        assertEquals(1, stored(core, "DEBUG_USER"));
    }

    @Test
    public void loggerHandsEntriesToItsListener() {
        TestHost.start();
        listen();
        Logger3.error("DiagnosticsTest", "diag-entry");
        assertTrue(entries.contains("{\"\":{\"\":\"diag-entry\"}}"));
        Logger.clearListener();
        // Without a listener, log returns false and the entry does not reach the list.
        assertFalse(Logger.log("DiagnosticsTest", "unheard", null, null));
        assertFalse(entries.contains("{\"\":{\"\":\"unheard\"}}"));
    }

    @Test
    public void loggerBufferKeepsTheLastHundredEntries() {
        // 150 entries are logged while no listener is set; flushing delivers only the last 100,
        // numbers 50 to 149, so 49 is gone and 148 is kept.
        for (int i = 0; i < 150; i++) {
            Logger.log("DiagnosticsTest", "buffered-" + i, null, i == 149 ? new IllegalStateException("x") : null);
        }
        listen();
        Logger.flushBuffer();
        assertEquals(100, entries.size());
        assertFalse(entries.contains("{\"\":{\"\":\"buffered-49\"}}"));
        assertTrue(entries.contains("{\"\":{\"\":\"buffered-148\"}}"));
        // The last entry carries an exception and is expected as the exception's class name
        // followed by its message.
        assertTrue(entries.contains("{\"\":{\"\":\"java.lang.IllegalStateExceptionx\"}}"));
    }

    @Test
    public void debugTraceOpensItsFileUnderTheFilesDir() throws Exception {
        // Both debug flags must be on for DebugLog to trace; reset turns them off again.
        Flags.debug = true;
        SdkConfig.debugEnabled = true;
        TestHost.start();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        DebugLog.init(Apptimize.environment, RuntimeEnvironment.getApplication());
        listen();
        boolean reported = false;
        long end = System.currentTimeMillis() + 5000;
        // Retries for up to five seconds: each round traces, clears the list and flushes the
        // buffer, then checks once for a FileNotFoundException entry naming the files dir.
        while (!reported && System.currentTimeMillis() < end) {
            DebugLog.logWithStack("trace");
            entries.clear();
            Logger.flushBuffer();
            // org.json escapes "/" as "\/" in toString, so a path such as /data/files must be
            // searched for as \/data\/files.
            reported = waitFor(entries, "FileNotFoundException" + files.getPath().replace("/", "\\/"), 0);
        }
        assertTrue(reported);
    }

    @Test
    public void metricTasksTrackThroughTheCore() throws Exception {
        ApptimizeCore core = TestHost.start();
        final List<String> events = new CopyOnWriteArrayList<String>();
        core.getExperimentManager().addEventListener(new MetricsListener() {
            @Override
            public void onTestAccessed(long testId) {
            }

            @Override
            public void onEvent(String name, EventValue value, Map<String, Object> attributes) {
                events.add(name + attributes);
            }
        });
        // A task without a name tracks nothing.
        new MetricTrackingTask(null).run();
        assertTrue(events.isEmpty());
        // A named task reaches the listener by the time run returns, with no attributes, so it
        // prints as "m-track{}".
        new MetricTrackingTask("m-track").run();
        assertTrue(events.contains("m-track{}"));
        new MetricValueTask("m-value", 3.5).run();
        // The value arrives under an empty attribute key, printing as {=3.5}, and may come later,
        // hence the five-second wait.
        assertTrue(waitFor(events, "m-value{=3.5}", 5000));
    }
}
