package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Stand-in for the native method-hooking engine, which a JVM cannot load. It keeps the
// registrations and reports the hooks as not active; nothing is intercepted.
public final class MethodHookManager {
    static boolean started = false;
    static boolean enabledCheck = false;
    static boolean hooksEnabled = true;
    static final Map<Method, ProxyHandler> registrations = new HashMap<Method, ProxyHandler>();

    public static boolean isDelegateReady() {
        return false;
    }

    public static boolean isReleaseLoaded() {
        return false;
    }

    public static boolean isQuirkyDevice() {
        return false;
    }

    public static synchronized void registerIfAbsentActive(Method method, ProxyHandler handler) {
        if (!registrations.containsKey(method)) {
            registrations.put(method, handler);
        }
    }

    public static void flushDelegate() {
    }

    public static void enableHooks() {
        hooksEnabled = true;
    }

    public static void disableHooks() {
        hooksEnabled = false;
    }

    public static void runGcIfNeeded() {
    }
}
