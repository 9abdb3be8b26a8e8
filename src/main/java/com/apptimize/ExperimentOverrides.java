package com.apptimize;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

// turns override records into experiment models
final class ExperimentOverrides {
    private ExperimentOverrides() {
    }

    // a model for a test known only by its override; null when the id is not a test id
    static ExperimentModel toExperiment(OverrideRecord override) {
        long testId;
        try {
            testId = Long.parseLong(override.id);
        } catch (NumberFormatException e) {
            return null;
        }
        // Only the id and the forced variant come from the override; the rest is empty, null or
        // -1.
        return new ExperimentModel(new TestRecord(new UserInfo(new ArrayList<Condition>()), new DeviceInfo(),
            testId, null, "", null, override.variantName, new ArrayList<Event>(), null, -1, -1));
    }

    // gives the overridden test its forced variant
    static void apply(OverrideRecord override, Map<Long, ExperimentModel> experimentsById) {
        ExperimentModel model = toExperiment(override);
        if (model == null) {
            return;
        }
        Long testId = model.testRecord.getTestId();
        ExperimentModel current = experimentsById.get(testId);
        // A known test keeps all its fields except the variant name, and its device info gets a
        // new empty JSONObject.
        if (current != null) {
            TestRecord r = current.testRecord;
            model = new ExperimentModel(new TestRecord(new UserInfo(r.getItems()), new DeviceInfo(r.getPendingItems(), new JSONObject()),
                r.getTestId(), r.getGroupId(), r.getName(), r.getType(), override.variantName, r.getActions(),
                r.getSampleId(), r.getPriority(), r.getOrdinal()));
        }
        // Replaces any earlier model under this id. For example, id "42" is stored under 42L,
        // while "abc" was dropped above.
        experimentsById.put(testId, model);
    }
}
