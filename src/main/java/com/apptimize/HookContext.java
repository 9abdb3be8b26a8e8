/*
 * Holds one view, its descriptor, and a map of pre-change values keyed by hook; apply fills the
 * map and accepts reads it. Because matching uses these recorded values, a view keeps matching a
 * rule whose changes have already been applied to it. The map is passed in at construction and
 * mutated in place.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

/**
 * The view a rule is matched against and applied to. Rule properties that name a hook are
 * compared with the view's original values; changes record the original before setting.
 */
class HookContext implements MatchFilter {
    static final String TAG = HookContext.class.getSimpleName();

    final ViewDescriptor descriptor;
    final View view;
    // Original values, by hook.
    final Map<Hook<?, ?, ?>, Object> originals;

    HookContext(ViewDescriptor descriptor, View view, Map<Hook<?, ?, ?>, Object> originals) {
        this.descriptor = descriptor;
        this.view = view;
        this.originals = originals;
    }

    /**
     * Falls back to the live view value when this hook has not been changed; reading that value
     * can throw.
     */
    Object getOriginal(Hook<?, ?, ?> hook) throws HookException, JSONException {
        if (originals.containsKey(hook)) {
            return originals.get(hook);
        }
        return hook.getValue(view);
    }

    @Override
    public boolean accepts(Component rule, Component context) {
        try {
            // Properties with no hook on this view are ignored, so every hooked property must be
            // equal for a match. A rule whose properties are all unknown therefore matches.
            for (Map.Entry<String, Object> entry : rule.getProperties().entrySet()) {
                Hook<?, ?, ?> hook = descriptor.getHook(view, entry.getKey());
                if (hook != null && !JsonUtil.valuesEqual(getOriginal(hook), entry.getValue())) {
                    return false;
                }
            }
        } catch (HookException e) {
            // Any failure to read a value counts as no match instead of being passed on.
            Logger3.error(TAG, view.getClass().getName(), e);
            return false;
        } catch (JSONException e) {
            Logger3.error(TAG, view.getClass().getName(), e);
            return false;
        }
        return true;
    }

    void apply(ValueListener change) {
        Hook<?, ?, ?> hook = descriptor.getHook(view, change.getKey());
        // An unknown key is logged as a warning and skipped, leaving the recorded originals
        // unchanged.
        if (hook == null) {
            Logger3.warn(TAG, change.getKey());
            return;
        }
        try {
            Object current = hook.getValue(view);
            // Only the first change records a value, so the stored value stays the one the view
            // had before any change.
            if (!originals.containsKey(hook)) {
                originals.put(hook, current);
            }
            // The set is skipped when the value is already equal; the original is still recorded.
            if (!JsonUtil.valuesEqual(current, change.getValue())) {
                hook.setValue(view, change.getValue());
            }
        } catch (HookException e) {
            // A failed read means nothing is set and no original is recorded.
            Logger3.error(TAG, hook.getName(), e);
        } catch (JSONException e) {
            Logger3.error(TAG, hook.getName(), e);
        }
    }
}
