/*
 * Keeps at most one watchdog thread held in its slot while the app is in the foreground, and
 * captures stack dumps of threads. The constructor stores the listener statically, then registers
 * for app state changes. onBackground stops the held thread, and onForeground starts one. Start
 * and stop both go through one atomic reference, so a start while a thread is held does nothing.
 * captureThreads is static and independent of that state: it collects every thread's stack, splits
 * the threads into a reported group and an ignored group, and formats each group in comparator
 * order.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Looper;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class ThreadWatchdog implements AppStateListener {
	private static final String[] messages;

    static {
        // Each message is decoded at class load with a rotating XOR mask.
        String[] encoded = {"", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 87;
                        break;
                    case 1:
                        mask = 33;
                        break;
                    case 2:
                        mask = 87;
                        break;
                    case 3:
                        mask = 24;
                        break;
                    default:
                        mask = 41;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        messages = decoded;
    }

    static final String tag = ThreadWatchdog.class.getSimpleName();
    private static final String threadClassName = WatchdogThread.class.getName();
    /**
     * Static, so building another instance replaces the listener for every instance.
     */
    static WatchdogListener listener;

    /**
     * Orders the threads in both report maps. TreeMap uses this comparator for key equality, so
     * threads it ranks as equal would collapse into one entry.
     */
    private static Comparator<Thread> threadOrder = new ThreadComparator();
    /**
     * Holds the current watchdog thread, or null when none is held. compareAndSet and getAndSet
     * stop two concurrent starts from both launching a thread.
     */
    private AtomicReference<WatchdogThread> watchdogThread = new AtomicReference<WatchdogThread>(null);

    public ThreadWatchdog(WatchdogListener listener, AppStateTracker activitySource) {
        Logger3.verbose(tag, messages[4]);

        ThreadWatchdog.listener = listener;
        // With no state source, the watchdog starts at once, and unless singlePass is set the
        // constructor returns without registering.
        if (activitySource == null) {
            startWatchdog();
            if (!Apptimize.singlePass) {
                return;
            }
        }
        activitySource.addListener(this);
        // Starts only if the app is already in the foreground; otherwise the first onForeground
        // call starts it.
        if (!activitySource.isInBackground()) {
            startWatchdog();
        }
    }

    @Override
    public void onBackground() {
        stopWatchdog();
    }

    @Override
    public void onForeground(Activity activity) {
        startWatchdog();
    }

    private void startWatchdog() {
        // A new thread object, built with 5000, is created on every call but is started only if
        // the slot was empty.
        WatchdogThread newThread = new WatchdogThread(this, 5000);
        if (watchdogThread.compareAndSet(null, newThread)) {
            Logger3.verbose(tag, messages[2]);

            newThread.setName(messages[1]);
            newThread.start();
        }
    }

    private void stopWatchdog() {
        // The slot is cleared before the old thread is shut down, so a later start can launch a
        // fresh thread while the old one is still finishing.
        WatchdogThread oldThread = watchdogThread.getAndSet(null);
        if (oldThread != null) {
            Logger3.verbose(tag, messages[0]);

            oldThread.shutdown();
            // The interrupt also wakes the thread if it is blocked in sleep, wait or join.
            oldThread.interrupt();
        }
    }

    /**
     * Captures the stack traces of all threads, always including the main thread. Threads whose id is in the
     * given set, or whose stack contains the watchdog thread class, are reported separately from the others.
     */
    static ThreadReport captureThreads(Set<Long> blacklist) {
        final boolean b = Apptimize.singlePass;
        // The main thread comes from the main Looper. It stays null when there is no main looper,
        // and then no thread is added or treated as main.
        Thread mainThread = Looper.getMainLooper() == null ? null : Looper.getMainLooper().getThread();

        Map<Thread, StackTraceElement[]> threadmap = Thread.getAllStackTraces();
        if (mainThread != null && !threadmap.containsKey(mainThread)) {
            // Always add the main thread even if it's not in the list
            threadmap.put(mainThread, mainThread.getStackTrace());
        }

        Map<Thread, String> contents = new TreeMap<Thread, String>(threadOrder);
        Map<Thread, String> ignoredContents = new TreeMap<Thread, String>(threadOrder);

        // One flag object is reused for every thread; formatStackTrace resets it to false before
        // it scans each stack.
        AtomicBoolean containsWatchdogClass = new AtomicBoolean();
        for (Map.Entry<Thread, StackTraceElement[]> entry : threadmap.entrySet()) {
            // Skip threads that no longer have any stack trace elements
            if (entry.getValue() != null && entry.getValue().length > 0) {
                String content = formatStackTrace(entry.getValue(), containsWatchdogClass);
                // A thread goes to the ignored group if its id is in blacklist or its stack passes
                // through the watchdog thread class, which keeps the watchdog's own thread out of
                // the main report. For example, blacklist {7} sends thread 7 to ignoredContents.
                if (blacklist.contains(entry.getKey().getId()) || containsWatchdogClass.get()) {
                    ignoredContents.put(entry.getKey(), content);
                    // With singlePass set, an ignored thread is also copied into the reported
                    // group.
                    if (b) {
                        contents.put(entry.getKey(), content);
                    }
                } else {
                    contents.put(entry.getKey(), content);
                }
            }

            // With singlePass set, only the first map entry is examined.
            if (b) {
                break;
            }
        }

        // Both groups are formatted the same way. The report carries each text with its entry
        // count, and threads with empty stacks count in neither group.
        String profile = formatThreads(contents, mainThread);
        String ignoredProfile = formatThreads(ignoredContents, mainThread);
        return new ThreadReport(profile, contents.size(), ignoredProfile, ignoredContents.size());
    }

    private static String formatThreads(Map<Thread, String> bodies, Thread mainThread) {
        final boolean b = Apptimize.singlePass;
        StringBuilder profile = new StringBuilder();
        // Entries come out in threadOrder, and entries with an empty body produce no output.
        for (Map.Entry<Thread, String> entry : bodies.entrySet()) {
            // Add the full stack trace information.
            if (entry.getValue() != null && entry.getValue().length() > 0) {
                // Add the thread name into the block.
                if (entry.getKey() == mainThread) {
                    profile.append("");
                }
                profile.append(describeThread(entry.getKey()));
                profile.append("");

                profile.append(entry.getValue());
                profile.append("");
            }
            if (b) {
                break;
            }
        }
        return profile.toString();
    }

    private static String describeThread(Thread thread) {
        // Joins the name and state with a space; a thread named main that is running gives "main
        // RUNNABLE".
        return thread.getName() + ' ' + thread.getState();
    }

    /**
     * Joins the frames of a stack trace and flags whether the watchdog thread class appears in it.
     */
    private static String formatStackTrace(StackTraceElement[] stack, AtomicBoolean containsWatchdogClass) {
        final boolean b = Apptimize.singlePass;
        // The flag is reset before the early return, so an empty stack never carries over a true
        // left by the previous thread.
        containsWatchdogClass.set(false);

        if (stack == null || stack.length == 0) {
            return "";
        }

        StringBuilder profile = new StringBuilder();
        for (StackTraceElement frame : stack) {
            // The separator goes between frames, never before the first, so three frames get two
            // separators.
            if (profile.length() > 0) {
                profile.append(messages[3]);
            }
            // Only an exact class-name match sets the flag; frames from nested or other classes do
            // not.
            if (frame.getClassName().equals(threadClassName)) {
                containsWatchdogClass.set(true);
            }
            profile.append(frame.toString());

            // With singlePass set, only the first frame is kept.
            if (b) {
                break;
            }
        }
        return profile.toString();
    }
}
