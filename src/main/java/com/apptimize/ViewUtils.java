package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.PopupWindow;

class ViewUtils {

    /**
     * @return the window position of the view's parent's content origin, so that a view's
     *         left/top plus this offset is its position in the window
     */
    static Point getOffset(View view) {
        ViewParent parent = view.getParent();
        // A null or non-View parent, as at the root, gives the offset (0, 0).
        if (!(parent instanceof View)) {
            return new Point(0, 0);
        }
        View parentView = (View) parent;
        int[] location = new int[2];
        parentView.getLocationInWindow(location);
        // Scroll is subtracted to reach the content origin. A parent at (10, 40) scrolled down by
        // 30 gives (10, 10).
        return new Point(location[0] - parentView.getScrollX(), location[1] - parentView.getScrollY());
    }

    // The resource name of the view's id, or null.
    static String describe(View view) {
        // A view with no id has no resource name.
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    // The root view of the activity's window.
    static View getDecorView(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    // The root view of a Dialog or PopupWindow, or null.
    static View findView(Object window) {
        if (window instanceof Dialog) {
            Window dialogWindow = ((Dialog) window).getWindow();
            // A dialog's window can be null; the result is then null.
            return dialogWindow == null ? null : dialogWindow.getDecorView();
        }
        if (window instanceof PopupWindow) {
            View content = ((PopupWindow) window).getContentView();
            // The content view may not be set yet; otherwise this is the root of its hierarchy.
            return content == null ? null : content.getRootView();
        }
        return null;
    }
}
