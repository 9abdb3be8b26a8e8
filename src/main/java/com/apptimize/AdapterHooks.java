/*
 * Installs method hooks on Android adapter views and keeps a registry of AdapterViewTracker
 * listeners filed by adapter. The constructor first hooks, on five AdapterView classes, the public
 * method named by strings[10] that takes that view's adapter type, using an AdapterMethodHook. It
 * then hooks two-int methods of ListView and GridView and no-argument methods of Gallery with
 * ViewMethodHook instances. Both hook kinds receive this instance. registerListener files trackers
 * under the view's current adapter, and getListeners gathers them back by view; both lock on this
 * object.
 */
package com.apptimize;

import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterViewAnimator;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AdapterHooks {

    static final String TAG = AdapterHooks.class.getSimpleName();
    Debug provider;
    ActivityTaskRunner runner;
    private EvalContext diagnostics;

    // Method names and messages are stored XOR-obfuscated and decoded once at class load
    private static final String[] strings = decode(new String[] {
            "", "", "", "", "", "", "", "", "", "", "", ""
    });

    public AdapterHooks(Debug provider, EvalContext diagnostics) {
        this.provider = provider;
        runner = provider.getTaskRunner();
        // Set before any hook is installed because the hooks receive this instance, and the
        // failure path of hookListViews reports through diagnostics.
        this.diagnostics = diagnostics;

        // Each view class is paired with the adapter type its hooked method takes; getMethod also
        // finds public methods inherited from a superclass.
        hookAdapterView(AbsListView.class, ListAdapter.class);
        hookAdapterView(ListView.class, ListAdapter.class);
        hookAdapterView(GridView.class, ListAdapter.class);
        hookAdapterView(AbsSpinner.class, SpinnerAdapter.class);
        hookAdapterView(AdapterViewAnimator.class, Adapter.class);

        hookListViews();
    }

    /**
     * Each character is XORed with a mask picked by its index modulo 5, so index 7 uses 109 and
     * index 10 wraps back to 68; running the same pass twice returns the input, and every result
     * is interned.
     */
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 68;
                        break;
                    case 1:
                        mask = 87;
                        break;
                    case 2:
                        mask = 109;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    default:
                        mask = 16;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    private void hookListViews() {
        // When the delegate isn't ready, nothing is registered and flushDelegate isn't called.
        if (MethodHookManager.isDelegateReady()) {
            try {
                // getDeclaredMethod finds only methods declared on ListView itself, not inherited
                // ones; each registration gets its own ViewMethodHook with a null second argument.
                MethodHookManager.registerIfAbsentActive(
                        ListView.class.getDeclaredMethod(strings[3], Integer.TYPE, Integer.TYPE), new ViewMethodHook(this, null));
                MethodHookManager.registerIfAbsentActive(
                        ListView.class.getDeclaredMethod(strings[4], Integer.TYPE, Integer.TYPE), new ViewMethodHook(this, null));
                MethodHookManager.registerIfAbsentActive(
                        ListView.class.getDeclaredMethod(strings[2], Integer.TYPE, Integer.TYPE), new ViewMethodHook(this, null));
                MethodHookManager.registerIfAbsentActive(
                        ListView.class.getDeclaredMethod(strings[6], Integer.TYPE, Integer.TYPE), new ViewMethodHook(this, null));

                MethodHookManager.registerIfAbsentActive(
                        GridView.class.getDeclaredMethod(strings[8], Integer.TYPE, Integer.TYPE), new ViewMethodHook(this, null));
                MethodHookManager.registerIfAbsentActive(
                        GridView.class.getDeclaredMethod(strings[0], Integer.TYPE, Integer.TYPE), new ViewMethodHook(this, null));
                MethodHookManager.registerIfAbsentActive(
                        GridView.class.getDeclaredMethod(strings[7], Integer.TYPE, Integer.TYPE), new ViewMethodHook(this, null));

                MethodHookManager.registerIfAbsentActive(
                        Gallery.class.getDeclaredMethod(strings[9]), new ViewMethodHook(this, null));
                MethodHookManager.registerIfAbsentActive(
                        Gallery.class.getDeclaredMethod(strings[1]), new ViewMethodHook(this, null));
            } catch ( NoSuchMethodException e ) {
                // The first missing method skips every registration after it in the try; this
                // failure is both reported through diagnostics and logged.
                diagnostics.getErrorReporter().report(ErrorCode.HOOK_FAILED, e);
                Logger3.error( TAG, strings[5], e );

            } finally {
                // Runs whether or not a lookup failed, so registrations made before a failure are
                // still flushed.
                MethodHookManager.flushDelegate();
            }
        }
    }

    public <T extends Adapter> void hookAdapterView(Class<? extends AdapterView<T>> viewClass, Class<T> adapterClass) {

        try {
            MethodHookManager.registerIfAbsentActive(
                    viewClass.getMethod(strings[10], adapterClass), new AdapterMethodHook(this));
        } catch ( NoSuchMethodException e ) {
            // A failure here is only logged, not reported through diagnostics, and the constructor
            // goes on to the next class.
            Logger3.error( TAG, strings[11], e );
        }

    }

    /**
     * Weak keys let an adapter and its tracker list drop out once nothing else holds the adapter;
     * the lists are plain ArrayLists guarded by this object's monitor.
     */
    private final Map<Adapter, List<AdapterViewTracker>> listenersByAdapter = new WeakHashMap<>();

    public synchronized void registerListener(AdapterView adapterView, AdapterViewTracker listener) {
        Adapter adapter = adapterView.getAdapter();
        // A view with no adapter has nothing to file under, so the tracker is dropped.
        if (adapter == null) {
            return;
        }
        List<AdapterViewTracker> listeners = listenersByAdapter.get(adapter);
        if (listeners == null) {
            listeners = new ArrayList<>();
            listenersByAdapter.put(adapter, listeners);
        }
        // There is no duplicate check, so registering the same tracker twice stores it twice.
        listeners.add(listener);
    }

    // The trackers registered for the view, under any adapter.
    synchronized List<AdapterViewTracker> getListeners(AdapterView adapterView) {
        List<AdapterViewTracker> result = new ArrayList<>();
        for (List<AdapterViewTracker> listeners : listenersByAdapter.values()) {
            for (AdapterViewTracker listener : listeners) {
                // The view is compared by identity; contains keeps each tracker once even if it is
                // filed twice or under several adapters.
                if (listener.getViewRef().get() == adapterView && !result.contains(listener)) {
                    result.add(listener);
                }
            }
        }
        return result;
    }
}
