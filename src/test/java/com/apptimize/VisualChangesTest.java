/*
 * Tests that visual change rules reach the views they name, and that views get their original
 * values back when a rule stops applying. Each test starts the library, creates Host, and uses
 * builderOf to take the TreeBuilder from the VisualChanges listener in the experiment manager.
 * show hands it rule entries, whose paths pathOf builds from a live view's place in the hierarchy.
 * Handler and hook classes are invoked directly with the method they intercept, its target and its
 * arguments. NATIVE graphics mode makes bitmap encoding and decoding work, which the image test
 * relies on.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisualChangesTest {
    /**
     * Vertical layout with text above other; other starts with a blue background, so clearing it
     * shows as a change.
     */
    public static class Host extends Activity {
        LinearLayout layout;
        TextView text;
        TextView other;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            text = label(this, "Original");
            other = label(this, "Other");
            layout.addView(text);
            layout.addView(other);
            other.setBackground(new ColorDrawable(Color.BLUE));
            setContentView(layout);
        }
    }

    private Host host;
    private TreeBuilder builder;

    static TextView label(Activity activity, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        return view;
    }

    /**
     * Finds the TreeBuilder through the private processedListeners and treeBuilder fields, and
     * returns null when no VisualChanges listener is registered.
     */
    static TreeBuilder builderOf(ApptimizeCore core) {
        for (Object listener : (List<?>) ReflectionHelpers.getField(core.getExperimentManager(), "processedListeners")) {
            if (listener instanceof VisualChanges) {
                return ReflectionHelpers.getField(listener, "treeBuilder");
            }
        }
        return null;
    }

    private void start() throws Exception {
        ApptimizeCore core = TestHost.start();
        host = Robolectric.buildActivity(Host.class).setup().get();
        TestHost.idle();
        builder = builderOf(core);
    }

    /**
     * Component with one value under the empty key, the index key that pathOf uses for each level.
     */
    static Component at(Object index) {
        return new Component(Collections.<String, Object>singletonMap("", index));
    }

    /**
     * Climbs while the parent is a ViewGroup, prepending each level's index: the adapter position
     * inside an AdapterView and the child index elsewhere. It then prepends two zero components. A
     * view that is child 1 of a group whose own parent is not a ViewGroup yields at(0), at(0),
     * at(1).
     */
    static List<Component> pathOf(View view) {
        List<Component> path = new ArrayList<Component>();
        for (; view.getParent() instanceof ViewGroup; view = (View) view.getParent()) {
            ViewGroup parent = (ViewGroup) view.getParent();
            path.add(0, at(parent instanceof AdapterView ? ((AdapterView<?>) parent).getPositionForView(view)
                    : parent.indexOfChild(view)));
        }
        path.addAll(0, Arrays.asList(at(0), at(0)));
        return path;
    }

    /**
     * Entry with an empty name and a single action.
     */
    static ExperimentEntry entry(List<Component> path, Listener action) {
        return new ExperimentEntry("", path, Collections.singletonList(action));
    }

    /**
     * Rule that passes the value to the named hook at the view's current path. The path is taken
     * once, so moving the view later leaves the rule at the old position.
     */
    static ExperimentEntry rule(View view, String hook, Object value) {
        return entry(pathOf(view), new ValueListener(hook, value));
    }

    /**
     * Replaces the builder's entries; the asserts right after each call show that the changes
     * apply without idling.
     */
    private void show(ExperimentEntry... entries) {
        builder.setEntries(Arrays.asList(entries));
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void ruleChangesMatchedViewAndOriginalReturnsWhenItLeaves() throws Exception {
        start();
        // The view already has a tracker right after setup, before any rule exists.
        assertNotNull(builder.provider.getTracker(host.text));
        show(rule(host.text, "setText", "Changed"));
        assertEquals("Changed", text(host.text));
        assertEquals("Other", text(host.other));
        // Removing the view takes it off the rule's path; after idling, it shows its text from
        // before the rule.
        host.layout.removeView(host.text);
        TestHost.idle();
        assertEquals("Original", text(host.text));
    }

    @Test
    public void valuesReachViewsThroughConvertersAndBinders() throws Exception {
        start();
        // The layout gets red from the hidden key, the text a color from a fraction, and other an
        // empty object.
        show(rule(host.layout, "setBackground", new JSONObject().put("", Color.RED)),
                rule(host.text, "setTextColor", new JSONObject().put("", 0.2)),
                rule(host.other, "setBackground", new JSONObject()));
        assertEquals(Color.RED, ((ColorDrawable) host.layout.getBackground()).getColor());
        // 0.2 becomes 0.2 × 255 = 51 = 0x33 in each of red, green and blue, as convertersBothWays
        // shows for alpha, at full opacity, giving 0xFF333333.
        assertEquals(0xFF333333, host.text.getTextColors().getDefaultColor());
        // An empty object converts to no drawable, so other's blue background is removed.
        assertNull(host.other.getBackground());
    }

    @Test
    public void dialogAndPopupHandlersTrackTheirWindows() throws Exception {
        start();
        Dialog dialog = new Dialog(host);
        TextView inDialog = label(host, "Original");
        dialog.setContentView(inDialog);
        dialog.show();
        TextView inPopup = label(host, "Original");
        PopupWindow popup = new PopupWindow(inPopup, 100, 50);
        // The dialog and popup are shown before the rules exist, so only the handler calls below
        // apply the rules to them.
        popup.showAtLocation(host.getWindow().getDecorView(), 0, 0, 0);
        TestHost.idle();
        show(rule(inDialog, "setText", "Changed"), rule(inPopup, "setText", "Popped"));
        // Setting the rules alone does not reach the dialog's view.
        assertEquals("Original", text(inDialog));

        // Invoking DialogViewHandler as for Dialog.show applies the rule; DialogHandler for
        // dismiss then restores the original text.
        new DialogViewHandler(builder.listenerHost).invoke(Dialog.class.getMethod("show"), dialog, new Object[0]);
        assertEquals("Changed", text(inDialog));
        new DialogHandler(builder.listenerHost).invoke(Dialog.class.getMethod("dismiss"), dialog, new Object[0]);
        assertEquals("Original", text(inDialog));
        // PopupHandler invoked as for showAtLocation applies the popup rule; the anchor argument
        // is null.
        new PopupHandler(builder.listenerHost).invoke(PopupWindow.class.getMethod("showAtLocation",
                View.class, Integer.TYPE, Integer.TYPE, Integer.TYPE), popup, new Object[] {null, 0, 0, 0});
        assertEquals("Popped", text(inPopup));
    }

    @Test
    public void adapterSwapRestoresItemsThatLeft() throws Exception {
        start();
        ListView list = new ListView(host);
        list.setAdapter(new ArrayAdapter<String>(host, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        // A fixed size lets the ListView lay out its rows in the idle below.
        host.layout.addView(list, new LinearLayout.LayoutParams(200, 400));
        List<Component> path = pathOf(list);
        // Extra level that selects adapter position 0 inside the list.
        path.add(at(0));
        show(entry(path, new ValueListener("setText", "Changed")));
        TestHost.idle();
        TextView item = (TextView) list.getChildAt(0);
        assertEquals("Changed", text(item));
        ArrayAdapter<String> swapped = new ArrayAdapter<String>(host, android.R.layout.simple_list_item_1, new String[] {"c"});
        // The adapter is swapped first, and then AdapterMethodHook is told of the call with the
        // new adapter. The row that had been changed gets back its original "a".
        list.setAdapter(swapped);
        new AdapterMethodHook(builder.provider.adapterHooks).invoke(
                ListView.class.getMethod("setAdapter", android.widget.ListAdapter.class), list, new Object[] {swapped});
        assertEquals("a", text(item));
    }

    @Test
    public void imageLoaderDownloadsImageThatViewThenShows() throws Exception {
        start();
        // A 4 by 3 PNG encoded in memory; the width 4 is checked at the end.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        // Port 0 lets the system pick a free port, which is read back to build the URL; every path
        // answers with the same PNG.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
            JSONObject json = new JSONObject().put("", url);
            // the loader takes image values under the hidden key, the view under its hook's name
            final ExperimentEntry image = rule(host.layout, "", json);
            // Reaches the ImageDrawableLoader by reflection, through the first hook's converter
            // and its delegate.
            Object converter = ReflectionHelpers.getField(builder.provider.getDescriptor().getHooks().get(0), "converter");
            ImageDrawableLoader job = ReflectionHelpers.getField(ReflectionHelpers.getField(converter, "delegate"), "loader");
            // Counts two callbacks: one from loadInto with the configuration below and one from
            // loadThen with the entry itself.
            final CountDownLatch done = new CountDownLatch(2);
            BaseTask callback = new BaseTask() {
                @Override
                public void run() {
                    done.countDown();
                }
            };
            // Minimal configuration that matches any visitor and whose only child is the image
            // entry.
            job.loader.loadInto(new ConfigItem() {
                @Override
                public int getVersion() {
                    return 0;
                }

                @Override
                public JSONObject toJson() {
                    return null;
                }

                @Override
                public boolean matches(Visitor visitor) {
                    return true;
                }

                @Override
                public List<FilterNode> getChildren() {
                    return Collections.<FilterNode>singletonList(image);
                }
            }, callback);
            job.loader.loadThen(Collections.singletonList(image), callback);
            TestHost.idle();
            assertTrue(done.await(5, TimeUnit.SECONDS));
            // The same JSON through the setBackground hook now yields a BitmapDrawable of the
            // served image.
            show(rule(host.layout, "setBackground", json));
            Drawable background = host.layout.getBackground();
            assertEquals(4, ((BitmapDrawable) background).getBitmap().getWidth());
        } finally {
            // Stopping in finally frees the port even when an assertion throws.
            server.stop(0);
        }
    }

    @Test
    public void mapPutHandlerStoresIntegerPutsAndTellsCallbacks() throws Exception {
        ValueStore store = new ValueStore();
        final List<Object> seen = new ArrayList<Object>();
        store.callbacks.add(new ValueCallback() {
            @Override
            public void accept(Object target, Integer value) {
                seen.add(value);
            }
        });
        Object target = new Object();
        MapPutHandler handler = new MapPutHandler(store);
        handler.invoke(Map.class.getMethod("put", Object.class, Object.class), target, new Object[] {"k", 7});
        // A put with a String value under the same target leaves 7 in place and reaches no
        // callback; only the Integer put is stored and reported.
        handler.invoke(Map.class.getMethod("put", Object.class, Object.class), target, new Object[] {"k", "x"});
        assertEquals(Integer.valueOf(7), store.values.get(target));
        assertEquals(Collections.<Object>singletonList(7), seen);
    }

    @Test
    public void convertersBothWays() throws Exception {
        ColorStateListConverter colors = new ColorStateListConverter();
        // the channels share the hidden key: alpha, written last, is what comes back in each channel
        for (int alpha = 0; alpha < 256; alpha++) {
            // For alpha 51 the key holds 0.2, and convert yields rgb(51, 51, 51); the loop checks
            // every alpha from 0 to 255.
            JSONObject json = colors.reverse(ColorStateList.valueOf(Color.argb(alpha, 255, 128, 0)));
            assertEquals(alpha / 255.0, json.getDouble(""), 1e-9);
            assertEquals(Color.rgb(alpha, alpha, alpha), colors.convert(json).getDefaultColor());
        }
        // A null loader is enough for these color layers, which fetch no image.
        Converter<JSONObject, DrawableLayer> layers = ConverterFactory.forLoader(null);
        DrawableLayer layer = layers.convert(new JSONObject().put("", Color.GREEN).put("inset", 3));
        assertEquals(Color.GREEN, ((ColorDrawable) layer.createDrawable(null)).getColor());
        // reverse writes back both the color under the hidden key and the inset.
        JSONObject back = layers.reverse(layer);
        assertEquals(Color.GREEN, back.getInt(""));
        assertEquals(3, back.getInt("inset"));
        // A layer from an empty object creates no drawable.
        assertNull(layers.convert(new JSONObject()).createDrawable(null));
    }

    @Test
    public void rulesMatchByPathMostSpecificLast() {
        ValueListener exact = new ValueListener("setText", "exact");
        ValueListener any = new ValueListener("setText", "any");
        ValueListener old = new ValueListener("setText", "old");
        Component wildcard = new Component(Collections.<String, Object>emptyMap());
        MatchRuleList rules = MatchRuleList.empty();
        // Added in an earlier call, so the later generation hides it.
        rules.addEntries(Collections.singletonList(entry(Arrays.asList(at(0), at(5)), old)));
        rules.addEntries(Arrays.asList(entry(Arrays.asList(at(0), at(1.0)), exact),
                entry(Arrays.asList(at(0), wildcard), any)));
        MatchRuleList top = rules.matchAgainst(at(0), null);
        // The wildcard rule comes before the exact one; index 5 yields only the wildcard, since
        // old belongs to the earlier generation.
        assertEquals(Arrays.<LeafListener>asList(any, exact), top.resolveFor(at(1), null).getLeaves());
        assertEquals(Arrays.<LeafListener>asList(any), top.resolveFor(at(5), null).getLeaves());
        // No rule starts with index 1, so matching at that root finds nothing.
        assertTrue(rules.matchAgainst(at(1), null).isEmpty());
    }
}
