/*
 * Each change to the counters, the values or the set of tests run replaces the snapshot with one
 * whose version is one higher. The replacement keeps the old snapshot's experiments.
 * updateExperiments replaces the experiments and raises the version the same way. markUploaded
 * records the highest version uploaded, so comparing getUploadedVersion with the snapshot's
 * version shows whether anything is new. After shutdown, counters, values and tests stop changing.
 * Every path to the fields runs under the object's lock.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// event counters and values, the tests run, and the version of the stats last uploaded
class StatsTracker {
    private final Map<String, Double> counters = new HashMap<String, Double>();
    private final Map<String, Double> values = new HashMap<String, Double>();
    private final Set<Long> testsRun = new HashSet<Long>();
    private ExperimentSnapshot2 snapshot = new ExperimentSnapshot2();
    private long uploadedVersion = 0;
    private boolean shutdown = false;

    synchronized ExperimentSnapshot2 getSnapshot() {
        return snapshot;
    }

    synchronized long getUploadedVersion() {
        return uploadedVersion;
    }

    synchronized void markUploaded(ExperimentSnapshot2 uploaded) {
        // max keeps the mark from moving back: uploading version 3 after version 5 leaves 5.
        uploadedVersion = Math.max(uploadedVersion, uploaded.getVersion());
    }

    synchronized void updateExperiments(Map<Long, ExperimentModel> experimentsById, List<ExperimentModel> experiments) {
        snapshot = new ExperimentSnapshot2(experimentsById, experiments, snapshot.getVersion() + 1);
    }

    synchronized void recordTest(long testId) {
        // A test id already in the set changes nothing and leaves the version alone; only a new id
        // bumps it.
        if (!shutdown && testsRun.add(testId)) {
            bumpVersion();
        }
    }

    synchronized void increment(String name, double amount) {
        if (shutdown) {
            return;
        }
        Double total = counters.get(name);
        // A missing counter starts at zero: increment("a", 2) twice gives 4.0 and bumps the
        // version twice.
        counters.put(name, (total == null ? 0.0 : total) + amount);
        bumpVersion();
    }

    synchronized void setValue(String name, double value) {
        if (shutdown) {
            return;
        }
        values.put(name, value);
        bumpVersion();
    }

    synchronized void shutdown() {
        shutdown = true;
    }

    private void bumpVersion() {
        // A new snapshot object is made instead of changing the old one, so the tracker never
        // alters a snapshot it already handed out.
        snapshot = new ExperimentSnapshot2(snapshot.getExperimentsById(), snapshot.getExperiments(), snapshot.getVersion() + 1);
    }
}
