/*
 * Walks a configuration tree as a visitor and fills caller-owned collections with what applies to
 * this user. Both visit methods act only while range.get() is true. Test records add their id and
 * a model. Campaigns and experiment entries are kept only when they sit inside a test, whose id
 * comes from currentTest. The constructor leaves currentTest and range null, so the caller must
 * assign both before the walk.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the tests that run for this user, with their models, values and visual changes.
 */
class ActivationTracker extends AcceptAllVisitor2 {
    private final Map<Long, ExperimentModel> knownModels;
    private final Map<Long, ExperimentModel> activeModels;
    private final Set<Long> activeTestIds;
    private final Map<String, Campaign> snapshots;
    private final Map<String, Long> testIdsByName;
    private final List<ExperimentEntry> inclusions;
    private final EvalContext sdkContext;
    /**
     * Assigned by the caller before the walk; peek() gives the id of the enclosing test.
     */
    ActiveTestIdInflator currentTest;
    RangeAudienceChecker range;

    ActivationTracker(Map<Long, ExperimentModel> knownModels, Map<Long, ExperimentModel> activeModels, Set<Long> activeTestIds,
                      Map<String, Campaign> snapshots, Map<String, Long> testIdsByName, List<ExperimentEntry> inclusions,
                      EvalContext sdkContext) {
        this.knownModels = knownModels;
        this.activeModels = activeModels;
        this.activeTestIds = activeTestIds;
        this.snapshots = snapshots;
        this.testIdsByName = testIdsByName;
        this.inclusions = inclusions;
        this.sdkContext = sdkContext;
    }

    @Override
    public boolean visit(TestRecord record) {
        if (range.get()) {
            long testId = record.getTestId();
            activeTestIds.add(testId);
            ExperimentModel model = knownModels.get(testId);
            // A model already known for this id is reused; otherwise one is built from the record,
            // so every active id gets a model.
            activeModels.put(testId, model != null ? model : new ExperimentModel(record));
        }
        return true;
    }

    @Override
    public boolean visit(Event event) {
        Long testId = currentTest.peek();
        // Events outside any test or outside the audience range are ignored, and true is returned
        // just as in the other cases.
        if (testId == null || !range.get()) {
            return true;
        }
        if (event instanceof Campaign) {
            snapshots.put(event.getName(), (Campaign) event);
            // The name is also mapped to the test id, so a campaign's name leads to the id of the
            // test that holds it.
            testIdsByName.put(event.getName(), testId);
        } else if (event instanceof ExperimentEntry) {
            inclusions.add((ExperimentEntry) event);
        }
        return true;
    }
}
