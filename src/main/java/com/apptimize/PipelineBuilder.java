package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the queue's methods by name and makes the Logger2 that mirrors calls to them over the environment's channel.
 */
class PipelineBuilder {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    PipelineBuilder(Object target) {
        this.target = target;
    }

    PipelineBuilder register(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    Logger2 build(SdkEnvironment environment) {
        return new Logger2(new MethodInvoker(target, methods), LogSink.open(target, methods, environment));
    }
}
