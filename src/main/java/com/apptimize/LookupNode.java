package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An audience allocation: a hash of (namespace, key, salt) picks one of {@code size} buckets, and
 * the users whose bucket lies in [start, end) are in. The children below it are for them.
 */
public class LookupNode implements FilterNode {
    // hidden JSON keys
    static final String SALT_KEY = "";
    static final String SIZE_KEY = "";
    static final String START_KEY = "";
    static final String END_KEY = "";

    private final String salt;
    private final int size;
    private final int start;
    private final int end;
    private final List<FilterNode> children;

    public LookupNode(String salt, int size, int start, int end, List<FilterNode> children) {
        this.salt = salt;
        this.size = size;
        this.start = start;
        this.end = end;
        this.children = children;
    }

    static LookupNode fromJson(JSONObject json, EvalContext context) throws JSONException {
        // getInt throws when a key is missing or its value is not a number.
        return new LookupNode(json.getString(SALT_KEY), json.getInt(SIZE_KEY), json.getInt(START_KEY), json.getInt(END_KEY),
                ConfigItem.parseNodes(json.getJSONArray(ConfigItem.CHILDREN_KEY), context));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put(SALT_KEY, salt).put(SIZE_KEY, size).put(START_KEY, start).put(END_KEY, end)
                .put(ConfigItem.CHILDREN_KEY, ConfigItem.nodesToJson(children));
    }

    /**
     * @return the user's offset in this allocation, or null when the user is not in it
     */
    public Integer lookup(String namespace, String key) {
        // Joined without a separator, so "ab"+"c" hashes like "a"+"bc". floorMod keeps negative
        // hashes in range: -7 mod 10 is 3. A size of 0 throws ArithmeticException.
        int bucket = Math.floorMod((namespace + key + salt).hashCode(), size);
        // start is inclusive and end exclusive; start >= end lets no one in.
        if (bucket < start || bucket >= end) {
            return null;
        }
        // Bucket 37 in [30, 50) gives an offset of 7.
        return bucket - start;
    }

    @Override
    public boolean matches(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<FilterNode> getChildren() {
        return children;
    }
}
