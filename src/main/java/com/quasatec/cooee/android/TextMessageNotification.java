/*
 * Builds one inbox-style notification summarising the pending messages from MessageDatabase, then
 * posts it under a fixed tag and id, so each post replaces the previous one. notify(to, msg) picks
 * the title, icon and lines by whether all pending messages share one getTo value. It attaches a
 * PendingIntent to CMHomeActivity and applies light, vibration and sound from "MyPrefs" and from
 * the mute record for to. It then hands the Notification to the private notify, which posts it on
 * the UI thread after a 100 ms delay. cancel removes the notification by the same tag and id.
 */
package com.quasatec.cooee.android;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Model.NotificationMessage;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.Model.RosterNotificationDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.ui.CMHomeActivity;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

public class TextMessageNotification {
	private static final String NOTIFICATION_TAG = "TextNS";
	/**
	 * The posting task last scheduled. It is kept so that a newer call can cancel one that has not
	 * yet run.
	 */
	private static Runnable notifyRunnable;
	/**
	 * Copies of the "VibrateMode", "NoteTone" and "NoteLight" preferences, overwritten on every
	 * call that has pending messages.
	 */
	private static int vibrate;
	private static String tone;
	private static String light;

	/**
	 * Does nothing when no messages are pending. Any exception, such as an unparsable color, is
	 * printed and reported, and nothing is posted.
	 */
	public static void notify(String to, String msg) {
		try {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					ApplicationLoader.applicationContext);
			mBuilder.setContentTitle("Cooee Messenger");
			mBuilder.setSmallIcon(R.drawable.notification_icon);
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(
					ApplicationLoader.applicationContext.getResources(),
					R.drawable.ic_launcher));

			ArrayList<NotificationMessage> notificationMsg = MessageDatabase
					.getInstance().getNotificationMsg();

