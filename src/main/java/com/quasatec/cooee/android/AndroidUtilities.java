/*
 * Keeps screen state in static fields that are filled when the class is first used: density is
 * read, then checkDisplaySize fills displaySize, statusBarHeight and usingHardwareInput, and dp,
 * isSmallTablet and getCurrentActionBarHeight read those values later. Work for the UI thread goes
 * through the application handler from ApplicationLoader. The keyboard helpers act on a given
 * view. requestAdjustResize and removeAdjustResize share one owner guid, so only the latest
 * requester can restore panning. The other helpers cache fonts, reset drawable state, set cursor
 * and edge-glow looks by reflection on older platforms, format byte counts and choose a cache
 * folder.
 */
package com.quasatec.cooee.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.StateSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.cooee.ApplicationLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Screen metrics, the UI thread, the keyboard and small view helpers shared by every screen.
 * Sizes given to dp are density-independent pixels.
 */
public class AndroidUtilities {

    /**
     * Keyed by asset path; getTypeface reads and writes it only while holding its lock.
     */
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();
    /**
     * Guid of the last screen that asked for resize mode; it is 0 until any request.
     */
    private static int adjustOwnerClassGuid = 0;

    /**
     * Stays 1 until the static block replaces it with the display's scale factor.
     */
    public static float density = 1;
    /**
     * In pixels; checkDisplaySize refreshes it in place, and it stays 0 by 0 if no display is
     * found.
     */
    public static Point displaySize = new Point();
    /**
     * In pixels; it keeps its old value when the platform dimension can't be found.
     */
    public static int statusBarHeight = 0;
    public static boolean usingHardwareInput;
    public static boolean waitingForSms = false;

    static {
        // Density is read before checkDisplaySize runs. The block runs on the class's first use,
        // so ApplicationLoader.applicationContext must already be set by then.
        density = ApplicationLoader.applicationContext.getResources().getDisplayMetrics().density;
        checkDisplaySize();
    }

