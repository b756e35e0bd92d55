/*
 * Shows a restore screen that reloads the local database from a backup and then signs in before
 * moving on to the messages screen. When the fragment is created it registers itself as the packet
 * listener's interface and as an observer of two notifications; when it is destroyed it removes
 * those two observers. The restore button shows a blocking progress dialog and runs the restore on
 * a background queue. The result comes back either as a RestoreCompleted notification or as an
 * on_restoreCompleted call, and both start the push connection. Once the connection reports it is
 * authenticated, the dialog is hidden and MessagesActivity replaces this screen.
 */
package com.quasatec.cooee.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.messenger.CMPacketListener;

import org.jivesoftware.smack.ConnectionManager;

/**
 * Restore completion and connection changes can arrive through either interface, so each has its
 * own handler, and both handlers lead to the same dialog-then-navigate sequence.
 */
public class RestoreActivity extends BaseFragment implements MessageNotificationCenter.NotificationCenterDelegate,PacketsRecieverCenter{
	private Button restoreButton;
	/**
	 * Null when no dialog is up. needShowProgress refuses to run while it is non-null and
	 * needHideProgress resets it, so at most one dialog exists at a time.
	 */
	private ProgressDialog progressDialog;
	private TextView titile;
	private TextView question;
	@Override
	public boolean onFragmentCreate() {
		// Makes the packet listener deliver its on_ callbacks, including on_restoreCompleted, to
		// this fragment.
		CMPacketListener.getInstance().setInterface(this);
		MessageNotificationCenter.getInstance().addObserver(this,
				MessageNotificationCenter.RestoreCompleted);
		MessageNotificationCenter.getInstance().addObserver(this,
				MessageNotificationCenter.didUpdatedConnectionState);
		return super.onFragmentCreate();
	}

