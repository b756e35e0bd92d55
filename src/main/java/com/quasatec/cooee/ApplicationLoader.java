package com.quasatec.cooee;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;

import com.quasatec.cooee.android.ContactObserver;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.TinyDB;
import com.quasatec.cooee.messenger.ScheduledExecutorServiceStart;
import com.quasatec.cooee.messenger.UserConfig;

import org.jivesoftware.smack.ConnectionManager;

import java.io.File;

/**
 * The Application. Holds for the whole process the application context, a handler on the UI
 * thread, the TinyDB store and the chat wallpaper, loaded once from "CMChatBGPath" in "MyPrefs"
 * and kept until reloadWallpaper is called.
 */
public class ApplicationLoader extends Application {

    public static volatile Context applicationContext;
    public static volatile Handler applicationHandler;
    public static volatile boolean mainInterfacePaused = true;

    private static volatile TinyDB tinyDB;
    private static Drawable cachedWallpaper;
    private static final Object sync = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(applicationContext.getMainLooper());
        tinyDB = new TinyDB(applicationContext);
        getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, new ContactObserver());
        startPushService();
    }

    /**
     * Keeps the chat connection of a signed-in user up: ScheduledExecutorServiceStart connects at
     * once and then retries every 15 s. Without a saved account it is not made yet, as the one
     * instance made then would never schedule.
     */
    public static void startPushService() {
        UserConfig.loadConfig();
        if (UserConfig.getJid() != null && UserConfig.getPassword() != null) {
            ScheduledExecutorServiceStart.getInstance();
        }
    }

    /**
     * Opens the chat connection off the UI thread.
     */
    public static class InitPushconnection extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ConnectionManager.getInstance().initPushConnection();
            return null;
        }
    }

    public static TinyDB getTinyDB() {
        return tinyDB;
    }

    public static Drawable getCachedWallpaper() {
        synchronized (sync) {
            if (cachedWallpaper == null) {
                cachedWallpaper = loadWallpaper();
            }
            return cachedWallpaper;
        }
    }

    public static void reloadWallpaper() {
        synchronized (sync) {
            cachedWallpaper = loadWallpaper();
        }
    }

    /**
     * "CMChatBGPath" holds a drawable id as a decimal string, or "0" for the own picture saved
     * as the private file Chat_Back.jpg. Nothing stored gives no wallpaper.
     */
    private static Drawable loadWallpaper() {
        try {
            SharedPreferences prefs = applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            String path = prefs.getString("CMChatBGPath", null);
            if (path == null) {
                return null;
            }
            int id = Integer.parseInt(path);
            if (id == 0) {
                File file = new File(applicationContext.getFilesDir(), "Chat_Back.jpg");
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                return bitmap == null ? null : new BitmapDrawable(applicationContext.getResources(), bitmap);
            }
            return applicationContext.getResources().getDrawable(id);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return null;
    }
}
