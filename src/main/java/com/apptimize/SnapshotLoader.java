/*
 * load parses the stored object's string form as JSON into a ConfigRoot. It wraps that root in a
 * snapshot whose maps, set and list are all empty, with only the root's pinned test ids filled in.
 */
package com.apptimize;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rebuilds an experiment snapshot from a stored configuration state.
 */
final class SnapshotLoader {
    private SnapshotLoader() {
    }

    static ExperimentSnapshot load(Object stored, EvalContext context) {
        // No stored state gives no snapshot, not an empty one.
        if (stored == null) {
            return null;
        }
        try {
            ConfigRoot root = ConfigRoot.fromJson(new JSONObject(stored.toString()), context);
            return new ExperimentSnapshot(root, Collections.<String, Campaign>emptyMap(), Collections.<String, Campaign>emptyMap(),
                    Collections.<String, Long>emptyMap(), root.getPinnedTestIds(), Collections.<String>emptySet(),
                    Collections.<ExperimentEntry>emptyList());
        } catch (JSONException e) {
            // A parse failure is both logged and reported as PARSE, and the caller gets null just
            // as for missing state.
            Logger3.error(ConfigSyncManager.logTag, e.getMessage(), e);
            context.getErrorReporter().report(ErrorCode.PARSE, e);
            return null;
        }
    }
}
