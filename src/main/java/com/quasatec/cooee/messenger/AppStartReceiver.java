/*
 * On every broadcast it receives, posts ApplicationLoader.startPushService() to the UI thread
 * through AndroidUtilities.runOnUIThread. An exception raised while posting is printed and
 * reported through ExceptionHandlers.ServerExceptionNotifier.
 */
package com.quasatec.cooee.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;

public class AppStartReceiver extends BroadcastReceiver{
	


	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			AndroidUtilities.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					ApplicationLoader.startPushService();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

}
