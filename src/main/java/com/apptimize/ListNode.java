package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named key among the actions of a test or batch, with the nodes that go with it; the key is
 * listed as disabled where its test is pinned or its conditions do not match.
 */
public class ListNode extends Event {
    private final List<FilterNode> children;

    public ListNode(String name, List<FilterNode> children) {
        super(name);
        this.children = children;
    }

    public static ListNode fromJson(JSONObject json, EvalContext context) throws JSONException {
        // getString and getJSONArray throw when the name or the children are missing; the children
        // are parsed with the same context.
        return new ListNode(json.getString(KEY), ConfigItem.parseNodes(json.getJSONArray(ConfigItem.CHILDREN_KEY), context));
    }

    @Override
    protected void writeTo(JSONObject json) throws JSONException {
        // Base fields first, then the children under the same key that fromJson reads.
        super.writeTo(json);
        json.put(ConfigItem.CHILDREN_KEY, ConfigItem.nodesToJson(children));
    }

    @Override
    public boolean matches(Visitor visitor) {
        // The visitor's ListNode overload decides the result.
        return visitor.visit(this);
    }

    @Override
    public List<FilterNode> getChildren() {
        return children;
    }
}
