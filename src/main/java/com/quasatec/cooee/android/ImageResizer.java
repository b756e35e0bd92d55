package com.quasatec.cooee.android;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Makes the small inline images (rasters) of messages and profiles: a JPEG of at most
 * RASTER_SIZE pixels a side, as Base64 text without line breaks.
 */
public class ImageResizer {

    private static final int RASTER_SIZE = 200;

    /**
     * The raster of an image file, or null when the file is no image.
     */
    public static String convertIntoBase(String path) {
        if (path == null) {
            return null;
        }
        return fromBitmapRaster(ImageLoader.decodeSampledBitmapFromFile(path, RASTER_SIZE, RASTER_SIZE));
    }

    /**
     * The raster of a bitmap, or null for no bitmap.
     */
    public static String fromBitmapRaster(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largest > RASTER_SIZE) {
            float scale = RASTER_SIZE / (float) largest;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
