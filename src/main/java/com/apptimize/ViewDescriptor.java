/*
 * Keeps an ordered list of hooks. Each hook pairs a value converter with a ViewBinder that reads
 * and sets one view property. standard builds three stock hooks: the background of any View, and
 * the text and text color of a TextView. The lookup methods filter hooks by whether they apply to
 * a given view. getProperties turns the applicable hooks into a JSON array of name and value pairs
 * read from that view. TreeBuilder watches the setter that each hook's getMethod returns.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The properties (hooks) that views offer, by view class.
 */
public class ViewDescriptor {
    static final String TAG = ViewDescriptor.class.getSimpleName();

    // hidden JSON keys of a property: its name and its value
    static final String NAME_KEY = "";
    static final String VALUE_KEY = "";

    private final List<Hook<?, ?, ?>> hooks = new ArrayList<Hook<?, ?, ?>>();

    /**
     * The standard properties: a view's background, a text view's text and text color.
     *
     * @param loader gives the images of drawable values
     */
    public static ViewDescriptor standard(DrawableLoader loader) {
        ViewDescriptor descriptor = new ViewDescriptor();
        // The background converter produces a DrawableLayer through the loader. The binder is
        // wrapped in a DrawableViewBinder that receives a DrawableContext over the same loader.
        descriptor.addHook(new Hook<JSONObject, DrawableLayer, View>(ConverterFactory.forLoader(loader),
                new DrawableViewBinder<View>(new DrawableContext(loader), new ViewBinder<Drawable, View>() {
                    @Override
                    public Class<View> getViewClass() {
                        return View.class;
                    }

                    @Override
                    public Method getMethod() throws NoSuchMethodException {
                        // The reflected setter has to be the one bind calls, so that app calls to
                        // setBackground reach the watcher.
                        return View.class.getMethod("setBackground", Drawable.class);
                    }

                    @Override
                    public void bind(View view, Drawable value) {
                        view.setBackground(value);
                    }

                    @Override
                    public Drawable wrap(View view) {
                        return view.getBackground();
                    }
                })));
        // Text needs no conversion, because the typed identity passes String values straight
        // through.
        descriptor.addHook(new Hook<String, String, TextView>(TypedIdentity.of(String.class),
                new ViewBinder<String, TextView>() {
                    @Override
                    public Class<TextView> getViewClass() {
                        return TextView.class;
                    }

                    @Override
                    public Method getMethod() throws NoSuchMethodException {
                        // bind's String argument resolves to setText(CharSequence), so that is the
                        // overload looked up here.
                        return TextView.class.getMethod("setText", CharSequence.class);
                    }

                    @Override
                    public void bind(TextView view, String value) {
                        view.setText(value);
                    }

                    @Override
                    public String wrap(TextView view) {
                        // toString keeps only the characters, so any styling spans on the text are
                        // lost.
                        return view.getText().toString();
                    }
                }));
        descriptor.addHook(new Hook<JSONObject, ColorStateList, TextView>(new ColorStateListConverter(),
                new ViewBinder<ColorStateList, TextView>() {
                    @Override
                    public Class<TextView> getViewClass() {
                        return TextView.class;
                    }

                    @Override
                    public Method getMethod() throws NoSuchMethodException {
                        // Looks up the ColorStateList overload, not setTextColor(int), so only
                        // calls that pass a state list are watched.
                        return TextView.class.getMethod("setTextColor", ColorStateList.class);
                    }

                    @Override
                    public void bind(TextView view, ColorStateList value) {
                        view.setTextColor(value);
                    }

                    @Override
                    public ColorStateList wrap(TextView view) {
                        // Returns the whole state list, not just the color for the current state.
                        return view.getTextColors();
                    }
                }));
        return descriptor;
    }

    /**
     * Hooks keep the order they were added in, so for a repeated name getHook returns the first
     * applicable one.
     */
    public void addHook(Hook<?, ?, ?> hook) {
        hooks.add(hook);
    }

    public List<Hook<?, ?, ?>> getHooks() {
        // Returns the live list, not a copy.
        return hooks;
    }

    public List<Hook<?, ?, ?>> getHooks(View view) {
        List<Hook<?, ?, ?>> result = new ArrayList<Hook<?, ?, ?>>();
        for (Hook<?, ?, ?> hook : hooks) {
            // The result keeps the order in which the hooks were added.
            if (hook.appliesTo(view)) {
                result.add(hook);
            }
        }
        return result;
    }

    public Hook<?, ?, ?> getHook(View view, String name) {
        for (Hook<?, ?, ?> hook : getHooks(view)) {
            if (hook.getName().equals(name)) {
                return hook;
            }
        }
        // Returns null when no hook that applies to this view has the name.
        return null;
    }

    public JSONArray getProperties(View view) throws JSONException {
        JSONArray result = new JSONArray();
        for (Hook<?, ?, ?> hook : getHooks(view)) {
            JSONObject property = new JSONObject();
            property.put(NAME_KEY, hook.getName());
            try {
                Object value = hook.getValue(view);
                // A null value is stored as JSONObject.NULL so the property appears with an
                // explicit null. A plain put with null would remove the key instead.
                property.put(VALUE_KEY, value == null ? JSONObject.NULL : value);
            } catch (HookException e) {
                Logger3.error(TAG, hook.getName(), e);
                // A property whose read fails is logged and left out, and the remaining properties
                // are still returned.
                continue;
            }
            result.put(property);
        }
        return result;
    }
}
