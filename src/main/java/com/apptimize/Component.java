/*
 * A path component is a copied map of named properties. compareTo scores how many of this
 * component's properties another component matches. matchSpecificity applies an optional filter
 * first and then compares. The same map is used for JSON output, for equality and for the hash.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of a view path (or a record of a map join): a set of named properties.
 */
public class Component {
    private final Map<String, Object> properties;

    public Component(Map<String, Object> properties) {
        // The map is copied so that later changes to the caller's map do not reach this component.
        // getProperties still returns this copy itself, which callers can change.
        this.properties = new HashMap<>(properties);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * @return the number of this component's properties that the other one shares, or -1 when
     * the other one lacks or differs in any of them
     */
    public int compareTo(Component other, CompareOptions options) {
        int shared = 0;
        // Only this component's keys are checked, so extra keys in the other component are
        // ignored, and a component with no properties scores 0 against any other.
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            // A key that the other component lacks is compared as null.
            Object otherValue = other.properties.get(entry.getKey());
            if (!options.valuesEqual(entry.getValue(), otherValue)) {
                return -1;
            }
            shared++;
        }
        return shared;
    }

    public int matchSpecificity(Component context, MatchFilter filter) {
        // A null filter accepts every component; a filter that rejects gives -1 without any
        // comparison.
        if (filter != null && !filter.accepts(this, context)) {
            return -1;
        }
        // The score counts this component's properties against the context. For example, {class,
        // index} against a context with the same two values plus more scores 2.
        return compareTo(context, new CompareOptions());
    }

    static Component fromJson(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return new Component(map);
    }

    public JSONObject toJson() {
        return new JSONObject(properties);
    }

    public static String join(List<Component> path) {
        StringBuilder builder = new StringBuilder();
        for (Component component : path) {
            // Each component's JSON text is appended with no separator between components.
            builder.append(component.toJson());
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Component && ObjectComparator.mapsEqual(properties, ((Component) other).properties);
    }

    @Override
    public int hashCode() {
        // Only the key set is hashed, so components with the same keys but different values share
        // a hash.
        return properties.keySet().hashCode();
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
