/*
 * Turns a screenshot into a JPEG EncodedImage whose longer side is 700 pixels, recording the
 * scale, the bounds and whether the image is whole. encodeThumbnail encodes the full scaled
 * bitmap. encodeCropped asks ImageCropper for a region of the scaled bitmap and encodes only that
 * region, returning null when none is found.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ThumbnailEncoder {
    private ImageCropper cropper = new ImageCropper();
    public ThumbnailEncoder() {
    }
    /**
     * Gives the scale that makes the longer side 700. For example, a 1080 by 1920 bitmap gives 700
     * / 1920 ≈ 0.365. Images smaller than 700 get a scale above 1 and are enlarged.
     */
    private double computeScale(final Bitmap screenshot) {
        final double maxDimension = 700;
        return maxDimension / Math.max(screenshot.getWidth(), screenshot.getHeight());
    }
    private Bitmap scaleBitmap(final Bitmap bitmap, final double scale) {
        // Adding 0.5 before truncation rounds to the nearest pixel, so 1080 × 0.3646 ≈ 393.75
        // becomes 394.
        final int height = (int) (bitmap.getHeight() * scale + 0.5);
        final int width = (int) (bitmap.getWidth() * scale + 0.5);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
    private EncodedImage createEncodedImage(
        final Bitmap thumbnail,
        final double scale,
        final Rect cropBounds,
        final boolean isFull,
        final int quality
    ) {
        final ByteArrayOutputStream imageData = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, quality, imageData);
        final EncodedImage result = new EncodedImage(this);
        result.data = imageData;
        result.bounds = cropBounds;
        result.scale = scale;
        result.isFull = isFull;
        return result;
    }
    public EncodedImage encodeThumbnail(final Bitmap screenshot, boolean isCropped) {
        final int flag = EncodedImage.flag;
        final double scale = computeScale(screenshot);

        // isCropped lowers the JPEG quality to 30; otherwise it is 80, the same value the cropped
        // path uses.
        final int jpegQuality = isCropped ? 30 : 80;

        final Bitmap thumbnail = scaleBitmap(screenshot, scale);

        final Rect bounds = new Rect(0, 0, thumbnail.getWidth(), thumbnail.getHeight());
        final EncodedImage result = createEncodedImage(thumbnail, scale, bounds, true, jpegQuality);
        if (flag != 0) {
            ControlCounter.count++;
        }
        return result;
    }
    public EncodedImage encodeCropped(final Bitmap screenshot) {
        final double scale = computeScale(screenshot);
        final Bitmap thumbnail = scaleBitmap(screenshot, scale);

        // The bounds are in the scaled bitmap's coordinates and are stored as they are, together
        // with the same scale, in the result.
        final Rect face = cropper.findCropBounds(thumbnail);
        if (face == null)
            return null;

        final Bitmap cropped = cropBitmap(thumbnail, face);
        return createEncodedImage(cropped, scale, face, false, 80);
    }
    private Bitmap cropBitmap(final Bitmap bitmap, final Rect bounds) {
        final int width = bounds.right - bounds.left;
        final int height = bounds.bottom - bounds.top;
        return Bitmap.createBitmap(bitmap, bounds.left, bounds.top, width, height);
    }
}
