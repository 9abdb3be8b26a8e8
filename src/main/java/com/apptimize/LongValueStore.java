package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds an immutable primary map and a mutable secondary map of {@link Long} keys to {@link Long} values,
 * and converts both to and from JSON, where the keys are stored as strings.
 */
public class LongValueStore {
    private static final String[] keys;

    static {
        // Each key is decoded at class load with a rotating XOR mask.
        String[] encoded = {"", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 90;
                        break;
                    case 1:
                        mask = 15;
                        break;
                    case 2:
                        mask = 28;
                        break;
                    case 3:
                        mask = 23;
                        break;
                    default:
                        mask = 79;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        keys = decoded;
    }

    private Map<Long, Long> primary;
    private Map<Long, Long> secondary;

    /**
     * Constructs a Store with empty primary and secondary groups.
     */
    LongValueStore() {
            primary = Collections.emptyMap();
            secondary = new HashMap<Long, Long>();
    }

    /**
     * Directly constructs a LongValueStore with copies of the given primary and secondary maps.
     */
    private LongValueStore(Map<Long, Long> primary, Map<Long, Long> secondary) {
        this.primary = Collections.unmodifiableMap(new HashMap<Long, Long>(primary));
        this.secondary = new HashMap<Long, Long>(secondary);
    }

    /**
     * Instantiates a new store from a json object read from previous serialization.
     */
    static LongValueStore fromJson(JSONObject json) throws JSONException {
        Map<Long, Long> primary = parseLongMap(keys[4], json);

        Map<Long, Long> secondary = parseLongMap(keys[3], json);

        return new LongValueStore(primary, secondary);
    }

    /**
     * Retrieves all entries from the object stored in the given {@link JSONObject} under the specified key as a {@link Map}.
     * Throws a {@link JSONException} if a key is not a valid long.
     */
    private static Map<Long, Long> parseLongMap(String key, JSONObject json) throws JSONException {
        final boolean b = RuntimeFlags.singlePass;
        Map<String, Long> longMap = JsonUtil.getMap(key, json, Long.class);

        Map<Long, Long> output = new HashMap<Long, Long>();
        for (Map.Entry<String, Long> entry : longMap.entrySet()) {
            String stringKey = entry.getKey();
            try {
                long longKey = Long.parseLong(stringKey);
                output.put(longKey, entry.getValue());
            } catch (NumberFormatException cause) {
                throw new JSONException(keys[2] + stringKey);
            }

            if (b) {
                break;
            }
        }
        return output;
    }

    /**
     * Returns a new JSONObject representing this object's primary and secondary groups.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(keys[0], mapToJson(primary));
        json.put(keys[1], mapToJson(secondary));
        return json;
    }

    private synchronized JSONObject mapToJson(Map<Long, Long> map) {
        final boolean b = RuntimeFlags.singlePass;
        Map<String, Long> combinations = new HashMap<String, Long>();
        for (Map.Entry<Long, Long> combination : map.entrySet()) {
            combinations.put(String.valueOf(combination.getKey()), combination.getValue());
            if (b) {
                break;
            }
        }

        return new JSONObject(combinations);
    }

    /**
     * Rebuilds both groups for the given keys: primary keeps existing values or uses the default value,
     * secondary keeps only existing entries. Returns whether either group changed.
     */
    synchronized boolean updateValues(Set<Long> experiments, long defaultValue) {
        final boolean b = RuntimeFlags.singlePass;
        Map<Long, Long> newPrimary = new HashMap<Long, Long>();
        Map<Long, Long> newSecondary = new HashMap<Long, Long>();
        try {
            if (experiments != null) {
                for (Long varLongKey : experiments) {
                    try {
                        if (primary.containsKey(varLongKey)) {
                            newPrimary.put(varLongKey, primary.get(varLongKey));
                            if (b) {
                                newPrimary.put(varLongKey, defaultValue);
                            }
                        } else {
                            newPrimary.put(varLongKey, defaultValue);
                        }

                        if (secondary.containsKey(varLongKey)) {
                            newSecondary.put(varLongKey, secondary.get(varLongKey));
                        }
                        if (b) {
                            break;
                        }
                    } catch (NumberFormatException nfe) {
                        throw nfe;
                    }
                }
            }
            boolean didChange = false;
            if (!primary.equals(newPrimary)) {
                primary = Collections.unmodifiableMap(newPrimary);
                didChange = true;
            }
            if (!secondary.equals(newSecondary)) {
                secondary = newSecondary;
                didChange = true;
            }
            return didChange;
        } catch (NumberFormatException cause) {
            throw cause;
        }
    }

    synchronized boolean addIfAbsent(long attributeKey, long attributeStringId, long userAttributeValue) {
        try {
            if (!secondary.containsKey(attributeKey)) {
                secondary.put(attributeKey, userAttributeValue);
                return true;
            }
            // If it already exists do nothing
            return false;
        } catch (NumberFormatException cause) {
            throw cause;
        }
    }

    synchronized boolean containsKey(long key) {
        return secondary.containsKey(key);
    }

    synchronized Map<Long, Long> getPrimary() {
        return primary;
    }

    synchronized Map<Long, Long> getSecondary() { return Collections.unmodifiableMap(secondary);
    }

}
