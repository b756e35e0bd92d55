/*
 * Handles push intents on the service's worker thread. It first ensures the user's JID is loaded
 * from config, then checks that the push's "msTo" extra names this user. If it does, the stored
 * user status is "3" or "4" and the shared connection is down, it asks ConnectionManager to open a
 * push connection. Any exception is printed and passed to
 * ExceptionHandlers.ServerExceptionNotifier.
 */
package com.quasatec.cooee.messenger;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.quasatec.cooee.android.ExceptionHandlers;

import org.jivesoftware.smack.ConnectionManager;

public class GcmIntentService extends IntentService {


    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Log.i("TextNS", "GCM Bundle Data : "+intent.toString());
            // Config is loaded only when no JID is cached. The second check returns early when no
            // user is configured at all, so nothing is compared or connected.
            if(UserConfig.getJid() == null ) {
                UserConfig.loadConfig();
            }
            if(UserConfig.getJid() == null ) {
                return;
            }


            Bundle extras = intent.getExtras();
            if(extras !=null){
                String msTo = extras.getString("msTo");
                Log.e("TextNS", "GCM Message : Of : "+msTo);
                // A push without "msTo", or with extras missing entirely, is ignored.
                if(msTo == null){
                    return;
                }
                if(UserConfig.getJid().equals(msTo)){
                    // Reconnection needs all three conditions: a non-empty status, a status of
                    // exactly "3" or "4", and no current connection.
                    if (!TextUtils.isEmpty(UserConfig.getUserStatus())
                            && (TextUtils.equals(UserConfig.getUserStatus(), "3") || TextUtils.equals(UserConfig.getUserStatus(), "4"))
                            && !ConnectionManager.getInstance().isConnected()) {

                        ConnectionManager.getInstance().initPushConnection();
                    }
                }
                else {
                    Log.i("TextNS","Jid not matched.....");
                }
                Log.e("TextNS","GCM Message Received....");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }
}
