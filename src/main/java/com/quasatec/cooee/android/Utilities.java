package com.quasatec.cooee.android;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.SmsManager;

import com.quasatec.cooee.ApplicationLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Background queues, the block lists, camera file names, the gallery and device SMS.
 */
public class Utilities {

    /**
     * Database and network work of the screens, off the UI thread, one job after another.
     */
    public static volatile DispatchQueue stageQueue = new DispatchQueue("stageQueue");
    /**
     * Searches and look-ups that must not wait behind stageQueue's jobs.
     */
    public static volatile DispatchQueue searchQueue = new DispatchQueue("searchQueue");

    /**
     * The block lists in TinyDB hold bare user names: the part of a jid before its "@".
     */
    private static String getUserName(String jid) {
        if (jid != null && jid.contains("@")) {
            return jid.substring(0, jid.lastIndexOf("@"));
        }
        return jid;
    }

    /**
     * True when the local user has blocked jid (TinyDB list "myblock").
     */
    public static boolean ownBlockedUsers(String jid) {
        ArrayList<String> blockedList = ApplicationLoader.getTinyDB().getListString("myblock");
        return blockedList.contains(getUserName(jid));
    }

    /**
     * True when jid has blocked the local user (TinyDB list "youblock").
     */
    public static boolean otheresBlockedUsers(String jid) {
        ArrayList<String> blockedList = ApplicationLoader.getTinyDB().getListString("youblock");
        return blockedList.contains(getUserName(jid));
    }

    /**
     * Matches the phone's contacts with the server's users again (ContactsTask).
     */
    public static void refreshContacts() {
        new ContactsTask(ApplicationLoader.applicationContext).execute();
    }

    /**
     * The folder for photos and videos taken from the app's chats.
     */
    private static File getAlbumDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cooee");
        if (!storageDir.mkdirs() && !storageDir.isDirectory()) {
            return null;
        }
        return storageDir;
    }

    private static File generateMediaPath(String prefix, String extension) {
        try {
            File storageDir = getAlbumDir();
            if (storageDir == null) {
                return null;
            }
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            return new File(storageDir, prefix + timeStamp + extension);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return null;
    }

    /**
     * A new file name for a camera photo; null when the storage can't be written.
     */
    public static File generatePicturePath() {
        return generateMediaPath("IMG_", ".jpg");
    }

    /**
     * A new file name for a recorded video; null when the storage can't be written.
     */
    public static File generateVideoPath() {
        return generateMediaPath("VID_", ".mp4");
    }

    /**
     * Asks the media scanner to add the file to the device's gallery.
     */
    public static void addMediaToGallery(String fromPath) {
        if (fromPath == null) {
            return;
        }
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(new File(fromPath)));
        ApplicationLoader.applicationContext.sendBroadcast(mediaScanIntent);
    }

    /**
     * The file path behind a file or media-store uri; null when it has none.
     */
    public static String getPath(Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = ApplicationLoader.applicationContext.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Sends message as a device SMS to the user's number: the jid's user name is the number with
     * its country code, without "+".
     */
    public static void sendSMSMessage(String jid, String message) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(message);
            smsManager.sendMultipartTextMessage("+" + getUserName(jid), null, parts, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }
}
