/*
 * Reads and writes a configuration tree whose nodes are tagged with an integer kind. parseNodes
 * maps each kind to that node type's fromJson. nodesToJson works out the kind from the node's
 * class and writes it into the node's JSON. fromJson builds the root through AssignNode.
 * getCampaigns and getEntries each walk the whole tree, collecting the nodes of one type.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration a server sent; the root of a configuration tree.
 */
public abstract class ConfigItem implements FilterNode {
    // hidden JSON keys
    static final String KIND_KEY = "";
    static final String CHILDREN_KEY = "";
    static final String VALUE_KEY = "";
    static final String CONDITIONS_KEY = "";

    public abstract int getVersion();

    public abstract JSONObject toJson() throws JSONException;

    public static ConfigItem fromJson(JSONObject json, EvalContext context) throws JSONException {
        return AssignNode.fromJson(json, context);
    }

    public List<Campaign> getCampaigns() {
        // The search includes the root itself as well as every descendant.
        return collect(this, Campaign.class, new ArrayList<Campaign>());
    }

    public List<ExperimentEntry> getEntries() {
        return collect(this, ExperimentEntry.class, new ArrayList<ExperimentEntry>());
    }

    /**
     * Pre-order walk: a node is added before its descendants, and one list is passed down and
     * returned. For example, a root with children A and B, where A has child C, gives root, A, C,
     * B.
     */
    static <T> List<T> collect(FilterNode node, Class<T> type, List<T> found) {
        if (type.isInstance(node)) {
            found.add(type.cast(node));
        }
        for (FilterNode child : node.getChildren()) {
            collect(child, type, found);
        }
        return found;
    }

    static List<FilterNode> parseNodes(JSONArray array, EvalContext context) throws JSONException {
        List<FilterNode> nodes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // An element that is not a JSON object makes getJSONObject throw JSONException, which
            // stops the whole parse.
            JSONObject json = array.getJSONObject(i);
            // optInt gives 0 when the kind is missing or not a number. Such entries, like kind 0
            // and any unlisted kind, are parsed by Event.fromJson.
            switch (json.optInt(KIND_KEY)) {
                case 1:
                    nodes.add(TestRecord.fromJson(json, context));
                    break;
                case 2:
                    nodes.add(EventBatch.fromJson(json, context));
                    break;
                case 3:
                    nodes.add(VarNode.fromJson(json, context));
                    break;
                case 4:
                    nodes.add(ListNode.fromJson(json, context));
                    break;
                case 5:
                    nodes.add(LookupNode.fromJson(json, context));
                    break;
                case 6:
                    // Kind 6 needs no parsing; the literal is the raw value under VALUE_KEY, or
                    // null if that key is absent.
                    nodes.add(new LiteralNode(json.opt(VALUE_KEY)));
                    break;
                default:
                    nodes.add(Event.fromJson(json, context));
                    break;
            }
        }
        return nodes;
    }

    static JSONArray nodesToJson(List<FilterNode> nodes) throws JSONException {
        JSONArray array = new JSONArray();
        for (FilterNode node : nodes) {
            JSONObject json;
            // The instanceof checks run in order, so a node that is an instance of several listed
            // types gets the kind of the first match. A node that matches none keeps kind 0 and is
            // cast to Event.
            int kind = 0;
            if (node instanceof TestRecord) {
                json = ((TestRecord) node).toJson();
                kind = 1;
            } else if (node instanceof EventBatch) {
                json = ((EventBatch) node).toJson();
                kind = 2;
            } else if (node instanceof VarNode) {
                json = ((VarNode) node).toJson();
                kind = 3;
            } else if (node instanceof ListNode) {
                json = ((ListNode) node).toJson();
                kind = 4;
            } else if (node instanceof LookupNode) {
                json = ((LookupNode) node).toJson();
                kind = 5;
            } else if (node instanceof LiteralNode) {
                // A literal's JSON holds only its value, and the kind is added below.
                json = new JSONObject().put(VALUE_KEY, ((LiteralNode) node).getValue());
                kind = 6;
            } else {
                json = ((Event) node).toJson();
            }
            // put returns the same object, so the kind is written into the node's own JSON and
            // replaces anything the node wrote under KIND_KEY.
            array.put(json.put(KIND_KEY, kind));
        }
        return array;
    }

    static List<Condition> parseConditions(JSONArray array, EvalContext context) throws JSONException {
        List<Condition> conditions = new ArrayList<>();
        // A null array gives an empty list instead of an error.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                conditions.add(Condition.parse(array.getJSONObject(i), context));
            }
        }
        return conditions;
    }
}
