/*
 * During a walk, a visited event is recorded only while batches has a batch on top and context is
 * open. Campaigns go into snapshots by name, with the batch's id put into testIdsByName when the
 * batch has one. Experiment entries are appended to inclusions. Every visit returns true. The
 * constructor does not set batches or context, so both must be assigned before the first visit.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Stores the values and visual changes of the batches whose conditions match.
 */
class StoreVisitor extends AcceptAllVisitor2 {
    private final Map<String, Campaign> snapshots;
    private final Map<String, Long> testIdsByName;
    private final List<ExperimentEntry> inclusions;
    private final EvalContext sdkContext;
    ConditionProcessor batches;
    ContextFilter context;

    StoreVisitor(Map<String, Campaign> snapshots, Map<String, Long> testIdsByName, List<ExperimentEntry> inclusions, EvalContext sdkContext) {
        this.snapshots = snapshots;
        this.testIdsByName = testIdsByName;
        this.inclusions = inclusions;
        this.sdkContext = sdkContext;
    }

    @Override
    public boolean visit(Event event) {
        EventBatch batch = batches.peek();
        if (batch == null || !context.isOpen()) {
            return true;
        }
        if (event instanceof Campaign) {
            snapshots.put(event.getName(), (Campaign) event);
            // A later campaign with the same name replaces the earlier one. A batch without an id
            // leaves any id recorded earlier for that name in place.
            if (batch.getId() != null) {
                testIdsByName.put(event.getName(), batch.getId());
            }
        } else if (event instanceof ExperimentEntry) {
            inclusions.add((ExperimentEntry) event);
        }
        return true;
    }
}
