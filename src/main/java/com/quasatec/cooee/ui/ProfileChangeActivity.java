/*
 * Shows the signed-in user's profile screen and lets them change or delete their picture and
 * change their display name. createView builds the action bar with a trash item, inflates the
 * layout and shows the picture from the locally saved "profilepath" file, falling back to
 * ImageLoader. The change-picture button hands off to AvatarUpdater, whose crop arrives in
 * didCropImage. That method saves and uploads the file, then queues updateProfile, which sends a
 * SetOwnProfile packet, stores the path and refreshes the database, cache and listeners on the UI
 * thread. The stored path decides the trash item's visibility, and the state and delete flags
 * decide what pressing it does.
 */
package com.quasatec.cooee.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.ActionBarMenu;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.AvatarUpdater;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.ImageResizer;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.android.UploadProfile;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.NetworkUtil;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.File;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.SetOwnProfile;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smack.util.StringUtils;

public class ProfileChangeActivity extends BaseFragment implements AvatarUpdater.AvatarUpdaterDelegate {

	private ImageView profileImageView;
	private TextView nameTextView;
	private ImageButton changeProfileButton;
	private ImageButton changeUserNameButton;
	private ProgressBar progressBar;
	ActionBarMenu menu;
	/**
	 * When true, the trash item opens the delete dialog. It is set false while a new picture is
	 * being picked or uploaded, and when a saved path has no database profile; it is set back to
	 * true after a successful update or when the network is missing.
	 */
	private boolean state = true;
	private AvatarUpdater avatarUpdater;
	/**
	 * True when a local picture path exists but the database holds no profile for the user; the
	 * trash item then only shows "No profile picture". It is cleared after a successful update.
	 */
	private boolean delete=false;

	/**
	 * Used both to add the trash item and to look it up again with menu.getItem, and compared
	 * against the clicked id.
	 */
	private static final int delete_button = 1;

	/**
	 * Links AvatarUpdater back to this fragment so it can start the picker from here and report
	 * crops to didCropImage; the change-picture handler relies on this having run first.
	 */
	@Override
	public boolean onFragmentCreate() {
		avatarUpdater = new AvatarUpdater();
		avatarUpdater.parentFragment = this;
		avatarUpdater.delegate = this;
		return super.onFragmentCreate();
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {

		// The view is built once and reused; later calls only detach it from its previous parent
		// so the container can add it again.
		if (fragmentView == null) {

			actionBar.setBackgroundColor(-11684180);
			actionBar.setItemsBackground(R.drawable.bar_selector);
			actionBar.setBackButtonImage(R.drawable.ic_action_back);
			actionBar.setTitle("Profile");

			menu = actionBar.createMenu();
			menu.addItemWithWidth(delete_button,R.drawable.ic_action_trash,AndroidUtilities.dp(56));

			new ApplicationLoader();

			actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
				@Override
				public void onItemClick(int id) {
					if (id == -1) {
						finishFragment();
					}
					if (id == delete_button) {
						// Visibility is recomputed from the stored path before acting on the
						// click.
						hideAndShowMenuItem();

						// Any nonzero connectivity status counts as online; zero takes the else
						// branch, which resets state and only warns.
						if (NetworkUtil.getConnectivityStatus(ApplicationLoader.applicationContext) != 0) {

							try {
								if (delete) {
									Toast.makeText(ApplicationLoader.applicationContext, "No profile picture",
											Toast.LENGTH_SHORT).show();
								} else {
									if (state) {
										AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
										builder.setCancelable(true);
										builder.setMessage("Do you want to delete photo ?");
										builder.setPositiveButton("Yes",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog,
																		int which) {
														if(UserConfig.getJid() != null){
															// The stored path is cleared before anything is
															// sent, so the later hideAndShowMenuItem call hides
															// the trash item even if the packet is never sent.
															ApplicationLoader.getTinyDB().putString("profilepath","");

															// An empty image and URL in the profile packet mark
															// the picture as removed; the packet and database
															// delete happen only while the connection is
															// authenticated.
															SetOwnProfile setOwnProfile = new SetOwnProfile();
															setOwnProfile.setJid(UserConfig.getJid()+UserConfig.getDomainName());
															setOwnProfile.setImageData("");
															setOwnProfile.setUrl("");
															setOwnProfile.setMessageTo("a.messenger.example");
															setOwnProfile.setMessageID(StringUtils.randomString(4));

															if(ConnectionManager.getInstance().isAuthenticated()) {
																ConnectionManager.getInstance().sendPacket(setOwnProfile);
																profileImageView.setImageResource(R.drawable.avatar);
																dialog.dismiss();
																MessageNotificationCenter.getInstance().
																		postNotificationName(MessageNotificationCenter.mainUserInfoChanged);

																// The change is announced both through the
																// notification center and directly to the packet
																// listener's interface, so both kinds of observers
																// refresh.
																CMPacketListener.getInstance().packetsRecieverCenterInterface.on_mainUserInfoChanged();

																//delete from database
																ContactDatabase.getInstance().deleteUserDProfile(UserConfig.getJid());
															}else{
																dialog.dismiss();
															}

															profileImageView.setImageResource(R.drawable.avatar);
															hideAndShowMenuItem();
														}
													}
												});
										builder.setNegativeButton("No",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog,
																		int which) {
														dialog.dismiss();
													}
												});
										builder.show();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							state = true;
							Toast.makeText(ApplicationLoader.applicationContext, "Network not available, Try again",
									Toast.LENGTH_LONG).show();
						}
					}
				}
			});

