/*
 * Subclasses supply the drawable. resolve picks a context, lets the layer prepare with that
 * context's loader, then builds the drawable, handing over the current value only when it is also
 * a layer.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A drawable value described by a layer type and its fields.
 */
public abstract class DrawableLayer extends DrawableValue {
    // Fields common to all layers, kept as read from JSON.
    private final Map<String, Object> fields = new HashMap<String, Object>();

    public DrawableLayer(DrawableContext context) {
        // The context may be null, as it is for values that wrap a given drawable.
        this.context = context;
    }

    public abstract void prepare(DrawableLoader drawableLoader);

    public abstract Drawable createDrawable(DrawableLayer drawableLayer);

    public abstract String getTypeName();

    public void writeFields(JSONObject json) throws JSONException {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            json.put(field.getKey(), field.getValue());
        }
    }

    public void setFields(Map<String, Object> fields) {
        // Merges into the kept fields: keys that repeat take the new value, and the others stay.
        this.fields.putAll(fields);
    }

    @Override
    public Drawable resolve(DrawableValue current) {
        // The current value's context wins when present; e.g. a null current falls back to this
        // layer's own, and if both are null, prepare is skipped.
        DrawableContext c = current != null && current.getContext() != null ? current.getContext() : context;
        if (c != null) {
            prepare(c.getLoader());
        }
        return createDrawable(current instanceof DrawableLayer ? (DrawableLayer) current : null);
    }
}
