/*
 * Holds one snapshot of experiment inputs: a config lookup, attributes, user properties, flags,
 * history, tags, provider state and a version number. The constructor copies the maps and the
 * history into unmodifiable wrappers. withFlags, withTags and withVersion each build a new
 * instance with one value replaced and the rest reused. equals compares every field, using
 * ObjectComparator.mapsEqual for attributes and user properties. hashCode uses only config and
 * version.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable snapshot of configuration, attributes, user properties, flags, history and tags.
 */
public class ExperimentContext {
    /**
     * Stored as passed with no copy, unlike the maps and history below.
     */
    private final KeyLookup config;
    private final Map<String, Object> attributes;
    private final Map<String, Object> userProperties;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> history;
    private final Map<String, Set<String>> tags;
    private final ProviderState provider;
    private final int version;

    public ExperimentContext(KeyLookup config,
                             Map<String, Object> attributes,
                             Map<String, Object> userProperties,
                             Map<String, Boolean> flags,
                             List<Map<String, Object>> history,
                             Map<String, Set<String>> tags,
                             ProviderState provider,
                             int version) {
        // While StateFlags.flag is nonzero, the history loop below copies only the first map.
        int guard = StateFlags.flag;
        this.config = config;
        // Each map is copied before it is wrapped, so later changes to the caller's maps do not
        // reach this snapshot. The copy is shallow, and a null argument makes the HashMap
        // constructor throw NullPointerException.
        this.attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
        this.userProperties = Collections.unmodifiableMap(new HashMap<>(userProperties));
        this.flags = Collections.unmodifiableMap(new HashMap<>(flags));
        List<Map<String, Object>> historyCopy = new ArrayList<>();
        for (Map<String, Object> map : history) {
            // Each history entry is copied into its own HashMap, so the stored list does not share
            // its first-level maps with the caller's list.
            historyCopy.add(new HashMap<>(map));
            if (guard != 0) {
                break;
            }
        }
        this.history = Collections.unmodifiableList(historyCopy);
        this.tags = Collections.unmodifiableMap(new HashMap<>(tags));
        this.version = version;
        this.provider = provider;
        // When BaseTask.flag is nonzero, StateFlags.flag becomes its earlier value plus one, which
        // changes how later constructions copy history.
        if (BaseTask.flag != 0) {
            guard++;
            StateFlags.flag = guard;
        }
    }

    public ExperimentContext withFlags(Map<String, Boolean> flags) {
        // The current maps pass through the constructor again and are copied once more. The new
        // flags map is also copied, so the caller changing it afterward has no effect on the
        // result.
        return new ExperimentContext(config, attributes, userProperties, flags, history, tags, provider, version);
    }

    public ExperimentContext withTags(Map<String, Set<String>> tags) {
        return new ExperimentContext(config, attributes, userProperties, flags, history, tags, provider, version);
    }

    public ExperimentContext withVersion(int version) {
        return new ExperimentContext(config, attributes, userProperties, flags, history, tags, provider, version);
    }

    public KeyLookup getConfig() {
        return config;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<String, Object> getUserProperties() {
        return userProperties;
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

    public Map<String, Set<String>> getTags() {
        return tags;
    }

    public ProviderState getProvider() {
        return provider;
    }

    public List<Map<String, Object>> getHistory() {
        return history;
    }

    public int getVersion() { return version; }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ExperimentContext)) return false;
        ExperimentContext otherEc = (ExperimentContext) other;
        // Calls equals on this instance's config and provider directly, so both must be non-null
        // here or a NullPointerException is thrown.
        return config.equals(otherEc.getConfig()) &&
               ObjectComparator.mapsEqual(attributes, otherEc.getAttributes()) &&
               ObjectComparator.mapsEqual(userProperties, otherEc.getUserProperties()) &&
               flags.equals(otherEc.getFlags()) &&
               tags.equals(otherEc.getTags()) &&
               history.equals(otherEc.getHistory()) &&
               provider.equals(otherEc.getProvider()) &&
               (version == otherEc.getVersion());
    }

    @Override
    public int hashCode() {
        // Uses only config and version, both of which equals also checks, so equal contexts hash
        // alike. Example: a config hash of 10 and version 3 give 31 * 10 + 3 = 313.
        return 31 * config.hashCode() + version;
    }

    @Override
    public String toString() {
        // Passes seven arguments to the format: the Object identity string, then config,
        // attributes, user properties, flags, history and version. Tags and provider are not
        // passed.
        return String.format(toStringFormat, super.toString(), config, attributes, userProperties,
                             flags, history, version);
    }
    /**
     * Built once at class load by the per-character XOR loop below, where the key is picked by
     * position % 5 and the result is interned.
     */
    private static final String toStringFormat;
    static {
        String decoded;
        char[] chars = "".toCharArray();
        int length = chars.length;
        int position = 0;
        int limit = length;
        char[] buffer = chars;
        int phase;
        if (length == 1) {
            phase = 0;
        } else {
            phase = 1;
        }
        while (true) {
            if (phase == 0) {
                char[] work = buffer;
                int at = position;
                while (true) {
                    char ch = work[at];
                    int key;
                    switch (position % 5) {
                        case 0:
                            key = 24;
                            break;
                        case 1:
                            key = 85;
                            break;
                        case 2:
                            key = 72;
                            break;
                        case 3:
                            key = 27;
                            break;
                        default:
                            key = 19;
                            break;
                    }
                    work[at] = (char) (ch ^ key);
                    position++;
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                phase = 1;
                continue;
            }
            if (limit <= position) {
                decoded = new String(buffer).intern();
                break;
            }
            phase = 0;
        }

        toStringFormat = decoded;
    }


}