	@Override
	public void onFragmentDestroy() {
		MessageNotificationCenter.getInstance().removeObserver(this,
				MessageNotificationCenter.RestoreCompleted);
		MessageNotificationCenter.getInstance().removeObserver(this,
				MessageNotificationCenter.didUpdatedConnectionState);
		super.onFragmentDestroy();
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		// The view is built only once and then reused; on later calls it is detached from its old
		// parent, because a view can have only one parent.
		if (fragmentView == null) {
			actionBar.setBackgroundColor(0xff4db6ac);
			actionBar.setItemsBackground(R.drawable.bar_selector);
			actionBar.setBackButtonImage(R.drawable.ic_action_back);
			actionBar.setTitle("Restore Account");

			actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
				@Override
				public void onItemClick(int id) {
					if (id == -1) {
						finishFragment();
					} else if (id == 0) {
						// The menu's next item connects straight away without running a restore;
						// already connected, it goes on to the messages screen.
						ConnectionManager.getInstance().initPushConnection();
						on_didUpdatedConnectionState();
					}
				}
			});
			// Menu item id 0 here is the id the click handler's second branch responds to.
			actionBar.createMenu().addItem(0, R.drawable.ic_action_next);
			fragmentView = inflater.inflate(R.layout.back_found_activity, container, false);
			try
			{
				// Any failure while finding or styling these views is caught and reported below,
				// and the method still returns the inflated view.
				titile=(TextView)fragmentView.findViewById(R.id.title);
				question=(TextView)fragmentView.findViewById(R.id.question);
				titile.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Medium.ttf"));
				question.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
				restoreButton = (Button) fragmentView
						.findViewById(R.id.restore);
				restoreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
										// The dialog is not cancelable and is shown before the
										// work is posted, so it stays up until a completion
										// handler hides it.
										needShowProgress("Restoring database");
										// The restore runs on searchQueue rather than the UI
										// thread; its outcome returns through the completion
										// notification or callback.
										Utilities.searchQueue
												.postRunnable(new Runnable() {
													public void run() {
														FileUtils
																.getInstance()
																.startRestoring();
													}
												});
					}
				});
			}catch(Exception e)
			{
				e.printStackTrace();
				ExceptionHandlers.ServerExceptionNotifier(e);
			}
		} else {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null) {
				parent.removeView(fragmentView);
			}
		}
		return fragmentView;
	}

	private void needShowProgress(String message) {
		try {
			// Returns early when there is no live activity or a dialog already exists. For
			// example, the later "Connecting..." call works only because needHideProgress has just
			// set the field back to null.
			if (getParentActivity() == null
					|| getParentActivity().isFinishing()
					|| progressDialog != null) {
				return;
			}
			progressDialog = new ProgressDialog(getParentActivity());
			progressDialog.setMessage(message);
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
		// Cleared even if dismiss throws, so a later needShowProgress is not blocked by a stale
		// reference.
		progressDialog = null;
	}

	@Override
	public void didReceivedNotification(final int id, final Object... args) {
		try {
			if (id == MessageNotificationCenter.RestoreCompleted) {
				AndroidUtilities.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						try {
							// args[0] is read as an Integer status where 0 means failure; a failed
							// restore only shows a toast and still goes on to connect.
							if ((Integer) args[0] == 0) {
								Toast.makeText(getParentActivity(),
										"Error while retrieving backup",
										Toast.LENGTH_SHORT).show();
							}
							// Hide must come before show: needShowProgress returns while a dialog
							// exists, so in the reverse order the "Restoring database" dialog
							// would remain.
							needHideProgress();
							needShowProgress("Connecting...");
							ConnectionManager.getInstance()
									.initPushConnection();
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
						// Connection updates before authentication are ignored, which leaves the
						// "Connecting..." dialog on screen.
						if (ConnectionManager.getInstance().isAuthenticated()) {
							needHideProgress();

							Bundle args1 = new Bundle();
							// MessagesActivity is opened with an empty Bundle, and this screen is
							// then taken off the fragment stack.
							presentFragment(new MessagesActivity(args1), true);
							removeSelfFromStack();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * Required by PacketsRecieverCenter; of its callbacks, only on_didUpdatedConnectionState and
	 * on_restoreCompleted do anything on this screen.
	 */
	@Override
	public void on_recentImagesDidLoaded(Object... args) {
	}

	@Override
	public void on_albumsDidLoaded(Object... args) {
	}

	@Override
	public void on_chatBackgroundChanged(Object... args) {

	}

	@Override
	public void on_chatDidCreated(Object... args) {
		
	}

	@Override
	public void on_offlineMessage(Object... args) {
		
	}

	@Override
	public void on_closeChats(Object... args) {
		
	}

	@Override
	public void on_didReceivedNewMessages(Object... args) {
		
	}

	@Override
	public void on_typing(Object... args) {
		
	}

	@Override
	public void on_typingClose(Object... args) {
		
	}

	@Override
	public void on_emojiDidLoaded(Object... args) {
		
	}

	@Override
	public void on_didUpdatedConnectionState(Object... args) {
		// Uses the same authenticated check as the notification path. It is also called with no
		// arguments right after initPushConnection, to cover a connection that is already
		// authenticated.
		AndroidUtilities.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (ConnectionManager.getInstance().isAuthenticated()) {
					needHideProgress();
					Bundle args1 = new Bundle();
					presentFragment(new MessagesActivity(args1), true);
					removeSelfFromStack();
				}
			}
		});
	}

	@Override
	public void on_updateInterfaces(Object... args) {
		
	}

	@Override
	public void on_mainUserInfoChanged(Object... args) {
		
	}

	@Override
	public void on_didReceiveNewPresence(Object... args) {
		
	}

	@Override
	public void on_onContactSelect(Object... args) {
		
	}

	@Override
	public void on_didReceiveSmsCode(Object... args) {
		
	}

	@Override
	public void on_contactsDidLoaded(Object... args) {
		
	}

	@Override
	public void on_didAvatarLoaded(Object... args) {
		
	}

	@Override
	public void on_fileNewChunkAvailable(Object... args) {
		
	}

	@Override
	public void on_filePreparingFailed(Object... args) {
		
	}

	@Override
	public void on_filePreparingStarted(Object... args) {
		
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
	public void on_videoFileDidLoaded(Object... args) {
		
	}

	@Override
	public void on_didReceivedChatNewMessages(Object... args) {
		
	}

	/**
	 * Does the same as the RestoreCompleted notification branch, except that it also checks the
	 * connection state at once instead of only waiting for a state-change event.
	 */
	@Override
	public void on_restoreCompleted(final Object... args) {
		AndroidUtilities.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				try {
					if ((Integer) args[0] == 0) {
						Toast.makeText(getParentActivity(),
								"Error while retrieving backup",
								Toast.LENGTH_SHORT).show();
					}
					needHideProgress();
					needShowProgress("Connecting...");
					ConnectionManager.getInstance()
							.initPushConnection();
					on_didUpdatedConnectionState();
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				}
			}
		});
	}

	@Override
	public void on_didLoadGroupMembers(Object... args) {
		
	}

	@Override
	public void on_didLoadGroupName(Object... args) {
		
	}

	@Override
	public void on_didGroupContact(Object... args) {
		
	}

	@Override
	public void on_didGroupCreate(Object... args) {
		
	}

	@Override
	public void on_didGroupInfoMessage(Object... args) {
		
	}

	@Override
	public void on_didLeftGroup(Object... args) {
		
	}

	@Override
	public void on_onTranslation(Object... args) {
		
	}

	@Override
	public void on_messageState(Object... args) {
		
	}

	@Override
	public void on_didNotificationSettingChanged(Object... args) {
		
	}

	@Override
	public void on_recordStopped(Object... args) {
		
	}

	@Override
	public void on_hideEmojiKeyboard(Object... args) {
		
	}

	@Override
	public void on_stopEncodingService(Object... args) {
		
	}
}
