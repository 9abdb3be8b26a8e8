package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds names to methods of a receiver and attaches them to a channel as a {@link Logger2}.
 */
class Logger2Builder {
    private final Object receiver;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    Logger2Builder(Object receiver) {
        this.receiver = receiver;
    }

    Logger2Builder bind(String name, Method method) {
        // Lets non-public methods be invoked by reflection.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    Logger2 attach(Object channel) {
        // The invoker and the sink both get the methods bound so far; the sink takes its own copy.
        return new Logger2(new MethodInvoker(receiver, methods), LogSink.open(receiver, methods, channel));
    }
}
