package com.apptimize;

class LongPair {
    final LongStore store;

    long first;
    long second;

    LongPair(LongStore store, long first, long second) {
        this.store = store;
        this.first = first;
        this.second = second;
    }
}
