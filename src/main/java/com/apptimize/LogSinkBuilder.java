package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds names to methods of a receiver and attaches them to a channel as a {@link LogSink}.
 */
class LogSinkBuilder {
    private final Object receiver;
    private final Map<String, Method> methods = new HashMap<>();

    LogSinkBuilder(Object receiver) {
        this.receiver = receiver;
    }

    LogSinkBuilder bind(String name, Method method) {
        // Lets private and package methods be invoked by reflection.
        method.setAccessible(true);
        // Binding a name a second time replaces the first method.
        methods.put(name, method);
        return this;
    }

    LogSink attach(Object channel) {
        // Each call opens and attaches a new sink.
        return LogSink.open(receiver, methods, channel);
    }
}
