package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Stores the values and visual changes of the batches whose conditions match.
 */
class StoreVisitor extends AcceptAllVisitor2 {
    private final Map<String, Campaign> snapshots;
    private final Map<String, Long> serverTimes;
    private final List<ExperimentEntry> inclusions;
    private final EvalContext sdkContext;
    ConditionProcessor batches;
    ContextFilter context;

    StoreVisitor(Map<String, Campaign> snapshots, Map<String, Long> serverTimes, List<ExperimentEntry> inclusions, EvalContext sdkContext) {
        this.snapshots = snapshots;
        this.serverTimes = serverTimes;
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
            if (batch.getTimestamp() != null) {
                serverTimes.put(event.getName(), batch.getTimestamp());
            }
        } else if (event instanceof ExperimentEntry) {
            inclusions.add((ExperimentEntry) event);
        }
        return true;
    }
}
