/*
 * Converts between org.json trees and plain Java maps and lists in both directions, recursing into
 * nested objects and arrays, and compares values after that conversion. JSON null becomes Java
 * null on the way in, and Java null becomes JSONObject.NULL on the way out, so nulls survive a
 * round trip instead of dropping keys.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class JsonUtil {

    public static Map toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.opt(key)));
        }
        return map;
    }

    public static List toList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.opt(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // JSONObject.NULL is the only value rewritten here; strings, numbers and booleans pass
        // through unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    public static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys go through String.valueOf, so a null key becomes "null", and two keys with the
            // same string form collide, with the later one winning.
            json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
        }
        return json;
    }

    public static JSONArray toJsonArray(Collection<?> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object value : list) {
            array.put(toJson(value));
        }
        return array;
    }

    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return toJsonArray((Collection<?>) value);
        }
        // Null maps to JSONObject.NULL because putting plain null into a JSONObject removes the
        // key.
        return value == null ? JSONObject.NULL : value;
    }

    public static boolean valuesEqual(Object a, Object b) throws JSONException {
        // Both sides go to JSON and back, so a Set and a List holding the same elements in the
        // same iteration order compare as equal lists.
        Object left = a instanceof Map || a instanceof Collection ? toJson(a) : a;
        Object right = b instanceof Map || b instanceof Collection ? toJson(b) : b;
        left = fromJson(left);
        right = fromJson(right);
        // Only top-level numbers compare by double value: 1 and 1.0 are equal, but maps {a:1} and
        // {a:1.0} are not, since nested values use equals.
        if (left instanceof Number && right instanceof Number) {
            return ((Number) left).doubleValue() == ((Number) right).doubleValue();
        }
        return left == null ? right == null : left.equals(right);
    }

    public static <T> Map<String, T> getMap(String key, JSONObject json, Class<T> type) throws JSONException {
        // Throws JSONException when the key is missing or does not hold an object.
        JSONObject object = json.getJSONObject(key);
        Map<String, T> map = new HashMap<String, T>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            // get never returns null here; a JSON null arrives as JSONObject.NULL, so the cast
            // below throws ClassCastException for most types.
            Object value = object.get(name);
            // Numbers are widened to Long when Long is asked for, so an Integer 5 still casts;
            // other mismatches throw ClassCastException.
            if (type == Long.class && value instanceof Number) {
                value = Long.valueOf(((Number) value).longValue());
            }
            map.put(name, type.cast(value));
        }
        return map;
    }
}
