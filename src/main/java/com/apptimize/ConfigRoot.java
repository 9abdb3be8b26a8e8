/*
 * An immutable record of a configuration. It holds the app, user, anonymous and device ids and the
 * app version it was fetched for, the root ConfigItem, the pinned test ids, and a stored time in
 * milliseconds plus a nanosecond reading. It is read from and written to JSON under fixed keys.
 * Each with- method returns a changed copy and leaves this object as it is.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A configuration together with whom and what it was fetched for: app, user, device, app version,
 * the pinned tests and when it was stored.
 */
public class ConfigRoot {
    // hidden JSON keys
    static final String APP_KEY = "";
    static final String USER_KEY = "";
    static final String ANONYMOUS_KEY = "";
    static final String DEVICE_KEY = "";
    static final String APP_VERSION_KEY = "";
    static final String ITEM_KEY = "";
    static final String PINNED_KEY = "";
    static final String TIME_KEY = "";
    static final String NANOS_KEY = "";
    static final String FRESH_KEY = "";

    private final String appId;
    private final String userId;
    private final String anonymousId;
    private final String deviceId;
    private final String appVersion;
    private final ConfigItem item;
    private final Set<Long> pinnedTestIds;
    private final long timestamp;
    private final long nanos;
    private final boolean fresh;

    public ConfigRoot(String appId, String userId, String anonymousId, String deviceId, String appVersion,
                      ConfigItem item, Set<Long> pinnedTestIds, long timestamp, boolean fresh) {
        // The public constructor always sets nanos to 0; only the private constructor's callers
        // can pass a nanosecond value.
        this(appId, userId, anonymousId, deviceId, appVersion, item, pinnedTestIds, timestamp, 0L, fresh);
    }

    private ConfigRoot(String appId, String userId, String anonymousId, String deviceId, String appVersion,
                       ConfigItem item, Set<Long> pinnedTestIds, long timestamp, long nanos, boolean fresh) {
        this.appId = appId;
        this.userId = userId;
        this.anonymousId = anonymousId;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.item = item;
        // The ids are copied and then wrapped, so neither the caller's set nor the set returned by
        // getPinnedTestIds can change this record. A null set throws NullPointerException when the
        // HashSet copies it.
        this.pinnedTestIds = Collections.unmodifiableSet(new HashSet<>(pinnedTestIds));
        this.timestamp = timestamp;
        this.nanos = nanos;
        this.fresh = fresh;
    }

    public static ConfigRoot fromJson(JSONObject json, EvalContext context) throws JSONException {
        Set<Long> pinned = new HashSet<>();
        JSONArray array = json.optJSONArray(PINNED_KEY);
        // The loop condition checks for null, so a missing pinned array leaves the set empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            // getLong throws JSONException if an element cannot be read as a long, and that fails
            // the whole parse.
            pinned.add(array.getLong(i));
        }
        // Only the item key is required, and getJSONObject throws when it is absent. The ids and
        // version default to null, both times to 0, and fresh to false.
        return new ConfigRoot(json.optString(APP_KEY, null), json.optString(USER_KEY, null), json.optString(ANONYMOUS_KEY, null),
                json.optString(DEVICE_KEY, null), json.optString(APP_VERSION_KEY, null),
                ConfigItem.fromJson(json.getJSONObject(ITEM_KEY), context), pinned,
                json.optLong(TIME_KEY), json.optLong(NANOS_KEY), json.optBoolean(FRESH_KEY));
    }

    public JSONObject toJson() throws JSONException {
        // A null id or version is left out because put removes the key, and fromJson reads it back
        // as null through optString's null default.
        return new JSONObject()
                .put(APP_KEY, appId)
                .put(USER_KEY, userId)
                .put(ANONYMOUS_KEY, anonymousId)
                .put(DEVICE_KEY, deviceId)
                .put(APP_VERSION_KEY, appVersion)
                .put(ITEM_KEY, item.toJson())
                .put(PINNED_KEY, new JSONArray(pinnedTestIds))
                .put(TIME_KEY, timestamp)
                .put(NANOS_KEY, nanos)
                .put(FRESH_KEY, fresh);
    }

    public ConfigRoot withPinnedTestIds(Set<Long> pinned) {
        // Keeps every other field, including nanos. The new set is copied and wrapped by the
        // constructor, so a null set throws here too.
        return new ConfigRoot(appId, userId, anonymousId, deviceId, appVersion, item, pinned, timestamp, nanos, fresh);
    }

    public ConfigRoot withTimestamp(long millis, long nanos) {
        // Replaces both time fields together. For example, withTimestamp(1000, 5) stores 1000 ms
        // and 5 ns and keeps everything else.
        return new ConfigRoot(appId, userId, anonymousId, deviceId, appVersion, item, pinnedTestIds, millis, nanos, fresh);
    }

    public ConfigItem getRootItem() {
        return item;
    }

    public Long getVersion() {
        // Widens the item's int version to a boxed Long.
        return (long) item.getVersion();
    }

    public String getUserId() {
        return userId;
    }

    public String getAnonymousId() {
        return anonymousId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Set<Long> getPinnedTestIds() {
        return pinnedTestIds;
    }
}
