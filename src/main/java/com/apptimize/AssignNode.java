/*
 * Root node of a configuration tree. It reads itself from JSON and writes itself back under the
 * same keys: version, root conditions, named key conditions and child nodes. Each typed getter
 * runs collect over the whole tree for one node class. findTest walks the tree with a
 * VariantFinder and returns the record for a test id, or null.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root of a configuration tree: its version, the conditions that hold for all of it, the feature
 * key definitions and the nodes (tests, batches, buckets, lists, variables) below it.
 */
public class AssignNode extends ConfigItem {
    // hidden JSON keys
    static final String VERSION_KEY = "";
    static final String KEYS_KEY = "";

    private final int version;
    private final List<Condition> conditions;
    private final Map<String, Condition> keyDefinitions;
    private final List<FilterNode> children;

    /**
     * The lists and the map are stored as given, not copied, so later changes by the caller show
     * through.
     */
    public AssignNode(int version, List<Condition> conditions, Map<String, Condition> keyDefinitions, List<FilterNode> children) {
        this.version = version;
        this.conditions = conditions;
        this.keyDefinitions = keyDefinitions;
        this.children = children;
    }

    /**
     * version and children are required, so a missing one throws JSONException; conditions and
     * keys are optional, and with no keys object the map stays empty.
     */
    public static AssignNode fromJson(JSONObject json, EvalContext context) throws JSONException {
        Map<String, Condition> keyDefinitions = new HashMap<>();
        JSONObject keys = json.optJSONObject(KEYS_KEY);
        if (keys != null) {
            Iterator<String> names = keys.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Each named definition is parsed with the same context; a value that isn't a JSON
                // object throws.
                keyDefinitions.put(name, Condition.parse(keys.getJSONObject(name), context));
            }
        }
        return new AssignNode(json.getInt(VERSION_KEY),
                parseConditions(json.optJSONArray(CONDITIONS_KEY), context),
                keyDefinitions,
                parseNodes(json.getJSONArray(CHILDREN_KEY), context));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Key definitions are always written, as an empty object when there are none.
        JSONObject keys = new JSONObject();
        for (Map.Entry<String, Condition> entry : keyDefinitions.entrySet()) {
            keys.put(entry.getKey(), entry.getValue().toJson());
        }
        return new JSONObject()
                .put(VERSION_KEY, version)
                .put(CONDITIONS_KEY, Condition.toJsonArray(conditions))
                .put(KEYS_KEY, keys)
                .put(CHILDREN_KEY, nodesToJson(children));
    }

    @Override
    public int getVersion() {
        return version;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public Map<String, Condition> getKeyDefinitions() {
        return keyDefinitions;
    }

    /**
     * Each call walks the tree again through collect, starting from a new list.
     */
    public List<VarNode> getVariables() {
        return collect(this, VarNode.class, new ArrayList<VarNode>());
    }

    public List<TestRecord> getRecords() {
        return collect(this, TestRecord.class, new ArrayList<TestRecord>());
    }

    public List<EventBatch> getBatches() {
        return collect(this, EventBatch.class, new ArrayList<EventBatch>());
    }

    public List<DataSource> getDataSources() {
        return collect(this, DataSource.class, new ArrayList<DataSource>());
    }

    public TestRecord findTest(long testId) {
        // The finder stores its match in this holder; with no test of that id it stays null, and
        // findTest returns null.
        AtomicReference<TestRecord> found = new AtomicReference<>();
        matches(new ChainedVisitor(new VariantFinder(this, testId, found)));
        return found.get();
    }

    @Override
    public boolean matches(Visitor visitor) {
        // Hands the root to the visitor's overload for this type and returns whatever that visit
        // returns.
        return visitor.visit(this);
    }

    @Override
    public List<FilterNode> getChildren() {
        return children;
    }
}
