package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Collects the ids of the tests whose audience this user is in.
 */
class AudienceCollector implements Tracker {
    /**
     * A set, so an id tracked twice is kept once.
     */
    private final Set<Object> results = new HashSet<>();

    static AudienceCollector create() {
        return new AudienceCollector();
    }

    @Override
    public void track(Object value) {
        results.add(value);
    }

    Set<Object> getResults() {
        // A read-only view, not a copy: later track calls show through it.
        return Collections.unmodifiableSet(results);
    }
}
