/*
 * Tracks an AdapterView as a node in the view-tracking tree, differing from the base tracker only
 * in how it finds children and reports actions. Trackable child views get trackers from the Debug
 * provider, indexed by adapter position rather than child slot. A collected view yields no
 * children, and a clickable view reports the CLICKABLE action.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdapterViewTracker extends ViewTracker {

    private final static String CLICKABLE = decode("");
    /**
     * Weak so this tracker does not keep a discarded list alive; get() returns null once the view
     * is collected.
     */
    private final WeakReference<AdapterView> adapterRef;
    private final Debug provider2;

    public AdapterViewTracker(AdapterView v, Component2 source, Integer index, Debug provider) {
        super(v, source, index, provider);

        adapterRef = new WeakReference<AdapterView>(v);
        provider2 = provider;
    }

    @Override
    protected List<EventSink> collectChildren() {
        boolean enabled = Debug.enabled;
        List<EventSink> children = new ArrayList<EventSink>();
        final AdapterView v = adapterRef.get();

        if (v == null) {
            return children;
        }

        int childCount = v.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (provider2.isTrackable(v.getChildAt(i)) || enabled) {
                View child = v.getChildAt(i);
                // Adapter position, not loop index: in a list scrolled so row slot 0 shows item
                // 12, the child tracker is keyed to 12.
                children.add(provider2.createTracker(child, this, v.getPositionForView(child)));
            }
            if (enabled) {
                break;
            }
        }

        return children;
    }

    @Override
    protected JSONArray getActions(View view) {
        JSONArray result = new JSONArray();
        if (view.isClickable()) {
            result.put(CLICKABLE);
        }

        return result;
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

}
