/*
 * Runs the SMS activation-code step of sign-up and moves the user on once the server answers and
 * the push connection is authenticated. onFragmentCreate registers the fragment with the packet
 * listener and with the notification center for SMS-code and connection-state events;
 * onFragmentDestroy removes both observers. A code typed by the user, or filled in from an
 * intercepted SMS, goes through next(), which checks its length and the network before running
 * SMSVerificationTask. The task reports back through didVerified, which stores a user status and
 * either starts the push connection or opens the user-name screen. Connection-state callbacks then
 * read that stored status and open MessagesActivity once the connection is authenticated, removing
 * this fragment.
 */
package com.quasatec.cooee.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.android.SMSVerificationTask;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.NetworkUtil;
import com.quasatec.cooee.messenger.UserConfig;

import org.jivesoftware.smack.ConnectionManager;

public class LoginActivitySmsView extends BaseFragment implements SMSVerificationTask.KeyVerificationDelegate,
		MessageNotificationCenter.NotificationCenterDelegate, PacketsRecieverCenter {
	private EditText activationCode;

	/**
	 * Non-null only while a dialog created by needShowProgress exists. needHideProgress resets it
	 * to null, which allows a new dialog later.
	 */
	private ProgressDialog progressDialog = null;

	@Override
	public boolean onFragmentCreate() {
		// Makes this fragment the receiver of the packet listener's on_ callbacks, the second
		// route by which SMS-code and connection events arrive.
		CMPacketListener.getInstance().setInterface(this);
		MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.didReceiveSmsCode);
		MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.didUpdatedConnectionState);
		return super.onFragmentCreate();
	}

	@Override
	public void onFragmentDestroy() {
		// Both observers are removed before super so no notification reaches a fragment that is
		// being torn down.
		MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.didReceiveSmsCode);
		MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.didUpdatedConnectionState);
		super.onFragmentDestroy();
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		if (fragmentView == null) {
			actionBar.setAllowOverlayTitle(true);
			actionBar.setTitle("Sign Up");
			actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
				@Override
				public void onItemClick(int id) {
					// Id 1 matches the menu item added below, so tapping it submits the code.
					if (id == 1) {
						next();
					}
				}
			});
			actionBar.createMenu().addItemWithWidth(1, R.drawable.ic_action_next, AndroidUtilities.dp(56));

			fragmentView = new LinearLayout(getParentActivity());
			fragmentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			((LinearLayout) fragmentView).setOrientation(LinearLayout.VERTICAL);
			TextView textView = new TextView(getParentActivity());
			textView.setText("Activation Code");
			textView.setTextColor(Color.parseColor("#00bcd4"));
			textView.setGravity(Gravity.LEFT);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			Typeface tf = AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf");
			textView.setTypeface(tf);
			((LinearLayout) fragmentView).addView(textView);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
			layoutParams.topMargin = AndroidUtilities.dp(124);
			layoutParams.leftMargin = AndroidUtilities.dp(54);
			layoutParams.rightMargin = AndroidUtilities.dp(54);
			layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			textView.setLayoutParams(layoutParams);

			// Sets the shared flag while the code entry view is created.
			AndroidUtilities.waitingForSms = true;
			activationCode = new EditText(getParentActivity());
			activationCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			activationCode.setHintTextColor(0xff979797);
			activationCode.setTextColor(0xff212121);
			activationCode.setMaxLines(1);
			// Typing is capped at 6 characters, but next() accepts exactly 4. A 5- or 6-character
			// entry therefore leads to the alert.
			activationCode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
			activationCode.setLines(1);
			// The phone class brings up a numeric keypad.
			activationCode.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
			activationCode.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			activationCode.setSingleLine(true);
			AndroidUtilities.clearCursorDrawable(activationCode);
			((LinearLayout) fragmentView).addView(activationCode);
			layoutParams = (LinearLayout.LayoutParams) activationCode.getLayoutParams();
			layoutParams.topMargin = AndroidUtilities.dp(0);
			layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.leftMargin = AndroidUtilities.dp(50);
			layoutParams.rightMargin = AndroidUtilities.dp(54);
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			activationCode.setLayoutParams(layoutParams);

			TextView textView1 = new TextView(getParentActivity());
			textView1.setText("Please wait a moment while we send your code.");
			textView1.setTextColor(0xff212121);
			textView1.setGravity(Gravity.CENTER);
			textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
			Typeface tf2 = AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf");
			textView1.setTypeface(tf2);
			((LinearLayout) fragmentView).addView(textView1);
			LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) textView1.getLayoutParams();
			layoutParams2.topMargin = AndroidUtilities.dp(94);
			layoutParams2.leftMargin = AndroidUtilities.dp(54);
			layoutParams2.rightMargin = AndroidUtilities.dp(54);
			layoutParams2.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			layoutParams2.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			textView1.setLayoutParams(layoutParams2);
			// The contact refresh is done here only below API level 23.
			if (Build.VERSION.SDK_INT < 23) {
				Utilities.refreshContacts();
			}
			activationCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
					// The keyboard's Next action submits the code, the same as the menu item.
					if (i == EditorInfo.IME_ACTION_NEXT) {
						next();
						return true;
					}
					return false;
				}
			});
		} else {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null) {
				parent.removeView(fragmentView);
			}
		}
		return fragmentView;
	}

	private void next() {
		try {
			// The local String shadows the EditText field, so the field is reached through
			// this.activationCode.
			String activationCode = this.activationCode.getText().toString();
			// Example: "1234" passes, while "" or "123" shows the alert and stops.
			if (TextUtils.isEmpty(activationCode) || activationCode.length() != 4) {
				needShowAlert("Enter 4 digit activation code.");
				return;
			}
			int status = NetworkUtil.getConnectivityStatus(ApplicationLoader.applicationContext);
			// A status of 0 is treated as no connectivity and leads to the retry alert instead of
			// starting the task.
			if (status != 0) {
				// The task is given the typed code and reports its result to didVerified through
				// the delegate set next.
				SMSVerificationTask task = new SMSVerificationTask(getParentActivity(), activationCode);
				task.setDelegate(this);
				task.execute();
			} else {
				needShowAlert("Check network status, try again");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	public void needShowAlert(String text) {
		try {
			// Returns silently when there is no text or the fragment is detached, since the dialog
			// needs an activity context.
			if (text == null || getParentActivity() == null) {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
			builder.setTitle("Cooee");
			builder.setMessage(text);
			builder.setPositiveButton("OK", null);
			// Text containing this marker replaces the message and routes by the saved user
			// status: "3" starts the push connection, and "4" with an authenticated connection
			// opens MessagesActivity. An empty status opens SignUpActivity, and any other status
			// only shows the dialog.
			if (text.contains("Nexmo ")) {
				builder.setMessage("Number Already Verified !");
				showAlertDialog(builder);
				// The config is reloaded first so getUserStatus reflects what was last saved.
				UserConfig.loadConfig();
				final String status = UserConfig.getUserStatus();
				if (!TextUtils.isEmpty(status)) {
					switch (status) {
					case "3":
						ConnectionManager.getInstance().initPushConnection();
						break;
					case "4":
						if (ConnectionManager.getInstance().isAuthenticated()) {
							Bundle bundle = new Bundle();
							Log.e("needShowAlert", "needShowAlert");
							bundle.putBoolean("sms", true);
							presentFragment(new MessagesActivity(bundle), true);
							removeSelfFromStack();
							needHideProgress();
						}
						break;
					}
				} else {
					presentFragment(new SignUpActivity(), true);
				}
			} else {
				showAlertDialog(builder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void didVerified(String code) {
		try {
			Log.e("didVerified", "didVerified" + code);
			if (TextUtils.isEmpty(code))
				return;
			MessageNotificationCenter.getInstance().removeObserver(this,
					MessageNotificationCenter.didReceiveSmsCode);
			switch (code) {
			// Code "0" sets the login flag, shows the progress dialog and saves and sets status
			// "3", then starts the push connection and service. The dialog stays up until a
			// connection-state callback finds the connection authenticated and calls
			// needHideProgress.
			case "0":
				ApplicationLoader.getTinyDB().putBoolean("islogin", true);
				needShowProgress();
				UserConfig.saveUserState("3");
				UserConfig.setUserStatus("3");
				ConnectionManager.getInstance().initPushConnection();
				ApplicationLoader.startPushService();
				break;
			// Code "1" saves status "2" and moves on to the user-name screen.
			case "1":
				ApplicationLoader.getTinyDB().putBoolean("islogin", true);
				UserConfig.saveUserState("2");
				UserConfig.setUserStatus("2");
				presentFragment(new UserNameActivity(), true);
				break;
			// Any other code is shown as alert text, so a code containing the marker substring
			// triggers the status routing in needShowAlert.
			default:
				needShowAlert(code);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	@Override
	public void didReceivedNotification(int id, final Object... args) {
		try {
			if (id == MessageNotificationCenter.didReceiveSmsCode) {
				// Both branches post their work to the UI thread, because they touch views and
				// fragments.
				AndroidUtilities.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						try {
							SharedPreferences preferences = ApplicationLoader.applicationContext
									.getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
							// The code is filled in only when this preference, which defaults to
							// false, says an SMS is expected.
							boolean isSms = preferences.getBoolean("waitingForSMS", false);
							if (!isSms)
								return;
							if (activationCode != null) {
								// Concatenating with "" turns any argument into text, and null
								// becomes "null". next() then checks the length as for typed
								// input.
								activationCode.setText("" + args[0]);
								next();
							}
						} catch (Exception e) {
							e.printStackTrace();
							ExceptionHandlers.ServerExceptionNotifier(e);
						}
					}
				});
			} else if (id == MessageNotificationCenter.didUpdatedConnectionState) {
				AndroidUtilities.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						ConnectionManager localInstance = ConnectionManager.getInstance();
						// If connected and authenticated, the screen moves to the message list. If
						// connected but not authenticated, nothing happens. If not connected, a
						// new push connection is started.
						if (localInstance.isConnected()) {
							if (localInstance.isAuthenticated()) {
								Bundle bundle = new Bundle();
								bundle.putBoolean("sms", true);
								presentFragment(new MessagesActivity(bundle), true);
								needHideProgress();
								removeSelfFromStack();
							}
						} else {
							ConnectionManager.getInstance().initPushConnection();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	private void needShowProgress() {
		try {
			// No-op if the activity is gone or finishing, or a dialog already exists, so repeated
			// calls never stack dialogs.
			if (getParentActivity() == null || getParentActivity().isFinishing() || progressDialog != null) {
				return;
			}
			progressDialog = new ProgressDialog(getParentActivity());
			progressDialog.setMessage("please wait");
			// Non-cancelable, so only needHideProgress can remove it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	private void needHideProgress() {
		if (progressDialog == null) {
			return;
		}
		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
		// Cleared even if dismiss threw, so a later needShowProgress can create a fresh dialog.
		progressDialog = null;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Each resume restarts the push connection while it is not authenticated. Failures are
			// only printed.
			if (!ConnectionManager.getInstance().isAuthenticated()) {
				ConnectionManager.getInstance().initPushConnection();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void on_didUpdatedConnectionState(Object... args) {
		AndroidUtilities.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				try {
					UserConfig.loadConfig();
					final String status = UserConfig.getUserStatus();
					if (!TextUtils.isEmpty(status)) {
						switch (status) {
						case "3":
							if (!ConnectionManager.getInstance().isAuthenticated()) {
								ConnectionManager.getInstance().initPushConnection();
							}
							break;
						case "4":
							if (ConnectionManager.getInstance().isAuthenticated()) {
								Bundle bundle = new Bundle();
								bundle.putBoolean("sms", true);
								presentFragment(new MessagesActivity(bundle), true);
								removeSelfFromStack();
								needHideProgress();
							}
							break;
						default:
							ConnectionManager.getInstance().initPushConnection();
							break;
						}
					} else {
						presentFragment(new SignUpActivity(), true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				}
			}
		});
	}

	@Override
	public void on_didReceiveSmsCode(final Object... args) {
		AndroidUtilities.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				try {
					SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences(
							"MyPrefs", Activity.MODE_PRIVATE);
					boolean isSms = preferences.getBoolean("waitingForSMS", false);
					if (!isSms)
						return;
					if (activationCode != null) {
						activationCode.setText("" + args[0]);
						next();
					}
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				}
			}
		});
	}

	/**
	 * The remaining packet callbacks are empty, since this screen acts only on connection-state
	 * and SMS-code events.
	 */
	@Override
	public void on_didReceivedNewMessages(Object... args) {
	}

	@Override
	public void on_contactsDidLoaded(Object... args) {
	}

	@Override
	public void on_updateInterfaces(Object... args) {
	}

	@Override
	public void on_messageState(Object... args) {
	}

	@Override
	public void on_recordStopped(Object... args) {
	}

	@Override
	public void on_didReceiveNewPresence(Object... args) {
	}

	@Override
	public void on_didReceivedChatNewMessages(Object... args) {
	}

	@Override
	public void on_didGroupCreate(Object... args) {
	}

	@Override
	public void on_didAvatarLoaded(Object... args) {
	}

	@Override
	public void on_emojiDidLoaded(Object... args) {
	}

	@Override
	public void on_chatDidCreated(Object... args) {
	}

	@Override
	public void on_didLoadGroupMembers(Object... args) {
	}

	@Override
	public void on_fileNewChunkAvailable(Object... args) {
	}

	@Override
	public void on_fileDidLoaded(Object... args) {
	}

	@Override
	public void on_fileDidFailUpload(Object... args) {
	}

	@Override
	public void on_fileUploadProgressChanged(Object... args) {
	}

	@Override
	public void on_didLoadGroupName(Object... args) {
	}

	@Override
	public void on_didGroupContact(Object... args) {
	}

	@Override
	public void on_videoFileDidLoaded(Object... args) {
	}

	@Override
	public void on_closeChats(Object... args) {
	}

	@Override
	public void on_mainUserInfoChanged(Object... args) {
	}

	@Override
	public void on_didLeftGroup(Object... args) {
	}

	@Override
	public void on_typingClose(Object... args) {
	}

	@Override
	public void on_didNotificationSettingChanged(Object... args) {
	}

	@Override
	public void on_offlineMessage(Object... args) {
	}

	@Override
	public void on_recentImagesDidLoaded(Object... args) {
	}

	@Override
	public void on_onContactSelect(Object... args) {
	}

	@Override
	public void on_didGroupInfoMessage(Object... args) {
	}

	@Override
	public void on_filePreparingStarted(Object... args) {
	}

	@Override
	public void on_filePreparingFailed(Object... args) {
	}

	@Override
	public void on_hideEmojiKeyboard(Object... args) {
	}

	@Override
	public void on_chatBackgroundChanged(Object... args) {
	}

	@Override
	public void on_restoreCompleted(Object... args) {
	}

	@Override
	public void on_stopEncodingService(Object... args) {
	}

	@Override
	public void on_typing(Object... args) {
	}

	@Override
	public void on_albumsDidLoaded(Object... args) {
	}

	@Override
	public void on_onTranslation(Object... args) {
	}
}
