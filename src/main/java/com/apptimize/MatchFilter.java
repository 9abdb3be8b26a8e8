package com.apptimize;

/**
 * Decides whether a rule component may be matched against a view path component.
 */
public interface MatchFilter {
    /**
     * rule is the component from the tree; context is the one from the view path.
     */
    boolean accepts(Component rule, Component context);
}
