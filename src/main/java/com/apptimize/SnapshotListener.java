/*
 * Receives snapshot events and change notifications that carry a ViewTracker2.
 */
package com.apptimize;

public interface SnapshotListener {

    void onSnapshot(SnapshotEvent event);

    void onChange(ViewTracker2 tracker);
}
