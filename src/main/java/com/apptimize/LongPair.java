/*
 * Two mutable long values bound to a fixed LongValueStore.
 */
package com.apptimize;

class LongPair {
    final LongValueStore store;

    long first;
    long second;

    LongPair(LongValueStore store, long first, long second) {
        this.store = store;
        this.first = first;
        this.second = second;
    }
}
