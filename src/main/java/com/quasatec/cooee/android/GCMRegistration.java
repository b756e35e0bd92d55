/*
 * Gets a Google Cloud Messaging registration ID and sends it to the XMPP server in a
 * GCMRegistrationPacket. initPlayServices is the entry point: if Play services are available, it
 * uses the ID cached in SharedPreferences, which counts only when it was saved under the current
 * versionCode; otherwise it registers on a background AsyncTask that retries, then sends the ID
 * and caches it with the version. Sending is queued on Utilities.stageQueue and happens only if
 * the connection is authenticated when it runs. The gcm and regId fields are shared with that
 * background task.
 */
package com.quasatec.cooee.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.messenger.UserConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.GCMRegistrationPacket;
import org.jivesoftware.smack.packet.IQ;

public class GCMRegistration
{
    private GoogleCloudMessaging gcm;
    private String regId;
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * The versionCode is stored next to the cached ID, so after an app update the old ID is no
     * longer accepted; failing to find the app's own package is rethrown unchecked.
     */
    public static int getAppVersion()
    {
        try
        {
            PackageInfo packageInfo = ApplicationLoader.applicationContext.getPackageManager().getPackageInfo(ApplicationLoader.applicationContext.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Could not get package name: "+e);
        }
    }

    public void initPlayServices()
    {
        if(checkPlayServices())
        {
            gcm = GoogleCloudMessaging.getInstance(ApplicationLoader.applicationContext);
            regId = getRegistrationId();
            // An empty string means there is no usable cached ID; a cached ID is sent again on
            // every call.
            if (regId.length() == 0)
            {
                registerInBackground();
            }
            else
            {
                sendRegistrationIdToBackend();
            }
        }
    }

    private boolean checkPlayServices()
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ApplicationLoader.applicationContext);
        if (resultCode == ConnectionResult.SUCCESS)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private String getRegistrationId()
    {
        final SharedPreferences prefs = getGCMPreferences(ApplicationLoader.applicationContext);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0)
        {
            return "";
        }
        else
        {
            // The MIN_VALUE default cannot match a real versionCode, so an ID saved without a
            // version is discarded.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion();
            if (registeredVersion != currentVersion)
            {
                return "";
            }
            else
            {
                return registrationId;
            }
        }
    }

    private SharedPreferences getGCMPreferences(Context context)
    {
        // A private preferences file named after ApplicationLoader's simple class name.
        return context.getSharedPreferences(ApplicationLoader.class.getSimpleName(),Context.MODE_PRIVATE);
    }

    private void registerInBackground()
    {
        try
        {
            AsyncTask<String, String, Boolean> task = new AsyncTask<String, String, Boolean>() {
                @Override
                protected Boolean doInBackground(String... objects)
                {
                    if (gcm == null)
                    {
                        gcm = GoogleCloudMessaging.getInstance(ApplicationLoader.applicationContext);
                    }
                    // Up to 1000 attempts: 50 of the waits (after attempts 20, 40 … 1000) last 30
                    // minutes and 950 last 5 seconds, so a run that never succeeds takes about 25
                    // hours plus 79 minutes.
                    int maxAttemps = 1000;
                    int sleepTime = 5000;
                    int attemps = 0;
                    while (attemps < maxAttemps)
                    {
                        attemps++;
                        try
                        {
                            // The gcm_reg_id string resource is passed to register as the sender
                            // ID.
                            regId = gcm.register(ApplicationLoader.applicationContext.getString(R.string.gcm_reg_id));
                            sendRegistrationIdToBackend();
                            // The ID is cached only after register succeeds; if storing throws,
                            // the loop waits and registers again.
                            storeRegistrationId(ApplicationLoader.applicationContext, regId);
                            return true;
                        }
                        catch (Exception e)
                        {
                            // every 20th failed attempt waits 30 minutes, the others 5 seconds
                            try {
                                if (attemps % 20 == 0)
                                {
                                    sleepTime = 1000 * 60 * 30;
                                    Thread.sleep(sleepTime);
                                }
                                else
                                {
                                    sleepTime = 1000 * 5;
                                    Thread.sleep(sleepTime);
                                }
                            }
                            catch (InterruptedException e1)
                            {
                            }
                        }
                    }
                    return false;
                }
            };
            if (Build.VERSION.SDK_INT >= 11) {
                // The thread pool keeps this long retry loop off the serial executor that plain
                // execute() uses on newer releases.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
            } else {
                task.execute(null, null, null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    private void sendRegistrationIdToBackend()
    {
        try
        {
                // With an empty or null regId nothing is queued.
                if(!TextUtils.isEmpty(regId))
                {
                    Utilities.stageQueue.postRunnable(new Runnable() {
                        @Override
                        public void run()
                        {
                            GCMRegistrationPacket registerPaket = new GCMRegistrationPacket(regId);
                            // Drops the first character of the same domain suffix that FileUpload
                            // appends to bare IDs.
                            registerPaket.setMessageTo(UserConfig.getDomainName().substring(1));
                            registerPaket.setType(IQ.Type.se);
                            // When not authenticated, the packet is dropped with no retry; the
                            // cached ID is sent again the next time initPlayServices runs.
                            if(ConnectionManager.getInstance().isAuthenticated())
                            {
                                ConnectionManager.getInstance().sendPacket(registerPaket);
                            }
                        }
                    });
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    private void storeRegistrationId(Context context,String regId)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // apply() writes the preferences in the background without reporting errors.
        editor.apply();
    }

}
