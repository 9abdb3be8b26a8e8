/*
 * Immutable pair of string-keyed maps, each copied into an unmodifiable map when constructed, so
 * later changes to the caller's maps do not show through; the no-argument form holds two empty
 * maps. Equality compares both maps.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Remote data for map-join conditions: the URL template of each join key, and the records
 * fetched for each resolved URL.
 */
public class ProviderState {
    private final Map<String, String> keyUrls;
    private final Map<String, Object> urlValues;

    public ProviderState() {
        this(Collections.<String, String>emptyMap(), Collections.<String, Object>emptyMap());
    }

    public ProviderState(Map<String, String> keyUrls, Map<String, Object> urlValues) {
        this.keyUrls = Collections.unmodifiableMap(new HashMap<>(keyUrls));
        this.urlValues = Collections.unmodifiableMap(new HashMap<>(urlValues));
    }

    public Map<String, String> getKeyUrls() {
        return keyUrls;
    }

    public Map<String, Object> getUrlValues() {
        return urlValues;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProviderState
                && keyUrls.equals(((ProviderState) other).keyUrls)
                && urlValues.equals(((ProviderState) other).urlValues);
    }

    @Override
    public int hashCode() {
        // Hashes only keyUrls, which equal states always share, so equals and hashCode stay
        // consistent; states differing only in urlValues collide.
        return keyUrls.hashCode();
    }
}
