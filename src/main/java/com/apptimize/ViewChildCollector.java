/*
 * Tracks the children of one ViewGroup in the view tracker tree. The constructor rejects a view
 * that ViewValidator finds invalid and keeps only a weak reference to the group. collectChildren
 * walks the current children and asks the Debug filter which ones to track. It gets each accepted
 * child's int id by calling, through reflection, a one-View-argument method on the group's class.
 * The filter then builds a tracker for each accepted child, with this collector as parent.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * ViewTracker for the child views of a ViewGroup.
 */
public class ViewChildCollector extends ViewTracker {
    private static final String className = ViewChildCollector.class.getSimpleName();

    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };
    
    private final WeakReference<ViewGroup> viewGroupRef;
    /**
     * Resolved on the first accepted child and reused afterwards; it is looked up on the group's
     * runtime class.
     */
    private Method childIdMethod = null;
    private final Debug filter;

    public ViewChildCollector(ViewGroup view, Component2 parent, Integer viewId, Debug filter) {
        super(view, parent, viewId, filter);

        // Validation can only run after the superclass constructor, because super must be called
        // first.
        if (!ViewValidator.isValid(view))
            throw new IllegalArgumentException(STRINGS[5]);

        viewGroupRef = new WeakReference<ViewGroup>(view);
        this.filter = filter;
    }

    // Decodes the XOR-obfuscated string constants of this class.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Collect the children of the tracked ViewGroup that the filter accepts.
     * The id of each child is obtained by reflectively calling a method on the
     * ViewGroup's class that accepts a View and returns an int.
     *
     * @return A List<EventSink> with an EventSink for each accepted child.
     */
    @Override
    protected List<EventSink> collectChildren() {
            List<EventSink> views = new ArrayList<EventSink>();

            // Once the group has been garbage collected, an empty list is returned.
            ViewGroup listView = viewGroupRef.get();
            if (listView == null)
                return views;

            // The child count is read once before the loop.
            int count = listView.getChildCount();
            for (int idx = 0; idx < count; idx++) {
                View child = listView.getChildAt(idx);

                if (filter.isTrackable(child)) {
                    int viewId;
                    try {
                        // getMethod finds only public methods, including inherited ones. The first
                        // name is tried, then the second; if the second is also missing, the
                        // NoSuchMethodException handler below catches it.
                        if (this.childIdMethod == null)
                            try {
                                this.childIdMethod = listView.getClass().getMethod(STRINGS[4], View.class);
                            } catch (NoSuchMethodException _e) {
                                // fall back to the second method name
                                this.childIdMethod = listView.getClass().getMethod(STRINGS[0], View.class);
                            }
                        // invoke boxes an int result, which is cast to Integer and unboxed.
                        viewId = (Integer)this.childIdMethod.invoke(listView, child);
                    } catch (NoSuchMethodException e) {
                        // Each failure logs and skips only this child. A missing method leaves
                        // childIdMethod null, so the lookup is retried for each later accepted
                        // child.
                        Logger3.warn(className, STRINGS[2]);
                        continue;
                    } catch (IllegalAccessException e) {
                        Logger3.error(className, STRINGS[1], e);
                        continue;
                    } catch (InvocationTargetException e) {
                        Logger3.error(className, STRINGS[3], e);
                        continue;
                    }
                    // The filter builds the tracker with this collector as parent and the
                    // reflected id.
                    views.add(filter.createTracker(child, this, viewId));
                }
            }

            return views;
    }
}