			String path = ApplicationLoader.getTinyDB().getString(
					"profilepath");

			// The menu already exists at this point, so the trash item's visibility can be set
			// before the layout is inflated.
			hideAndShowMenuItem();

			// create view
			fragmentView = inflater.inflate(R.layout.activity_profile, container, false);

			//profile
			profileImageView = (ImageView) fragmentView.findViewById(R.id.prof_image);
			nameTextView = (TextView) fragmentView.findViewById(R.id.prof_nick_name);
			changeProfileButton = (ImageButton) fragmentView.findViewById(R.id.prof_change_button);
			changeUserNameButton = (ImageButton) fragmentView.findViewById(R.id.prof_edit_name);

			progressBar=(ProgressBar)fragmentView.findViewById(R.id.progressBar);

			// Phones in landscape get a 48dp name button; every other case, tablets included, gets
			// 35dp.
			if (!AndroidUtilities.isTablet() &&
					ApplicationLoader.applicationContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				changeUserNameButton.getLayoutParams().height = AndroidUtilities.dp(48);
				changeUserNameButton.getLayoutParams().width = AndroidUtilities.dp(48);
			}
			else {
				changeUserNameButton.getLayoutParams().height = AndroidUtilities.dp(35);
				changeUserNameButton.getLayoutParams().width = AndroidUtilities.dp(35);
			}

			nameTextView.setText(UserConfig.getName());

			if(!TextUtils.isEmpty(path)){
				// decodeFile returns null when the saved file cannot be read, and that case falls
				// back to ImageLoader with the avatar placeholder.
				Bitmap bitmap = BitmapFactory.decodeFile(path);

				if(bitmap == null) {
					ImageLoader.getInstance().loadImage(
							UserConfig.getJid(),
							R.drawable.avatar, 1, profileImageView);
				}else{
					BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
					profileImageView.setImageDrawable(bitmapDrawable);
				}

				// A saved path without a matching database profile switches the trash item to its
				// "No profile picture" message.
				if(ContactDatabase.getInstance().
						getProfile(UserConfig.getJid()) == null){
					delete=true;
					state = false;
				}
			}else{
				ImageLoader.getInstance().loadImage(
						UserConfig.getJid(),
						R.drawable.avatar, 1, profileImageView);
			}

