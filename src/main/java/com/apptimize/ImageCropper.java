/*
 * Finds a square crop around the first face Android's face detector reports in a bitmap, or null
 * when the bitmap is empty or no face is found. The box reaches twice the eye distance out from
 * the face's midpoint in each direction and is clipped to the image.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

/**
 * Finds the part of a screenshot worth a close-up: the area around a face.
 */
class ImageCropper {
    Rect findCropBounds(Bitmap bitmap) {
        // FaceDetector needs an even width, so the lowest bit is cleared: 101 becomes 100, and a
        // 1-pixel-wide bitmap becomes 0 and returns null below.
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight();
        if (width == 0 || height == 0) {
            return null;
        }
        Bitmap image = Bitmap.createBitmap(bitmap, 0, 0, width, height).copy(Bitmap.Config.RGB_565, false);
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        if (new FaceDetector(width, height, 1).findFaces(image, faces) == 0 || faces[0] == null) {
            return null;
        }
        PointF middle = new PointF();
        faces[0].getMidPoint(middle);
        // With eyes 40 pixels apart, reach is 80, giving a box up to 160 pixels on a side.
        int reach = (int) (faces[0].eyesDistance() * 2);
        return new Rect(Math.max(0, (int) middle.x - reach), Math.max(0, (int) middle.y - reach),
                Math.min(width, (int) middle.x + reach), Math.min(height, (int) middle.y + reach));
    }
}
