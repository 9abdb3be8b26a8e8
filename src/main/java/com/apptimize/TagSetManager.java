/*
 * Holds a map of named tag sets and a list of UserGroupListener. getTagSets hands out a read-only
 * copy of the map, taken under the lock, so later changes to the map do not show in it; the sets
 * inside are the same objects. Each call to getSource makes a new UpdateSource on the shared work
 * pool, and getResolver makes a TagSetView over this manager.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps named sets of tags.
 */
public class TagSetManager {
    private final Map<String, Set<String>> tagSets = new HashMap<String, Set<String>>();
    /**
     * Copy-on-write, so listeners can be added while others iterate over the list without locking.
     */
    private final List<UserGroupListener> listeners = new CopyOnWriteArrayList<UserGroupListener>();

    void addListener(UserGroupListener listener) {
        listeners.add(listener);
    }

    // the sync step of the tag sets, run in the background
    SyncObserver getSource() {
        return new UpdateSource(ThreadPools.work);
    }

    TagSetView getResolver() {
        return new TagSetView(this);
    }

    public synchronized Map<String, Set<String>> getTagSets() {
        return Collections.unmodifiableMap(new HashMap<String, Set<String>>(tagSets));
    }
}
