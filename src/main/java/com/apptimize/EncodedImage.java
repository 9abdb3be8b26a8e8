package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/**
 * A JPEG screenshot: its bytes, the part of the scaled screen it shows, and the scale.
 */
public class EncodedImage {
    // When nonzero, encoding also counts into ControlCounter.
    static int flag = 0;

    final ThumbnailEncoder encoder;
    public ByteArrayOutputStream data;
    public Rect bounds;
    public double scale;
    public boolean isFull;

    /**
     * Only encoder is set here; the other fields stay null, 0 or false until assigned.
     */
    EncodedImage(ThumbnailEncoder encoder) {
        this.encoder = encoder;
    }
}