			//for changing image
			changeProfileButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (NetworkUtil.getConnectivityStatus(ApplicationLoader.applicationContext) != 0) {
						// Clearing state blocks the delete dialog while the picker and upload are
						// in progress.
						state = false;
						avatarUpdater.openImageIntent(getParentActivity(), "Profile photo");
						hideAndShowMenuItem();
					} else {
						state = true;
						Toast.makeText(ApplicationLoader.applicationContext, "Network not available, Try again",
								Toast.LENGTH_LONG).show();
					}
				}
			});

			//for name change
			changeUserNameButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Bundle args = new Bundle();
					args.putInt("type", 2);

					EmojiDialogActivity emojiDialogActivity = new EmojiDialogActivity(args);
					emojiDialogActivity.setDelegate(new EmojiDialogActivity.DialogActivityDelegate() {
						@Override
						public void didUpdateName(final String name) {

							// An empty name is ignored. Otherwise the name is stored in UserConfig
							// and shown; no profile packet is sent from here.
							if(nameTextView != null && !TextUtils.isEmpty(name)){
								UserConfig.setName(name); //update data

								nameTextView.setText(name);
							}
						}
					});
					presentFragment(emojiDialogActivity);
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

	/**
	 * Shows the trash item only while "profilepath" holds a non-empty value. Any exception is
	 * printed and passed to ExceptionHandlers rather than thrown.
	 */
	private void hideAndShowMenuItem() {
		try {
			String path = ApplicationLoader.getTinyDB().getString(
					"profilepath");

			if (!TextUtils.isEmpty(path)) {
				menu.getItem(delete_button).setVisibility(View.VISIBLE);
			} else {
				menu.getItem(delete_button).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	@Override
	public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
		super.onActivityResultFragment(requestCode, resultCode, data);
		// Only successful results reach AvatarUpdater, so a cancelled pick never leads to
		// didCropImage.
		if (resultCode == android.app.Activity.RESULT_OK) {
			avatarUpdater.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void didCropImage(final Bitmap savedBitmap) {
		try{
			if (NetworkUtil.getConnectivityStatus(ApplicationLoader.applicationContext) != 0) {
				if(savedBitmap != null){
					if(profileImageView != null){
						//set crop image data to imageview
						profileImageView.setImageBitmap(savedBitmap);
					}else{
						// Without the image view nothing is saved or uploaded.
						return;
					}
					progressBar.setVisibility(View.VISIBLE);

					//after cropping image
					String path=FileUtils.getInstance().saveBitmapToFile(savedBitmap,
							5,UserConfig.getJid());

					if(!TextUtils.isEmpty(path)) {
						//upload image into server and get link
						final UploadProfile uploadProfile = new UploadProfile(path);
						final String profilePath = path;

						uploadProfile.setUploadProfileDelegate(new UploadProfile.UploadProfileDelegate() {
							@Override
							public void didUploadProfile(final String serverUrl) {
								// A null URL means the upload failed: the spinner is hidden, the
								// previous picture is reloaded and the user is told to retry.
								if (serverUrl == null) {
									progressBar.setVisibility(View.GONE);
									ImageLoader.getInstance().loadImage(
											UserConfig.getJid(),
											R.drawable.avatar, 1, profileImageView);
									Toast.makeText(ApplicationLoader.applicationContext,
											"Failed to update profile, Try again", Toast.LENGTH_LONG).show();
								} else {
									// updateProfile runs on Utilities.stageQueue, with a delay
									// argument of 15; its UI work is posted back to the main
									// thread.
									Utilities.stageQueue.postRunnable(new Runnable() {
										@Override
										public void run() {
											try {
												updateProfile(serverUrl, profilePath, 1);
											} catch (IllegalStateException e) {
												Toast.makeText(ApplicationLoader.applicationContext,
														"Failed to update profile, Try again", Toast.LENGTH_LONG).show();
												e.printStackTrace();
												ExceptionHandlers.ServerExceptionNotifier(e);

												return;
											} catch (Exception e) {
												e.printStackTrace();
												ExceptionHandlers.ServerExceptionNotifier(e);
											}
										}
									}, 15);
								}
							}
						});

						// From Honeycomb on, plain execute() runs tasks one at a time, so the
						// thread-pool executor keeps this upload from waiting behind other
						// AsyncTasks.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
							uploadProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						}
						else{
							uploadProfile.execute(new Void[0]);
						}
					}
				}

			} else {
				// When offline, state is reset and the previous picture is restored in place of
				// the crop that was just shown.
				state = true;
				Toast.makeText(ApplicationLoader.applicationContext, "Network not available, Try again",
						Toast.LENGTH_LONG).show();

				ImageLoader.getInstance().loadImage(UserConfig.getJid(),
						R.drawable.avatar, 1, profileImageView);
			}
		}catch (Exception e){
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * @param profilePath :local path of image file
	 * @param serverUrl :server url name
	 * @param type : 1- image type, 0- username type
	 */
	private void updateProfile(String serverUrl, String profilePath, int type) {
		// With type 1, profilePath is the local image file. With any other type, the same argument
		// is used as the new nick name and name.
		try {
			if (NetworkUtil.getConnectivityStatus(ApplicationLoader.applicationContext) != 0) {

				// A missing URL or path reloads the current picture and stops before anything is
				// sent.
				if (TextUtils.isEmpty(serverUrl)) {
					if(profileImageView != null) {
						ImageLoader.getInstance()
								.loadImage(UserConfig.getJid(), R.drawable.avatar, 1, profileImageView);
					}else{
						return;
					}
					return;
				}

				if (TextUtils.isEmpty(profilePath)) {
					if(profileImageView != null) {
						ImageLoader.getInstance()
								.loadImage(UserConfig.getJid(), R.drawable.avatar, 1, profileImageView);
					}else{
						return;
					}
					return;
				}

				// If the connection is not authenticated, a push connection is started, but the
				// packet below is still sent right away.
				if(!ConnectionManager.getInstance().isAuthenticated()) {
					ConnectionManager.getInstance().initPushConnection();
				}

				if(UserConfig.getJid() != null){
					SetOwnProfile setOwnProfile = new SetOwnProfile();
					setOwnProfile.setType(IQ.Type.se);
					setOwnProfile.setJid(UserConfig.getJid()+UserConfig.getDomainName());

					// Collects what gets written to the contact database on the UI thread after
					// the packet is sent.
					final RosterDetails details=new RosterDetails(UserConfig.getJid(), "0");

					if (type == 1) {
						if (!TextUtils.isEmpty(profilePath)) {
							File bitFile = new File(profilePath);

							BitmapFactory.Options bmOptions = new BitmapFactory.Options();

							// The full image is decoded again from the saved file and shrunk to 50
							// pixels wide. It is then turned into a string that becomes the
							// packet's image data, and its Base64-decoded bytes are stored in the
							// database details.
							Bitmap bitmap = BitmapFactory.decodeFile(bitFile.getAbsolutePath(), bmOptions);

							String stringBitmap=ImageResizer.fromBitmapRaster(getResizedBitmap(bitmap,50));

							setOwnProfile.setUrl(serverUrl);

							if(stringBitmap != null){
								setOwnProfile.setImageData(stringBitmap);
								details.setBytes(Base64.decode(stringBitmap));
							}

							details.setServerUlr(serverUrl);
							details.setLocalUrl(profilePath); //local url
						}

					} else {
						details.setNickName(profilePath); //nick name
						details.setName(profilePath); //name

						setOwnProfile.setNickName(profilePath);
					}

					setOwnProfile.setMessageTo("a.messenger.example");

					ConnectionManager.getInstance().sendPacket(setOwnProfile);

					// Storing the path after sending makes hideAndShowMenuItem show the trash item
					// again.
					ApplicationLoader.getTinyDB().putString("profilepath",
							profilePath);

					// The database write, flag reset, cache eviction and view updates must run on
					// the UI thread, because this method runs on stageQueue.
					AndroidUtilities.runOnUIThread(new Runnable() {
						@Override
						public void run() {
							ContactDatabase.getInstance().addUserProfileData(details);
							delete = false;

							if (type == 1) {
								// Evicting the user's cached image makes ImageLoader fetch the new
								// picture instead of the old one.
								if (ImageLoader.getInstance().isInCache(UserConfig.getJid())) {
									ImageLoader.getInstance().removeImage(
											UserConfig.getJid());
								}
							} else {
								if(nameTextView != null) {
									nameTextView.setText(profilePath);
								}
							}

							MessageNotificationCenter.getInstance().
									postNotificationName(MessageNotificationCenter.mainUserInfoChanged);

							CMPacketListener.getInstance().packetsRecieverCenterInterface.on_mainUserInfoChanged();

							Toast.makeText(ApplicationLoader.applicationContext,
									"Profile picture updated successfully", Toast.LENGTH_SHORT).show();

							hideAndShowMenuItem();

							// The state flag is only reset when the spinner exists, so both are
							// restored together.
							if(progressBar != null){
								progressBar.setVisibility(View.GONE);
								state = true;
							}
						}
					});
				}

			} else {
				state = true;
				Toast.makeText(ApplicationLoader.applicationContext, "Network not available, Try again",
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);

		}
	}

	/**
	 * Scales the image to bitmapWidth pixels wide and keeps the aspect ratio, with the height
	 * truncated. For example, 400x300 at width 50 gives a ratio of 1.333, so the height is 50 /
	 * 1.333 = 37.5, which becomes 37. If reading the size throws, width and height stay 0 when
	 * createScaledBitmap is called.
	 */
	private Bitmap getResizedBitmap(Bitmap image, int bitmapWidth) {
		int width = 0;
		int height = 0;

		try{
			width = image.getWidth();
			height = image.getHeight();

			float ratioBitmap = (float) width / (float) height;

			if (ratioBitmap > 0) {
				width = bitmapWidth;
				height = (int) (width / ratioBitmap);
			} else {
				height = bitmapWidth;
				width = (int) (height * ratioBitmap);
			}
		}catch (Exception e){
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}

		return Bitmap.createScaledBitmap(image, width, height, true);
	}
}
