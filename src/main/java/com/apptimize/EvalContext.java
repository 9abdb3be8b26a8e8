/*
 * One instance builds and holds the shared pieces, each made once, and every getter returns the
 * same object each time. Only the Android context, diagnostics, channel, settings and environment
 * come from outside.
 */
package com.apptimize;

import android.content.Context;
import android.os.Looper;

// The context the parts of the library share: clock, timers, settings, environment, session, error reports.
public class EvalContext {
    private final Context context;
    private final TimerFactory timerFactory = new TimerFactory();
    /**
     * Field initializers run in declaration order, so the timer factory exists before the clock
     * that takes it, and the clock before the session; reordering these lines would pass null.
     */
    private final Clock clock = new Clock(timerFactory);
    private final SessionInfo session = new SessionInfo(clock);
    private final ThreadChecker threadChecker = new ThreadChecker();
    private final ConfigSnapshot configSnapshot = new ConfigSnapshot();
    private final ErrorReporter errorReporter;
    private final SdkSettings settings;
    private final SdkEnvironment environment;
    private final ProcessChannel channel;

    public EvalContext(Context context, EventTracker2 diagnostics, ProcessChannel channel, SdkSettings settings, SdkEnvironment environment) {
        this.context = context;
        this.errorReporter = new ErrorReporter(diagnostics);
        this.channel = channel;
        this.settings = settings;
        this.environment = environment;
    }

    public TimerFactory getTimerFactory() {
        return timerFactory;
    }

    public Clock clock() {
        return clock;
    }

    public Looper getLooper() {
        // The main looper of the given Android context, looked up on every call.
        return context.getMainLooper();
    }

    public ConfigSnapshot getConfigSnapshot() {
        return configSnapshot;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public SdkSettings getSettings() {
        return settings;
    }

    public SdkEnvironment getEnvironment() {
        return environment;
    }

    public SessionInfo getSession() {
        return session;
    }

    public ThreadChecker getThreadChecker() {
        return threadChecker;
    }

    public ProcessChannel getChannel() {
        return channel;
    }
}