			if (!notificationMsg.isEmpty()) {

				int totalNotiMessages = notificationMsg.size();

				Intent intent = new Intent(
						ApplicationLoader.applicationContext,
						CMHomeActivity.class);
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				mBuilder.setContentText(totalNotiMessages + " message  received.");
				mBuilder.setNumber(totalNotiMessages);
				inboxStyle.setSummaryText(totalNotiMessages + (" messages..."));

				int count = 0;
				String fromMessage = null;
				String groupName = null;
				boolean isSameNumberMessages = true;
				// Compares each message's getTo with the first one; the first mismatch sets the
				// flag false and stops the loop. For recipients A, A, B, the second A matches and
				// B breaks with false. A single message leaves the flag true, and an empty first
				// getTo makes any second message fail.
				for (NotificationMessage message : notificationMsg) {
					if (count == 0) {
						fromMessage = message.getTo();
						count++;
					} else {
						if (!TextUtils.isEmpty(fromMessage)
								&& fromMessage.equals(message.getTo())) {
							isSameNumberMessages = true;
							intent.putExtra("jid", message.getTo());

						} else {
							isSameNumberMessages = false;
							break;
						}
					}
				}

				// The title is the stored contact name when there is one, else the formatted
				// number for an individual jid. Otherwise it stays "Cooee Messenger".
				if (isSameNumberMessages) {
					groupName = ContactDatabase.getInstance().contactName(
							fromMessage);

					intent.putExtra("jid", fromMessage);
					intent.putExtra("count", "" + notificationMsg.size());
					Log.e("isSameNumberMessages", "isSameNumberMessages"
							+ notificationMsg.size());
					if (!TextUtils.isEmpty(groupName)) {
						mBuilder.setContentTitle(groupName);
						intent.putExtra("name", groupName);
					} else {
						if (StringUtils.isindivisualJid(fromMessage)) {
							mBuilder.setContentTitle(PhoneUtils
									.numberFormat(fromMessage));
							intent.putExtra("name",
									PhoneUtils.numberFormat(fromMessage));
						}
					}

					RosterDetails rosterDetails = ContactDatabase.getInstance()
							.loadUserProfile(fromMessage);
					// The large icon is replaced only when the stored bytes decode.
					// decodeByteArray returns null for undecodable data, which leaves the launcher
					// icon.
					if (rosterDetails != null
							&& rosterDetails.getBytes() != null) {

						Bitmap bitmap = BitmapFactory.decodeByteArray(
								rosterDetails.getBytes(), 0,
								rosterDetails.getBytes().length);

						if (bitmap != null) {
							mBuilder.setLargeIcon(bitmap);
						}
					}

					for (NotificationMessage message : notificationMsg) {
						Log.e("NotificationMee if", "getTo" + message.getTo());
						Log.e("NotificationMes if",
								"getMessage" + message.getMessage());
						Log.e("NotificationMes if",
								"parseName"
										+ StringUtils.parseName(message
												.getMessage()));

						Log.e("NotificationMes if", "parseResource"
								+ StringUtils.parseMessageContent(message
										.getMessage()));

						// The line format depends on whether the shared jid is individual: content
						// is parsed out for other jids, while for individual ones a fixed marker
						// is replaced by " : " before parseServer.
						if (!StringUtils.isindivisualJid(fromMessage)) {
							inboxStyle
									.addLine(StringUtils
											.parseMessageContent(message
													.getMessage()));
						} else {
							inboxStyle.addLine(StringUtils
									.parseServer(message.getMessage()
											.replace("@//#/./#//@", " : ")));
						}
					}
				} else {
					Log.e("isSameNumberMessages", "NOTSameNumberMessages"
							+ notificationMsg.size());

					for (NotificationMessage message : notificationMsg) {
						Log.e("NotificationMee ELSE", "getTo"
								+ message.getTo());
						Log.e("NotificationMes ELSE", "getMessage"
								+ message.getMessage());
						// In the mixed case the choice is made per message, from that message's
						// own getTo.
						if (StringUtils.isindivisualJid(message.getTo())) {
							String msg1 = message.getMessage().replace(
									"@//#/./#//@", " : ");
							Log.e("NotiMESS IF", "getMessage" + msg1);
							inboxStyle.addLine(msg1);
						} else {
							String msg1 = StringUtils
									.parseMessageContent(message.getMessage())
									.replace("@", " @ ");
							Log.e("NotiMESS else", "INDESXXX" + msg1);
							inboxStyle.addLine(msg1);
						}
					}
				}

				mBuilder.setStyle(inboxStyle);
				mBuilder.setAutoCancel(true);
				// In the mixed case the loop may already have put a jid extra before the mismatch,
				// so isSame is what tells one sender apart from many.
				intent.putExtra("isSame", isSameNumberMessages);

				intent.setAction("com.cooee.openChat");
				TaskStackBuilder stackBuilder = TaskStackBuilder
						.create(ApplicationLoader.applicationContext);
				stackBuilder.addParentStack(CMHomeActivity.class);
				// With CLEAR_TOP and SINGLE_TOP, an existing CMHomeActivity is brought to the top
				// and receives the intent instead of a new instance being created.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);

				stackBuilder.addNextIntent(intent);
				// Request code 2 with FLAG_ONE_SHOT lets this PendingIntent be sent only once.
				// FLAG_UPDATE_CURRENT gives one still unsent this post's extras.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(
						ApplicationLoader.applicationContext, 2, intent,
						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.setContentIntent(resultPendingIntent);
				mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
				mBuilder.setPriority(Notification.PRIORITY_MAX);

				mBuilder.setColor(Color.rgb(37, 98, 119));

				// When "NoteLight" is null or "1", the light is white; otherwise it must be a
				// string Color.parseColor accepts, such as "#ff0000". The light blinks 3000 ms on
				// and 6000 ms off.
				SharedPreferences prefs = ApplicationLoader.applicationContext
						.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
				light = prefs.getString("NoteLight", null);
				if (light != null && !light.equals("1")) {
					mBuilder.setLights(Color.parseColor(light), 3000, 6000);
				} else
					mBuilder.setLights(Color.parseColor("#ffffff"), 3000, 6000);

				// "VibrateMode" defaults to 1, which enables vibration.
				vibrate = prefs.getInt("VibrateMode", 1);
				if (vibrate == 1) {
					mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				}
				// "NoteTone" null or "1" selects the default sound. setDefaults replaces any
				// earlier defaults, so the sound branches OR DEFAULT_VIBRATE back in when vibrate
				// is 1.
				tone = prefs.getString("NoteTone", null);

				// With no mute record for to, the notification is always posted with sound. A mute
				// time of 1 also posts it, using the contact's tone first, then the preference
				// tone, then the default.
				RosterNotificationDetails details = ContactDatabase
						.getInstance().checkMuted(to);
				if (details != null) {
					if (details.getMuteTime() == 1) {
						if (details.getTone() != null) {
							mBuilder.setSound(Uri.parse(details.getTone()));
						} else if (tone != null && !tone.equals("1"))
							mBuilder.setSound(Uri.parse(tone));
						else
							mBuilder.setDefaults(Notification.DEFAULT_SOUND | (vibrate == 1 ? Notification.DEFAULT_VIBRATE : 0));

						notify(ApplicationLoader.applicationContext,
								mBuilder.build());
					} else {
						// Any other mute time is compared with the current UTC time. For example,
						// now 1000 and mute time 1500 give -500, so the contact is still muted:
						// the notification is posted without a sound set here, and only when
						// showNotification is "1". Once the time has passed, it is posted with
						// sound as if unmuted.
						if (((CMTimeStamp.getUTCurrentTime((long) 0)) - details
								.getMuteTime()) <= 0) {
							if (details.getShowNotification() != null
									&& details.getShowNotification().equals(
											"1")) {
								notify(ApplicationLoader.applicationContext,
										mBuilder.build());
							}
						} else {
							if (details.getTone() != null) {
								mBuilder.setSound(Uri.parse(details.getTone()));
							} else if (tone != null && !tone.equals("1")) {
								mBuilder.setSound(Uri.parse(tone));
							} else {
								mBuilder.setDefaults(Notification.DEFAULT_SOUND | (vibrate == 1 ? Notification.DEFAULT_VIBRATE : 0));
							}

							notify(ApplicationLoader.applicationContext,
									mBuilder.build());
						}
					}
				} else {
					if (tone != null && !tone.equals("1"))
						mBuilder.setSound(Uri.parse(tone));
					else
						mBuilder.setDefaults(Notification.DEFAULT_SOUND | (vibrate == 1 ? Notification.DEFAULT_VIBRATE : 0));

					notify(ApplicationLoader.applicationContext,
							mBuilder.build());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private static void notify(final Context context, final Notification notification) {
		try {
			if (notifyRunnable != null) {
				AndroidUtilities.cancelRunOnUIThread(notifyRunnable);
			}
			notifyRunnable = new Runnable() {
				@Override
				public void run() {
					final NotificationManager nm = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					if (Build.VERSION.SDK_INT >= 5) {
						nm.notify(NOTIFICATION_TAG, 0, notification);
					} else {
						nm.notify(NOTIFICATION_TAG.hashCode(), notification);
					}
				}
			};
			AndroidUtilities.runOnUIThread(notifyRunnable, 100);

		} catch (Exception e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public static void cancel(final Context context) {
		final NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 5) {
			nm.cancel(NOTIFICATION_TAG, 0);
		} else {
			nm.cancel(NOTIFICATION_TAG.hashCode());
		}
	}
}
