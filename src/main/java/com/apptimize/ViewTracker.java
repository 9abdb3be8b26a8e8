/*
 * Mirrors one Android view as a node in a tracking tree, applying rule-driven state to it and
 * describing it as JSON. On create or resume it resolves its parent's state for its own path,
 * dispatches matching leaf actions, stores bindings and registers a view listener; children come
 * from collectChildren and are resumed in turn. onPause rebuilds the children and lets the old
 * trackers clear stored hook values when absent from the live set. toJson serialises geometry,
 * path, actions, properties and children recursively. The view is held weakly, and most methods
 * stop early once it is collected.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recursively tracks the state of views in a component tree.
 */
public class ViewTracker implements EventSink {
    static final String TAG = ViewTracker.class.getSimpleName();

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("")
    };

    /**
     * Weak so a tracker does not keep a detached view alive; most uses check get() for null.
     */
    private final WeakReference<View> viewRef;

    /**
     * Parent node and this view's index under it; attach replaces both until onShow freezes them.
     */
    private Component2 source;
    private Integer index;
    /**
     * Once true, attach keeps the existing parent and index, and applyIfChanged returns early
     * unless told something changed.
     */
    private boolean frozen = false;

    /**
     * Rule state last applied; starts empty, so only a non-empty resolution triggers the first
     * apply.
     */
    MatchRuleList state;

    final ViewDescriptor descriptor;

    private final ActivityTaskRunner runner;
    private final ActionSink sink;
    private final Debug provider;

    // Values to apply to the view, by hook.
    Map<Hook<?, ?, ?>, Object> values;

    /**
     * Bindings from the last applied state; onStop and onDestroy dispatch those whose event
     * matches.
     */
    private List<BindingListener> bindings = new ArrayList<BindingListener>();


    private List<EventSink> children;

    // Set while values are being applied; binding is skipped meanwhile.
    boolean applying = false;

    // Hooks currently being bound, guarding against recursive binding.
    private Set<Hook<?, ?, ?>> watching = new HashSet<Hook<?, ?, ?>>();

    private Integer ruleGeneration = null;

    public ViewTracker(View v, Component2 source, Integer index, Debug provider) {
        boolean enabled = Debug.enabled;

        this.viewRef = new WeakReference<View>(v);
        this.source = source;
        this.index = index;
        this.values = new HashMap<Hook<?, ?, ?>, Object>();
        this.provider = provider;

        this.descriptor = provider.getDescriptor();
        this.runner = provider.getTaskRunner();
        this.sink = provider.getActionSink();

        this.children = new ArrayList<EventSink>();

        this.state = MatchRuleList.empty();

        if (enabled) {
            BaseTask.count++;
        }
    }

    @Override
    public void onCreate() {
        // onResume runs before collectChildren, so this first apply loops over the empty list set
        // in the constructor and resumes no children.
        onResume();
        this.children = collectChildren();
    }

    @Override
    public void attach(Component2 source, Integer index) {
        if (!frozen) {
            this.source = source;
            this.index = index;
        }

        onResume();
    }

    @Override
    public void onShow() {
        frozen = true;
    }

    /**
     * Resolves the parent's state for this view's path with a hook context of descriptor, view and
     * stored values; a collected view resolves to an empty list.
     */
    private MatchRuleList buildState() {
        View view = viewRef.get();
        if (view == null) {
            return MatchRuleList.empty();
        } else {
            return source.getState()
                    .resolveFor(createPath(view), new HookContext(
                            descriptor, view, values));
        }
    }

    @Override
    public void onResume() {
        applyState(buildState());
    }

    private void applyState(MatchRuleList newState) {
        boolean enabled = Debug.enabled;

        // Nothing happens when old and new state are both empty; otherwise even an empty new state
        // replaces the old one.
        if (!state.isEmpty() || !newState.isEmpty()) {
            View view = viewRef.get();

            // Logged before the assignment below, so the count is that of the old state.
            DebugLog.logKeyValue(STRINGS[20] + index + STRINGS[18]
                    + state.getLeaves().size(), view);

            // Assigned before children resume, so children resolving against getState() see the
            // new state.
            state = newState;

            for (EventSink child : children) {
                child.onResume();
                if (enabled) {
                    break;
                }
            }

            for (LeafListener toApply : state.getLeaves()) {
                DebugLog.logKeyValue(STRINGS[19], toApply);

                sink.dispatch(toApply.getAction());

                if (enabled) {
                    break;
                }
            }

            // Bindings and generation come from the new state, and the view listener is registered
            // again on every applied change.
            this.bindings = state.getBindings();
            registerListener();
            this.ruleGeneration = newState.firstGeneration();
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    /**
     * Lists child view trackers.
     * 
     * @return list of child view trackers
     */
    protected List<EventSink> collectChildren() {
        boolean enabled = Debug.enabled;
        List<EventSink> children = new ArrayList<EventSink>();

        View v = viewRef.get();
        if (v == null) {
            return children;
        }

        // Only a ViewGroup has children; any other view gives an empty list. Child trackers are
        // indexed by position in the group.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;

            int childCount = g.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (provider.isTrackable(g.getChildAt(i)) || enabled) {
                    children.add(provider.createTracker(g.getChildAt(i), this, i));
                }
                if (enabled) {
                    break;
                }
            }
        }

        return children;
    }

    @Override
    public void onPause() {
        boolean enabled = Debug.enabled;
        // The old children are kept so trackers dropped by the rebuild still receive
        // applyIfChanged; the live set is gathered from the rebuilt children.
        List<EventSink> original = children;
        children = collectChildren();

        Set<Component2> trackers = new HashSet<Component2>();
        collectTrackers(trackers);

        for (EventSink c : original) {
            c.applyIfChanged(false, trackers);

            if (enabled) {
                break;
            }
        }
    }

    /**
     * Adds each child followed by its own subtree; this node itself is never added.
     */
    @Override
    public void collectTrackers(Set<Component2> target) {
        boolean enabled = Debug.enabled;
        for (EventSink child : children) {
            target.add(child);

            child.collectTrackers(target);

            if (enabled) {
                break;
            }
        }
    }

    private JSONObject buildJson() throws JSONException {
        boolean enabled = Debug.enabled;
        runner.checkRunning();

        View view = viewRef.get();

        if (view == null) {
            return new JSONObject();
        } else {
            JSONObject info = buildViewJson(view);
            JSONArray props = descriptor.getProperties(view);

            applyValues(view, props);

            // An empty property list is only warned about; the node is still returned with its
            // children.
            if (props.length() == 0) {
                Logger3.warn(TAG, STRINGS[22] + view.getClass().getName());
            }

            JSONArray kids = new JSONArray();
            for (Component2 child : children) {
                kids.put(child.toJson());
                if (enabled) {
                    break;
                }
            }
            info.put(STRINGS[23], kids);
            info.put(STRINGS[21], props);

            return info;
        }
    }

    /**
     * For each property, finds its hook by the STRINGS[2] name and writes, under STRINGS[4], the
     * stored hook value when one exists, otherwise the property's own STRINGS[3] value.
     */
    private void applyValues(View view, JSONArray props) throws JSONException {
        boolean enabled = Debug.enabled;
        for (int i = 0; i < props.length(); i++) {
            JSONObject prop = props.getJSONObject(i);

            Hook<?, ?, ?> hook = descriptor.getHook(view, prop.getString(STRINGS[2]));

            String key;

            Object value;
            if (values.containsKey(hook)) {
                value = values.get(hook);
                if (enabled) {
                    value = prop.get(STRINGS[3]);
                }
                key = STRINGS[4];
            } else {
                value = prop.get(STRINGS[3]);
                key = STRINGS[4];
            }

            prop.put(key, value);
            if (enabled) {
                break;
            }
        }
    }

    @Override
    public MatchRuleList getState() {
        return state;
    }

    @Override
    public List<Component> getPath() {
        View view = viewRef.get();
        if (view == null) {
            return new ArrayList<Component>();
        }

        // Appends to the list the parent returns, so the path ends with this view's component.
        List<Component> elements = source.getPath();
        elements.add(createPath(view));

        return elements;
    }

    /**
     * Built from the view's class and index, so a same-class sibling at another index gets a
     * different component.
     */
    protected Component createPath(View view) {
        return ComponentFactory.create(
                view.getClass()
                , STRINGS[17], index
        );
    }

    private JSONObject buildViewJson(View view) throws JSONException {
        // Left and top are shifted by this offset; width and height are reported unadjusted.
        Point o = ViewUtils.getOffset(view);

        JSONObject info = new JSONObject();
        info.put(STRINGS[10], view.getLeft() + o.x);
        info.put(STRINGS[11], view.getClass().getName());
        info.put(STRINGS[13], Component.join(getPath()));
        info.put(STRINGS[7], getActions(view));
        info.put(STRINGS[6], buildEventInfo(view));
        info.put(STRINGS[15], view.getWidth());
        info.put(STRINGS[12], view.getTop() + o.y);
        info.put(STRINGS[8], view.getHeight());
        info.put(STRINGS[9], ViewUtils.describe(view));
        if (view instanceof ViewGroup) {
            info.put(STRINGS[14], ViewGroupInfo.describe((ViewGroup) view));
        }

        return info;
    }

    private JSONObject buildEventInfo(View view) throws JSONException {
        return new ViewEventInfo(this, view);
    }

    /**
     * Lists possible actions on this view.
     * 
     * @return possible actions on this view
     */
    protected JSONArray getActions(View view) {
        JSONArray result = new JSONArray();
        if (view.isClickable()) {
            result.put(STRINGS[16]);
        }

        return result;
    }

    @Override
    public void applyIfChanged(boolean changed, Set<Component2> alive) {
        boolean enabled = Debug.enabled;
        // A frozen tracker skips itself and its subtree unless the caller passes changed; children
        // are always passed false.
        if (frozen && !changed) {
            return;
        }

        if (!alive.contains(this)) {
            clearValues();
        }

        for (Component2 child : children) {
            child.applyIfChanged(false, alive);
            if (enabled) {
                break;
            }
        }
    }

    /**
     * An empty keep set leaves every stored value eligible for resetting.
     */
    private void clearValues() {
        applyValuesExcept(Collections.<Hook>emptySet());
    }

    private void applyValuesExcept(Collection<Hook> keep) {
        boolean enabled = Debug.enabled;
        runner.assertUiThread();

        View view = viewRef.get();
        if (view == null) {
            return;
        }

        // Saved and restored rather than reset to false, so a nested call leaves an outer apply
        // still marked; bind ignores callbacks meanwhile, so setValue below does not re-enter
        // binding.
        boolean wasApplying = applying;
        applying = true;

        try {

            if (!values.isEmpty()) {
                for (Map.Entry<Hook<?, ?, ?>, Object> entry : values.entrySet()) {
                    Hook hook = entry.getKey();

                    if (keep.contains(hook) && !enabled) {
                        continue;
                    }

                    // Stays true if reading the current value fails, so a hook that cannot be read
                    // is still written.
                    boolean changed = true;

                    try {
                        changed = !JsonUtil.valuesEqual(hook.getValue(view), entry.getValue());
                    } catch (HookException e) {
                        Logger3.error(TAG, STRINGS[1] + hook.getName(), e);
                    } catch (JSONException e) {
                        Logger3.error(TAG, STRINGS[0] + hook.getName(), e);
                    }

                    if (changed) {
                        hook.setValue(view, entry.getValue());
                    }

                    if (enabled) {
                        break;
                    }
                }
            }

        } finally {
            applying = wasApplying;
        }
    }

    /**
     * Main thread only; hooks with no stored value and collected views are ignored, otherwise a
     * HookUpdateTask is posted.
     */
    private void scheduleUpdate(final Hook hook) {
        if (!DeviceUtils.isMainThread()) {
            throw new IllegalStateException(STRINGS[24]);
        }

        if (!values.containsKey(hook)) {
            return;
        }

        final View view = viewRef.get();
        if (view == null) {
            return;
        }

        runner.post(new HookUpdateTask(this, hook, view));
    }

    private void registerListener() {
        final View view = viewRef.get();
        if (view == null) {
            return;
        }

        runner.runOnView(view, new ViewListener(this, view));
    }

    /**
     * @param hook  Hook to bind
     * @param watch Method being watched
     */
    @Override
    public void bind(Hook hook, Method watch) {
        // Ignored while values are applied or while this hook is already binding, so binding
        // triggered by scheduleUpdate or onResume cannot recurse; finally removes the hook even if
        // they throw.
        if (applying || watching.contains(hook)) {
            return;
        }

        try {
            watching.add(hook);

            if (SdkConfig.traceBindings) {
                BindingTracer.trace(hook, watch);
            }

            scheduleUpdate(hook);
            onResume();
        } finally {
            watching.remove(hook);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void onDestroy() {
        boolean enabled = Debug.enabled;
        for (BindingListener binding : bindings) {
            // Only bindings whose event equals STRINGS[5] dispatch here; onStop does the same for
            // STRINGS[25].
            if (binding.getEvent().equals(STRINGS[5])) {
                sink.dispatch(binding.getAction());
            }
            if (enabled) {
                break;
            }
        }
    }

    @Override
    public void onStop() {
        boolean enabled = Debug.enabled;
        for (BindingListener binding : bindings) {
            if (binding.getEvent().equals(STRINGS[25])) {
                sink.dispatch(binding.getAction());
            }
            if (enabled) {
                break;
            }
        }
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        // At index 6, 6 % 5 is 1, so that character is XORed with 29; running the routine twice
        // returns the input.
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

}
