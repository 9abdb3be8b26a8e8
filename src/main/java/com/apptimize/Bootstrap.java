package com.apptimize;

class Bootstrap {
    // Both hook manager flags start cleared when this class loads.
    static {
        MethodHookManager.started = false;
        MethodHookManager.enabledCheck = false;
    }

    private Bootstrap() {}

    private static void enable(String className) {
        MethodHookManager.runGcIfNeeded();
        MethodHookManager.enabledCheck = true;
    }
}
