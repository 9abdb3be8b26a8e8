package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Call trampoline: calls the method (first argument) on the receiver (second argument) with as
 * many of the remaining arguments as the method takes.
 */
class CallForwarder {
    static final String TAG = CallForwarder.class.getSimpleName();

    static Object forward(Object method, Object receiver, Object a1, Object a2, Object a3, Object a4,
            Object a5, Object a6, Object a7, Object a8) {
        Method m = (Method) method;
        Object[] all = { a1, a2, a3, a4, a5, a6, a7, a8 };
        // Only as many arguments as the method declares are passed, so the method must take at
        // most eight parameters.
        Object[] args = new Object[m.getParameterTypes().length];
        for (int i = 0; i < args.length; i++) {
            args[i] = ValueWrapper.unwrap(all[i]);
        }
        // Access and target exceptions are logged and yield null, the same as a void or null
        // result.
        try {
            // Allows private and package-private methods to be called.
            m.setAccessible(true);
            return m.invoke(ValueWrapper.unwrap(receiver), args);
        } catch (IllegalAccessException e) {
            Logger3.error(TAG, m.getName(), e);
        } catch (InvocationTargetException e) {
            Logger3.error(TAG, m.getName(), e.getCause());
        }
        return null;
    }
}
