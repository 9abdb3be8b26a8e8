/*
 * Tests three capture paths: the tracked-view and tree JSON dumps plus a window screenshot, the
 * Base64 stream and decoder against the JDK encoders, and thumbnail scaling to a long side of 700
 * pixels.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    /**
     * Streams data through Base64OutputStream with the given options and reads the text only after
     * close, so it is the output of the finished stream.
     */
    static String encode(byte[] data, int options) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = new Base64OutputStream(bytes, options);
        out.write(data);
        out.close();
        return bytes.toString("US-ASCII");
    }

    /**
     * Opaque pixels from a fixed seed, so each run builds the same image; the OR sets the alpha
     * byte to full.
     */
    static Bitmap noise(int width, int height) {
        int[] pixels = new int[width * height];
        Random random = new Random(3);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = random.nextInt() | 0xFF000000;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * A tracker of the rule's view refuses toJson off the builder's runner with
     * IllegalStateException, but answers inside runOnCurrentThread. Its property list has three
     * entries with the rule's text second, and the tree dump holds one entry.
     */
    @Test
    public void dumpsViewTreeAndSendsScreenshot() throws Exception {
        ApptimizeCore core = TestHost.start();
        VisualChangesTest.Host host = Robolectric.buildActivity(VisualChangesTest.Host.class).setup().get();
        TestHost.idle();
        final TreeBuilder builder = VisualChangesTest.builderOf(core);
        builder.setEntries(Collections.singletonList(VisualChangesTest.rule(host.text, "setText", "Changed")));
        final EventSink tracker = builder.provider.getTracker(host.text);
        try {
            tracker.toJson();
            fail();
        } catch (IllegalStateException expected) {
        }
        // Two slots carry the dumps out of the anonymous task, which must wrap JSONException since
        // run throws no checked exceptions.
        final JSONObject[] dump = new JSONObject[2];
        builder.runner.runOnCurrentThread(new BaseTask() {
            @Override
            public void run() {
                try {
                    dump[0] = builder.toJson();
                    dump[1] = tracker.toJson();
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        JSONArray properties = dump[1].getJSONArray("");
        assertEquals(3, properties.length());
        assertEquals("Changed", properties.getJSONObject(1).get(""));
        assertEquals(1, dump[0].getJSONArray("").length());

        View window = host.getWindow().getDecorView();
        String shot = new Session(builder, null, builder.runner).screenshot(window);
        byte[] jpeg = Base64.getDecoder().decode(shot);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The screenshot is a Base64 JPEG whose long side is 700; for a 480 by 800 window the
        // scale is 0.875 and the width must round to 420.
        double scale = 700.0 / Math.max(window.getWidth(), window.getHeight());
        assertEquals(700, Math.max(image.getWidth(), image.getHeight()));
        assertEquals((int) (window.getWidth() * scale + 0.5), image.getWidth());
    }

    @Test
    public void base64MatchesJdk() throws Exception {
        Random random = new Random(7);
        // Lengths 0 to 5 cover empty input and each remainder mod 3; 57 and 114 fill exactly one
        // and two 76-character lines, and 200 ends mid line.
        for (int length : new int[] {0, 1, 2, 3, 4, 5, 57, 114, 200}) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            assertEquals(Base64.getEncoder().encodeToString(data), encode(data, 1));
            String lines = encode(data, 9);
            String mime = Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(data);
            // With options 9 the output matches MIME with newline breaks, plus one extra trailing
            // newline when the input fills whole lines: 114 bytes give line, newline, line,
            // newline.
            assertEquals(length > 0 && length % 57 == 0 ? mime + "\n" : mime, lines);
            assertArrayEquals(data, DataDecoder.decode(lines));
            assertArrayEquals(data, DataDecoder.decode(Base64.getEncoder().encodeToString(data)));
        }
        // A character outside the alphabet and a length that is not a multiple of four must both
        // throw IOException.
        for (String bad : new String[] {"QU*J", "QUJ"}) {
            try {
                DataDecoder.decode(bad);
                fail(bad);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void thumbnailScalesLongSideTo700() throws Exception {
        ThumbnailEncoder encoder = new ThumbnailEncoder();
        Bitmap wide = noise(1400, 350);
        // 1400 by 350 scales by 700/1400 = 0.5 to 700 by 175, and the JPEG decodes at that size;
        // passing true gives fewer bytes.
        EncodedImage full = encoder.encodeThumbnail(wide, false);
        assertEquals(0.5, full.scale, 1e-9);
        assertEquals(new Rect(0, 0, 700, 175), full.bounds);
        assertTrue(full.isFull);
        byte[] jpeg = full.data.toByteArray();
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(700, decoded.getWidth());
        assertEquals(175, decoded.getHeight());
        assertTrue(encoder.encodeThumbnail(wide, true).data.size() < jpeg.length);

        // Small images are scaled up too: 3 by 8 gives 700/8 = 87.5 and a width of 262.5, rounded
        // to 263.
        EncodedImage small = encoder.encodeThumbnail(noise(3, 8), false);
        assertEquals(87.5, small.scale, 1e-9);
        assertEquals(new Rect(0, 0, 263, 700), small.bounds);
    }
}
