package com.apptimize;

import java.lang.reflect.Method;

/**
 * Builds the Logger2 of the event queue and the experiment manager: register binds a name to one of the receiver's
 * methods, build attaches the bound methods to the environment.
 */
class PipelineBuilder extends Logger2Builder {
    PipelineBuilder(Object target) {
        super(target);
    }

    /**
     * Returns this so registrations can be chained before build.
     */
    PipelineBuilder register(String name, Method method) {
        bind(name, method);
        return this;
    }

    Logger2 build(SdkEnvironment environment) {
        return attach(environment);
    }
}
