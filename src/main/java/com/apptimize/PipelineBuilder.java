package com.apptimize;

import java.lang.reflect.Method;

/**
 * The Logger2Builder under the names the queue and the experiment manager call: register, then build over the
 * environment's channel.
 */
class PipelineBuilder extends Logger2Builder {
    PipelineBuilder(Object target) {
        super(target);
    }

    PipelineBuilder register(String name, Method method) {
        bind(name, method);
        return this;
    }

    Logger2 build(SdkEnvironment environment) {
        return attach(environment);
    }
}
