package com.apptimize;

import java.util.Map;

/**
 * Turns the feature key definitions of a configuration into on/off values for a context.
 */
public interface KeyResolver {
    /**
     * Evaluates each key's condition against the given context.
     */
    void resolve(Map<String, Condition> keyDefinitions, ExperimentContext context);

    Map<String, Boolean> getKeys();
}
