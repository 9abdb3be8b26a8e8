/*
 * Keeps one Record per name, made on its first lookup, each holding a counter that update raises
 * by one.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// counts of recorded results, kept per name
class ConfigSnapshot {
    private final Map<String, Record> records = new HashMap<String, Record>();

    /**
     * Synchronized so that two threads asking for the same new name get the same Record.
     */
    synchronized Record lookup(String name) {
        Record record = records.get(name);
        if (record == null) {
            record = new Record();
            records.put(name, record);
        }
        return record;
    }

    static final class Record {
        final Counter counter = new Counter();

        Counter entry() {
            return counter;
        }
    }

    static final class Counter {
        volatile long value;

        /**
         * Synchronized because value++ on a volatile field is not atomic.
         */
        synchronized void update() {
            value++;
        }
    }
}
