package com.quasatec.cooee.Model;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.ImageResizer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Prepares a picked photo for sending. Run with (image path, caption): the photo is decoded at
 * up to MAX_SIZE pixels a side and written as a JPEG into the "Sent" media folder (the cache
 * folder when there is none); the delegate then gets the new file, its raster (a Base64
 * thumbnail) and the caption. Nothing is reported when the photo cannot be read or written.
 */
public class ImageCopmresserTask extends AsyncTask<String, Void, String[]> {

    public interface ImageCompression {
        void onImageCompression(String imagePath, String thumbnail, String caption);
    }

    private static final int MAX_SIZE = 1280;

    private ImageCompression delegate;

    public void setDelegateCompression(ImageCompression delegate) {
        this.delegate = delegate;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String path = params[0];
        String caption = params.length > 1 ? params[1] : null;
        try {
            Bitmap bitmap = ImageLoader.decodeSampledBitmapFromFile(path, MAX_SIZE, MAX_SIZE);
            if (bitmap == null) {
                return null;
            }
            int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (largest > MAX_SIZE) {
                float scale = MAX_SIZE / (float) largest;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            }
            File directory = FileUtils.getInstance().getDirectory(FileUtils.MEDIA_DIR_SENT);
            if (directory == null) {
                directory = AndroidUtilities.getCacheDir();
            }
            // several photos compress side by side: each gets a name of its own
            File file = File.createTempFile("CM_" + System.currentTimeMillis(), ".jpg", directory);
            FileOutputStream stream = new FileOutputStream(file);
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            stream.close();
            if (!written) {
                file.delete();
                return null;
            }
            return new String[]{file.getAbsolutePath(), ImageResizer.fromBitmapRaster(bitmap), caption};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        if (result != null && delegate != null) {
            delegate.onImageCompression(result[0], result[1], result[2]);
        }
    }
}
