/*
 * convert checks the JSON in a fixed order: a URI string with a scheme gives the loaded drawable,
 * else a numeric color gives a color layer, else an empty layer. reverse builds the layer's
 * drawable and writes the type name plus its color or image URI.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts drawable layers to and from JSON: an image by its URI (loaded through the loader),
 * a color, or no drawable.
 */
public class DrawableSerializer implements Converter<JSONObject, DrawableLayer> {
    // hidden JSON keys
    static final String TYPE_KEY = "";
    static final String COLOR_KEY = "";
    static final String URI_KEY = "";

    private final DrawableLoader loader;
    private final DrawableContext context;

    public DrawableSerializer(DrawableLoader loader) {
        this.loader = loader;
        // One context, built on the same loader, for every color layer this serializer makes.
        this.context = new DrawableContext(loader);
    }

    @Override
    public DrawableLayer convert(JSONObject json) throws JSONException, ConversionException {
        Object uri = json.opt(URI_KEY);
        if (uri instanceof String) {
            try {
                URI parsed = new URI((String) uri);
                // A string with no scheme, such as "img.png", is passed over and the color is
                // tried next.
                if (parsed.getScheme() != null) {
                    return DrawableValues.of(loader.loadDrawable(parsed));
                }
            } catch (URISyntaxException e) {
                // Only a malformed URI string fails the conversion; any other shape falls back to
                // a layer.
                throw new ConversionException(e.getMessage());
            }
        }
        // A color given as a string is not a Number, so it yields an empty layer.
        if (json.opt(COLOR_KEY) instanceof Number) {
            return new ColorLayer(context, json.getInt(COLOR_KEY));
        }
        return new EmptyLayer();
    }

    @Override
    public JSONObject reverse(DrawableLayer layer) throws JSONException {
        // Passing null gives the drawable that the layer makes with no current value.
        Drawable drawable = layer.createDrawable(null);
        JSONObject json = drawable instanceof BitmapDrawable
                ? new DrawableSizeJson(this, (BitmapDrawable) drawable) : new JSONObject();
        json.put(TYPE_KEY, layer.getTypeName());
        if (drawable instanceof ColorDrawable) {
            json.put(COLOR_KEY, ((ColorDrawable) drawable).getColor());
        } else if (drawable instanceof BitmapDrawable) {
            URI uri = loader.toUri(drawable);
            // No URI is written when the loader cannot map the bitmap back to one.
            if (uri != null) {
                json.put(URI_KEY, uri.toString());
            }
        }
        return json;
    }

    @Override
    public Class<JSONObject> getSourceType() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends DrawableLayer> getTargetType() {
        return DrawableLayer.class;
    }
}
