/*
 * Each broadcast is passed to NetworkUtil.getConnectivityStatusString and the returned text is
 * ignored; only its reconnect or disconnect side effects matter.
 */
package com.quasatec.cooee.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkUtil.getConnectivityStatusString(context);
    }
}