    /**
     * Reads the display size, the status bar height and whether a hardware keyboard is in use.
     * Called again when the configuration changes.
     */
    public static void checkDisplaySize() {
        try {
            Context context = ApplicationLoader.applicationContext;
            Configuration configuration = context.getResources().getConfiguration();
            // A hardware keyboard counts only when the device has one and it is not hidden, for
            // example when it is slid out.
            usingHardwareInput = configuration.keyboard != Configuration.KEYBOARD_NOKEYS && configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // If there is no window manager or display, displaySize keeps its previous value.
            if (manager != null) {
                Display display = manager.getDefaultDisplay();
                if (display != null) {
                    display.getSize(displaySize);
                }
            }
            // The height is looked up by name among the platform's own resources; an identifier of
            // 0 means not found.
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public static int dp(float value) {
        // Zero returns 0 at once. Other values round up, so a positive size is at least one pixel.
        // For example, density 1.5 and 3 dp gives ceil(4.5) = 5 px.
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(density * value);
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        // A delay of 0 queues the runnable behind the work already posted. Any other delay goes to
        // postDelayed.
        if (delay == 0) {
            ApplicationLoader.applicationHandler.post(runnable);
        } else {
            ApplicationLoader.applicationHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * Only pending posts of this same Runnable object are removed, so callers must keep the
     * instance they posted.
     */
    public static void cancelRunOnUIThread(Runnable runnable) {
        ApplicationLoader.applicationHandler.removeCallbacks(runnable);
    }

    /**
     * Fonts are loaded from the assets once per path; a font that can't be loaded gives null.
     */
    public static Typeface getTypeface(String assetPath) {
        synchronized (typefaceCache) {
            // Only successful loads are stored, so a path that failed is tried again on the next
            // call.
            if (!typefaceCache.containsKey(assetPath)) {
                try {
                    Typeface typeface = Typeface.createFromAsset(ApplicationLoader.applicationContext.getAssets(), assetPath);
                    typefaceCache.put(assetPath, typeface);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                    return null;
                }
            }
            return typefaceCache.get(assetPath);
        }
    }

    public static boolean isTablet() {
        // Uses the configuration's smallest width in dp, so the answer does not change with
        // rotation.
        return ApplicationLoader.applicationContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isSmallTablet() {
        // Converts the shorter side from pixels to dp. For example, 1200 by 1920 px at density 2
        // is 600 dp, which counts as small. If displaySize was never filled, the side is 0 and the
        // result is true.
        float minSide = Math.min(displaySize.x, displaySize.y) / density;
        return minSide <= 700;
    }

    public static int getCurrentActionBarHeight() {
        // The heights are 64 dp on tablets, 48 dp on phones in landscape and 56 dp otherwise.
        if (isTablet()) {
            return dp(64);
        } else if (ApplicationLoader.applicationContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return dp(48);
        } else {
            return dp(56);
        }
    }

    public static void showKeyboard(EditText view) {
        if (view == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT makes this a request that the input method may decline.
        inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the view's window token, and only while an input method
        // is active.
        if (inputManager.isActive()) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isKeyboardShowed(View view) {
        if (view == null) {
            return false;
        }
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive(view) tells whether this view is the input method's current target, not whether
        // a keyboard is drawn on screen.
        return inputManager.isActive(view);
    }

    /**
     * The screen with the given guid asks for the window to resize around the soft keyboard;
     * removeAdjustResize with the same guid puts the window back to panning.
     */
    public static void requestAdjustResize(Activity activity, int classGuid) {
        // Tablets and a null activity skip both calls, so on a tablet the window keeps whatever
        // mode was set elsewhere.
        if (activity == null || isTablet()) {
            return;
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The last caller wins, so an earlier screen's removeAdjustResize is ignored afterwards.
        adjustOwnerClassGuid = classGuid;
    }

    public static void removeAdjustResize(Activity activity, int classGuid) {
        if (activity == null || isTablet()) {
            return;
        }
        // Only the owner restores panning. The guid is not cleared afterwards, so the same guid
        // can set pan again.
        if (adjustOwnerClassGuid == classGuid) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Gives the edit text the plain text-coloured cursor instead of the theme's cursor drawable.
     */
    public static void clearCursorDrawable(EditText editText) {
        if (editText == null) {
            return;
        }
        try {
            // API 29 has a public setter. Older versions set TextView's private resource field to
            // 0, which means no cursor drawable. Failures are only printed.
            if (Build.VERSION.SDK_INT >= 29) {
                editText.setTextCursorDrawable(null);
            } else {
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                field.setInt(editText, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops a pressed-state drawable (a list selector or a view's background) from finishing its
     * animation on a view that is being reused.
     */
    public static void clearDrawableAnimation(View view) {
        if (view == null) {
            return;
        }
        Drawable drawable;
        // A ListView's pressed highlight is its selector; any other view's is its background.
        if (view instanceof ListView) {
            drawable = ((ListView) view).getSelector();
        } else {
            drawable = view.getBackground();
        }
        if (drawable != null) {
            // The state is cleared first and then jumpToCurrentState skips the transition, so
            // nothing is left animating.
            drawable.setState(StateSet.NOTHING);
            drawable.jumpToCurrentState();
        }
    }

    /**
     * Colours the glow shown when a list is scrolled past its ends.
     */
    public static void setListViewEdgeEffectColor(AbsListView listView, int color) {
        if (listView == null) {
            return;
        }
        // API 29 and up uses the public setter; 21 to 28 colour the private top and bottom glow
        // objects; below 21 nothing changes.
        if (Build.VERSION.SDK_INT >= 29) {
            listView.setEdgeEffectColor(color);
        } else if (Build.VERSION.SDK_INT >= 21) {
            try {
                for (String name : new String[]{"mEdgeGlowTop", "mEdgeGlowBottom"}) {
                    Field field = AbsListView.class.getDeclaredField(name);
                    field.setAccessible(true);
                    android.widget.EdgeEffect edgeEffect = (android.widget.EdgeEffect) field.get(listView);
                    if (edgeEffect != null) {
                        edgeEffect.setColor(color);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String formatFileSize(Long size) {
        // The thresholds are powers of 1024, and Locale.US keeps a dot as the decimal mark. For
        // example, 1536 gives "1.5 KB" and 5,000,000 gives "4.8 MB".
        if (size < 1024) {
            return String.format(Locale.US, "%d B", size);
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", size / 1024.0f);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", size / 1024.0f / 1024.0f);
        } else {
            return String.format(Locale.US, "%.1f GB", size / 1024.0f / 1024.0f / 1024.0f);
        }
    }

    /**
     * The app's cache folder: on the external storage when it is mounted, else the internal one.
     */
    public static File getCacheDir() {
        try {
            // The external folder is used only when storage is mounted and it is non-null. Any
            // exception falls through to the internal folder.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File file = ApplicationLoader.applicationContext.getExternalCacheDir();
                if (file != null) {
                    return file;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return ApplicationLoader.applicationContext.getCacheDir();
    }
}
