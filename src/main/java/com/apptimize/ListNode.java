package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named group of nodes; its name is a key that is switched off while the group is disabled.
 */
public class ListNode implements FilterNode {
    private final String name;
    private final List<FilterNode> children;

    public ListNode(String name, List<FilterNode> children) {
        this.name = name;
        this.children = children;
    }

    static ListNode fromJson(JSONObject json, EvalContext context) throws JSONException {
        return new ListNode(json.getString(Event.KEY), ConfigItem.parseNodes(json.getJSONArray(ConfigItem.CHILDREN_KEY), context));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put(Event.KEY, name).put(ConfigItem.CHILDREN_KEY, ConfigItem.nodesToJson(children));
    }

    public String getName() {
        return name;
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
