/*
 * loadImage shows a cached drawable at once. Otherwise it shows the default, records the view's
 * key and hands decoding to a two-thread pool. decode picks the source by type. The bitmap is
 * cached, then posted to the UI thread, and set only if the view's recorded key still matches. The
 * memory cache is an LRU sized in kilobytes. The static decode helpers read the bounds first and
 * then decode at the sample size that calculateInSampleSize chooses.
 */
package com.quasatec.cooee.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.quasatec.cooee.ApplicationLoader;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews off the UI thread and keeps them in a memory cache by key. The
 * type tells what the key is:
 * 1 a jid, whose avatar comes from the stored profile image;
 * 3 an image file, as a thumbnail; 7 an image file, at screen size;
 * 4 a drawable resource id (as text);
 * 5 a video file, as its thumbnail.
 * The view shows the default image until the load ends; a view that was given another key in
 * the meantime is left alone.
 */
public class ImageLoader {

    /**
     * volatile so that getInstance's unlocked first read sees a fully built instance.
     */
    private static volatile ImageLoader Instance = null;

    private LruCache<String, BitmapDrawable> memoryCache;
    /**
     * The latest key requested for each view. Weak keys let discarded views drop out, and all
     * access synchronizes on the map.
     */
    private final Map<ImageView, String> viewKeys = new WeakHashMap<ImageView, String>();
    /**
     * At most two decodes run at once; further requests wait in the pool's queue.
     */
    private ExecutorService loadQueue = Executors.newFixedThreadPool(2);

    public static ImageLoader getInstance() {
        // The unlocked read covers the common case; the second check under the class lock ensures
        // only one instance is ever made.
        ImageLoader localInstance = Instance;
        if (localInstance == null) {
            synchronized (ImageLoader.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new ImageLoader();
                }
            }
        }
        return localInstance;
    }

    private ImageLoader() {
        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        // sizeOf counts kilobytes to match the limit. For example, a 256 MB heap gives a 32768 KB
        // cap, and a 200 by 200 ARGB_8888 bitmap counts as 156.
        memoryCache = new LruCache<String, BitmapDrawable>(cacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public void loadImage(final String key, int defaultResId, final int type, final ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // A null key forgets the view's key, so a load still in flight for this view won't be
        // shown.
        if (key == null) {
            synchronized (viewKeys) {
                viewKeys.remove(imageView);
            }
            imageView.setImageResource(defaultResId);
            return;
        }
        // The key is recorded on hits as well as misses, so an older load for a different key
        // finishing later is dropped.
        BitmapDrawable cached = memoryCache.get(key);
        synchronized (viewKeys) {
            viewKeys.put(imageView, key);
        }
        if (cached != null) {
            imageView.setImageDrawable(cached);
            return;
        }
        imageView.setImageResource(defaultResId);
        loadQueue.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // Throwable also catches OutOfMemoryError and a bad numeric key. On failure the
                // default stays and nothing is cached.
                try {
                    bitmap = decode(key, type);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (bitmap == null) {
                    return;
                }
                final BitmapDrawable drawable = new BitmapDrawable(ApplicationLoader.applicationContext.getResources(), bitmap);
                // Cached even if the view has moved on, so a later request for this key is a hit.
                putImageToCache(drawable, key);
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (viewKeys) {
                            // Compares against the key recorded now, not the one at request time;
                            // a reused view showing another key is left untouched.
                            if (!key.equals(viewKeys.get(imageView))) {
                                return;
                            }
                        }
                        imageView.setImageDrawable(drawable);
                    }
                });
            }
        });
    }

    private Bitmap decode(String key, int type) {
        // Thumbnails ask for 200 dp a side, for example 400 px at density 2.
        int thumbSize = AndroidUtilities.dp(200);
        switch (type) {
            case 1:
                // Type 1 reads the stored profile bytes; a missing or empty profile gives null, so
                // the default stays.
                byte[] profile = ContactDatabase.getInstance().getProfile(key);
                if (profile == null || profile.length == 0) {
                    return null;
                }
                return decodeSampledBitmapFromBytes(profile, thumbSize, thumbSize);
            case 4:
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Type 4 expects a decimal resource id; other text throws here, and the worker's
                // catch absorbs it.
                int resId = Integer.parseInt(key);
                BitmapFactory.decodeResource(ApplicationLoader.applicationContext.getResources(), resId, options);
                options.inSampleSize = calculateInSampleSize(options, thumbSize, thumbSize);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeResource(ApplicationLoader.applicationContext.getResources(), resId, options);
            case 5:
                // Type 5 takes the platform's mini thumbnail of the video file.
                return ThumbnailUtils.createVideoThumbnail(key, MediaStore.Images.Thumbnails.MINI_KIND);
            case 7:
                // Type 7 uses the longer screen side for both bounds, so rotation doesn't change
                // the sampling.
                int screenSize = Math.max(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y);
                return decodeSampledBitmapFromFile(key, screenSize, screenSize);
            // Type 3 and every other unlisted type decode the file at thumbnail size.
            default:
                return decodeSampledBitmapFromFile(key, thumbSize, thumbSize);
        }
    }

    public boolean isInCache(String key) {
        // LruCache.get also marks the entry as recently used, so checking counts as a use.
        return key != null && memoryCache.get(key) != null;
    }

    public BitmapDrawable getImageFromMemory(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    public void putImageToCache(BitmapDrawable drawable, String key) {
        if (drawable != null && key != null) {
            memoryCache.put(key, drawable);
        }
    }

    public void removeImage(String key) {
        if (key != null) {
            memoryCache.remove(key);
        }
    }

    public void clearMemory() {
        // Drawables already set on views stay there; only the cache forgets them.
        memoryCache.evictAll();
    }

    /**
     * Decodes at the largest power-of-two reduction that keeps both sides at least the requested
     * size. Returns null for data that is no image.
     */
    public static Bitmap decodeSampledBitmapFromBytes(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass fills only outWidth and outHeight; no pixels are allocated.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A missing or non-image file leaves the bounds unset, which gives a sample size of 1 and
        // then a null result.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // The size doubles while a further halving still keeps both sides at least the requested
        // size. For example, 3000 by 2000 with 400 requested: 2 gives 1500 by 1000, 4 gives 750 by
        // 500, and 8 would give 250 high, so 4 is used.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
