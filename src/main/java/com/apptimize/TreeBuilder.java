package com.apptimize;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and keeps the tracker tree of each activity (and of its dialogs and popups), and is the
 * source of the tree's root: the rules of the visual changes and the activity's path component.
 */
public class TreeBuilder implements Component2, ActionSink {
    static final String TAG = TreeBuilder.class.getSimpleName();
    // hidden JSON key of the entries in a dashboard message, and the key of the root position
    static final String ENTRIES_KEY = "";
    static final String INDEX_KEY = "";

    // When set, a kept record is also rebuilt.
    static boolean singlePass = false;

    final Debug provider;
    final ActivityTaskRunner runner;
    final ListenerHost listenerHost = new ListenerHost();
    final RootHolder rootHolder = new RootHolder(null);
    private final ScrollChangedForwarder scrollForwarder = new ScrollChangedForwarder(this);
    /**
     * Weak keys let a record go with its activity; the map is not synchronized, so it is used from
     * one thread.
     */
    private final Map<Activity, RootHolder> records = new WeakHashMap<Activity, RootHolder>();
    /**
     * An entry stays until onWindowGone removes it.
     */
    private final Map<Object, EventSink> windows = new HashMap<Object, EventSink>();
    private MatchRuleList rules = MatchRuleList.empty();
    /**
     * Stands for the activity until show sets the shown activity's class.
     */
    private Component rootComponent = ComponentFactory.create(Activity.class, INDEX_KEY, 0);

    public TreeBuilder(EvalContext context, ActivityTaskRunner runner, ViewDescriptor descriptor) {
        this.runner = runner;
        // The provider is built first; its adapter hooks need the provider itself.
        this.provider = new Debug(descriptor, runner, this);
        this.provider.adapterHooks = new AdapterHooks(provider, context);
        listenerHost.addListener(new ViewEventForwarder(this));
        for (Hook<?, ?, ?> hook : descriptor.getHooks()) {
            watch(hook);
        }
    }

    // When the app calls the property's setter on a tracked view, its tracker binds the change again.
    private void watch(final Hook<?, ?, ?> hook) {
        try {
            // Only a View that already has a tracker is rebound; calls on other objects are
            // ignored.
            MethodHookManager.registerIfAbsentActive(hook.getMethod(), new ProxyHandler() {
                @Override
                public void invoke(Method method, Object self, Object[] args) {
                    EventSink tracker = self instanceof View ? provider.getTracker((View) self) : null;
                    if (tracker != null) {
                        tracker.bind(hook, method);
                    }
                }
            });
        } catch (NoSuchMethodException e) {
            // A missing setter skips this hook only; the remaining hooks are still registered.
            Logger3.error(TAG, hook.getName(), e);
        }
    }

    /**
     * Tracks the activity's views (building the tree on first use) on the UI thread.
     */
    public void show(Activity activity) {
        // Set before the task runs, so getState and getPath already use the new activity's class.
        rootComponent = ComponentFactory.create(activity.getClass(), INDEX_KEY, 0);
        runner.bindActivity(activity);
        runner.runGuarded(new ActivityRecordHandler(this));
    }

    /**
     * Replaces the visual changes and applies them to the current tree.
     */
    public void setEntries(List<ExperimentEntry> entries) {
        // The new list is filled before it is assigned, so readers never see half of it.
        MatchRuleList newRules = MatchRuleList.empty();
        newRules.addEntries(entries);
        rules = newRules;
        // Without a root, the new rules are only stored.
        if (rootHolder.getRoot() != null) {
            rootHolder.getRoot().onResume();
        }
    }

    boolean hasRecord(Activity activity) {
        return records.containsKey(activity);
    }

    RootHolder getRecord(Activity activity) {
        return records.get(activity);
    }

    EventSink buildRoot(Activity activity) {
        EventSink root = provider.createTracker(ViewUtils.getDecorView(activity), this, 0);
        // Replaces any earlier record of the same activity.
        records.put(activity, new RootHolder(root));
        return root;
    }

    /**
     * Follows the window's scrolling; a kept record collects its views again.
     */
    void applyRecord(RootHolder record, View window) {
        ViewTreeObserver observer = window.getViewTreeObserver();
        // Removed before it is added, so repeated calls leave one registration per observer.
        observer.removeOnScrollChangedListener(scrollForwarder);
        observer.addOnScrollChangedListener(scrollForwarder);
        // A null record means the root is new; only the scroll listener is attached.
        if (record != null) {
            record.getRoot().onPause();
        }
    }

    void onWindowShown(DialogEvent event, View view) {
        // A null view is ignored, and a window already tracked keeps its first tracker.
        if (view == null || windows.containsKey(event.window)) {
            return;
        }
        EventSink tracker = provider.createTracker(view, this, 0);
        tracker.onShow();
        windows.put(event.window, tracker);
    }

    void onWindowGone(DialogEvent event) {
        EventSink tracker = windows.remove(event.window);
        // An unknown or already removed window is ignored.
        if (tracker != null) {
            tracker.applyIfChanged(true, Collections.<Component2>emptySet());
        }
    }

    // A dashboard message carrying visual changes to preview.
    static void dispatchMessage(TreeBuilder builder, JSONObject message) {
        try {
            // A malformed message is logged and leaves the current rules in place.
            builder.setEntries(ExperimentEntry.fromJsonArray(message.getJSONArray(ENTRIES_KEY)));
        } catch (JSONException e) {
            Logger3.error(TAG, String.valueOf(message), e);
        }
    }

    // Actions other than value changes: runnable ones are run.
    @Override
    public void dispatch(Object action) {
        // Anything not Runnable is only logged.
        if (action instanceof Runnable) {
            ((Runnable) action).run();
        } else {
            Logger3.warn(TAG, String.valueOf(action));
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        EventSink root = rootHolder.getRoot();
        // Without a root the tree is an empty object.
        return root == null ? new JSONObject() : root.toJson();
    }

    @Override
    public void collectTrackers(Set<Component2> target) {
        EventSink root = rootHolder.getRoot();
        if (root != null) {
            // The root is added before its descendants.
            target.add(root);
            root.collectTrackers(target);
        }
    }

    // The rules whose first component matches the current activity.
    @Override
    public MatchRuleList getState() {
        return rules.matchAgainst(rootComponent, null);
    }

    @Override
    public List<Component> getPath() {
        // A new chain on each call.
        return new ComponentChain(this, rootComponent);
    }

    @Override
    public void applyIfChanged(boolean changed, Set<Component2> alive) {
        EventSink root = rootHolder.getRoot();
        if (root != null) {
            root.applyIfChanged(changed, alive);
        }
    }

    /**
     * Holds a tree's root tracker.
     */
    static class RootHolder {
        private EventSink root;

        RootHolder(EventSink root) {
            this.root = root;
        }

        EventSink getRoot() {
            return root;
        }

        void setRoot(EventSink root) {
            this.root = root;
        }

        // Scrolling moves and recycles views: the tree collects them again.
        void notifyScrolled() {
            // Nothing happens before a root is set.
            if (root != null) {
                root.onPause();
            }
        }
    }
}
