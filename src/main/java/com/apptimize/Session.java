/*
 * Sends the dashboard what the current screen holds, and forwards its edits back to the screen.
 * capture hands an ActivityDelegate built on this session to the runner's guarded run.
 * handleActivity builds one JSON message from the builder's tree and, when the decor view has a
 * size, a screenshot. It then gives that message to the dashboard tracker. requestImage sends a
 * one-key message naming a URI. applyWysiwygData passes incoming data to the builder and then
 * shows the activity. Failures are logged under TAG and send nothing.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A live-preview session with the dashboard: sends the view tree and a screenshot of the
 * current activity, and asks for images.
 */
public class Session {
    static final String TAG = Session.class.getSimpleName();
    // hidden JSON keys
    static final String TREE_KEY = "";
    static final String IMAGE_KEY = "";
    static final String URI_KEY = "";

    final TreeBuilder builder;
    final EventTracker dashboard;
    final ActivityTaskRunner runner;
    final SessionHandler handler = new SessionHandler(this);
    /**
     * One encoder per session, reused by every screenshot it takes.
     */
    private final ThumbnailEncoder encoder = new ThumbnailEncoder();

    public Session(TreeBuilder builder, EventTracker dashboard, ActivityTaskRunner runner) {
        this.builder = builder;
        this.dashboard = dashboard;
        this.runner = runner;
    }

    // Sends the current activity's view tree and screenshot.
    public void capture() {
        runner.runGuarded(new ActivityDelegate(this));
    }

    void handleActivity(Activity activity) {
        try {
            JSONObject message = new JSONObject();
            // The tree is always put in; the image key is added only when screenshot returned a
            // string, so a window not yet laid out still yields a message holding just the tree.
            message.put(TREE_KEY, builder.toJson());
            String image = screenshot(ViewUtils.getDecorView(activity));
            if (image != null) {
                message.put(IMAGE_KEY, image);
            }
            dashboard.sendEvent(message);
        } catch (JSONException e) {
            Logger3.error(TAG, activity.getClass().getName(), e);
        } catch (IOException e) {
            Logger3.error(TAG, activity.getClass().getName(), e);
        }
    }

    // The window as a Base64 JPEG thumbnail, or null for a window not laid out yet.
    String screenshot(View window) throws IOException {
        if (window.getWidth() == 0 || window.getHeight() == 0) {
            return null;
        }
        // The bitmap matches the window's full size before encoding; for example, a 1080x1920
        // window gives 1080x1920 ARGB_8888 pixels, about 8 MB.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        EncodedImage image = encoder.encodeThumbnail(bitmap, false);
        ByteArrayOutputStream base64 = new ByteArrayOutputStream();
        Base64OutputStream out = new Base64OutputStream(base64, 1);
        image.data.writeTo(out);
        out.close();
        return base64.toString("US-ASCII");
    }

    public void requestImage(URI uri) {
        try {
            JSONObject message = new JSONObject();
            // The request carries only the URI's string form, and this method returns nothing.
            message.put(URI_KEY, uri.toString());
            dashboard.sendEvent(message);
        } catch (JSONException e) {
            Logger3.error(TAG, uri.toString(), e);
        }
    }

    void applyWysiwygData(Activity activity, JSONObject data) {
        // Dispatch runs before show, so show works on whatever the dispatch changed in the
        // builder.
        TreeBuilder.dispatchMessage(builder, data);
        builder.show(activity);
    }
}
