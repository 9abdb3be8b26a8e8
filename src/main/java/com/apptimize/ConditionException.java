package com.apptimize;

/**
 * A condition that cannot be resolved, such as a map join whose key has no URL.
 */
public class ConditionException extends RuntimeException {
    /**
     * Unchecked, so it passes through parsing and evaluation without throws clauses.
     */
    public ConditionException(String message) {
        super(message);
    }
}
