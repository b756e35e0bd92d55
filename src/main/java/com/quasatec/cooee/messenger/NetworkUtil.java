/*
 * Classifies the active network and reacts to it. getConnectivityStatus maps the active network to
 * TYPE_WIFI or TYPE_MOBILE. It returns TYPE_NOT_CONNECTED when there is no network, the network is
 * of another type, or an exception occurs. getConnectivityStatusString turns the code into status
 * text and, on wifi or mobile, calls connect, which opens a push connection only when a JID and
 * password are both configured. When not connected, it posts a connection-state notification with
 * value 1 and passes the same value to the packet listener's interface.
 */
package com.quasatec.cooee.messenger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MessageNotificationCenter;

import org.jivesoftware.smack.ConnectionManager;

public class NetworkUtil {
    /**
     * The codes are plain mutable static ints and are compared by value in
     * getConnectivityStatusString.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    public static int getConnectivityStatus(Context context) {
        try{
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return TYPE_WIFI;

                // Network types other than wifi and mobile fall through to TYPE_NOT_CONNECTED,
                // just like having no active network.
                if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return TYPE_MOBILE;
            }
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
            return TYPE_NOT_CONNECTED;
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Returns null if an exception happens before a branch sets the text.
     */
    public static String getConnectivityStatusString(Context context) {
        String status = null;
        try{
            int conn = NetworkUtil.getConnectivityStatus(context);

            if (conn == NetworkUtil.TYPE_WIFI) {
                status = "Wifi enabled";
                connect();
            } else if (conn == NetworkUtil.TYPE_MOBILE) {
                status = "Mobile data enabled";
                connect();
            } else if (conn == NetworkUtil.TYPE_NOT_CONNECTED) {
                status = "Not connected to Internet";
                MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.didUpdatedConnectionState, 1);
                // The listener call has its own try, so a failure there is reported without
                // undoing the notification already posted.
                try {
                    CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didUpdatedConnectionState(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return status;
    }

    public static void connect(){
        try{
            // Despite its name, isAuth is true when either the JID or the password is missing, and
            // then no connection is started. The non-short-circuit | calls both getters.
            boolean isAuth = (UserConfig.getJid() == null) | (UserConfig.getPassword() == null);
            if(isAuth)
                return;

            ConnectionManager.getInstance().initPushConnection();

        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

}
