/*
 * Logs at verbose level the hook's name followed by the watched method's string form.
 */
package com.apptimize;

import java.lang.reflect.Method;

class BindingTracer {
    static final String TAG = BindingTracer.class.getSimpleName();

    static void trace(Hook<?, ?, ?> hook, Method watch) {
        Logger3.verbose(TAG, hook.getName() + watch);
    }
}
