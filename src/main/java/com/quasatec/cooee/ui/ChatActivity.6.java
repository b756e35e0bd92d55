package com.quasatec.cooee.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.ChatAdapter;
import com.quasatec.cooee.AnimationCompat.AnimatorListenerAdapterProxy;
import com.quasatec.cooee.AnimationCompat.ObjectAnimatorProxy;
import com.quasatec.cooee.AnimationCompat.ViewProxy;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.AvatarEventListener;
import com.quasatec.cooee.Model.GroupDetails;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.Model.RosterNotificationDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.CircularImageView;
import com.quasatec.cooee.component.EmojiTextView;
import com.quasatec.cooee.component.LayoutListView;
import com.quasatec.cooee.component.SizeNotifierFrameLayout;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Chat screen for one conversation, keyed by jid. It reacts to MessageNotificationCenter events
 * and refreshes only the title, avatar or rows that belong to the open chat.
 */
public class ChatActivity extends BaseFragment implements AvatarEventListener, PacketsRecieverCenter {

    /**
     * ID of the last incoming message added as a row. A repeat of that ID is skipped, but only
     * when it arrives right after the first copy.
     */
    String tempIddd = "2";
    AlertDialog.Builder builder = null;
	private RosterNotificationDetails rosterNotificationDetails;
	private FrameLayout bottomMediaBar;
    private String name;
	private String jid;
	private LayoutListView chatListView;
	private ChatAdapter chatAdapter;
    private EmojiTextView nameTextView;
    private TextView muteItemTextView;
	private CircularImageView avatarImageView;
	private TextView lastSeenTextView;
    private String to;
    private CMMessage.Type messageType;
	/**
	 * Page size handed to readAllMessages on every full reload of the list.
	 */
	private int currentMessages = 25;
    private boolean isValidUser = false;
    private ArrayList<CMMessage> cmMessages = new ArrayList<CMMessage>();

	/**
	 * Shows or hides the bottom media bar. Nothing changes if the bar was never created or if
	 * isValidUser is true.
	 */
	private void showBottomMediBar(final boolean show, boolean animate) {
        if (bottomMediaBar == null) {
            return;
        }
        try {
            if (isValidUser) {
                return;
            }
            if (show) {
                // Bottom padding of 52dp keeps the last rows from sitting under the bar.
                chatListView.setPadding(0, 0, 0, AndroidUtilities.dp(52));
                // Posted so the jump to the last message happens after the padding change has been
                // laid out.
                chatListView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= 21) {
                            chatListView.setSelectionFromTop(cmMessages.size() - 1, 52);
                        }
                    }
                });
                if (bottomMediaBar.getVisibility() == View.GONE) {
                    if (animate) {
                        bottomMediaBar.setVisibility(View.VISIBLE);
                        // Alpha starts at 0 before the fade-in, so the bar does not show at full
                        // opacity for one frame first.
                        ViewProxy.setAlpha(bottomMediaBar, 0.0f);
                        ObjectAnimatorProxy.ofFloatProxy(bottomMediaBar, "alpha", 1.0f).setDuration(500).start();
                    } else {
                        bottomMediaBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    chatListView.setPadding(0, 0, 0, 0);
                    if (bottomMediaBar.getVisibility() == View.VISIBLE) {
                        if (animate) {
                            ObjectAnimatorProxy.ofFloatProxy(bottomMediaBar, "alpha", 0.0f).setDuration(500).addListener(new AnimatorListenerAdapterProxy() {
                                @Override
                                public void onAnimationEnd(Object animation) {
                                    // GONE is set only once the fade-out ends; setting it earlier
                                    // would cut the animation off.
                                    bottomMediaBar.setVisibility(View.GONE);
                                }
                            }).start();
                        } else {
                            bottomMediaBar.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                chatListView.setPadding(0, 0, 0, 0);
                if (bottomMediaBar.getVisibility() == View.VISIBLE) {
                    if (animate) {
                        ObjectAnimatorProxy.ofFloatProxy(bottomMediaBar, "alpha", 0.0f).setDuration(500).addListener(new AnimatorListenerAdapterProxy() {
                            @Override
                            public void onAnimationEnd(Object animation) {
                                bottomMediaBar.setVisibility(View.GONE);
                            }
                        }).start();
                    } else {
                        bottomMediaBar.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

	/**
	 * Returns true only when the Maps package is installed. Otherwise it returns false and, if a
	 * parent activity exists, asks whether to open the store listing.
	 */
	public boolean isGoogleMapsInstalled() {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which
            // sends control to the prompt.
            ApplicationLoader.applicationContext.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            if (getParentActivity() == null) {
                return false;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setMessage("Install Google Maps?");
            builder.setCancelable(true);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                        getParentActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            });
            builder.setNegativeButton("Cancel", null);
            showAlertDialog(builder);
        }
        return false;
    }

	/**
	 * Central event handler. The meaning of each args index depends on the event id, and any cast
	 * or index error is caught by the outer handler and reported.
	 */
	@Override
	public void didReceivedNotification(int id, Object... args) {
        try {
            if (id == MessageNotificationCenter.didReceiveNewPresence) {
                // Presence, typing and avatar events refresh the title only when they concern this
                // chat's jid.
                if (args[0].toString().equals(jid)) {
                    updateTitle();
                }
            } else if (id == MessageNotificationCenter.typing) {
                if (args[0].toString().equals(jid)) {
                    updateTitle();
                }
            } else if (id == MessageNotificationCenter.typingClose) {
                if (args[0].toString().equals(jid)) {
                    updateTitle();
                }
            } else if (id == MessageNotificationCenter.contactsDidLoaded) {
                name = args[0].toString();
            } else if (id == MessageNotificationCenter.messageState) {
                // messageState passes the message ID in args[0] and the chat jid in args[1].
                String chatJid = args[1].toString();
                String messageId = args[0].toString();
                Log.e("messageState", "messageState " + messageId + "messageState2" + chatJid);
                updateMessageList(messageId, chatJid);
                // Delivery-state changes pass 0 here, while the upload and download events below
                // pass -1.
                updateMessageState(messageId, chatJid, 0);
                // The adapter is told to redraw because the row objects were changed in place.
                chatAdapter.notifyDataSetChanged();
            } else if (id == MessageNotificationCenter.FileUploadProgressChanged) {
                Log.e("FileDidFailUpload", "FileUploadProgressChanged");
                String chatJid = args[1].toString();
                String messageId = args[0].toString();
                updateMessageState(messageId, chatJid, -1);
            } else if (id == MessageNotificationCenter.FileDidFailUpload) {
                Log.e("FileDidFailUpload", "FileDidFailUpload");
                String chatJid = args[1].toString();
                String messageId = args[0].toString();
                updateMessageState(messageId, chatJid, -1);
            } else if (id == MessageNotificationCenter.FileDidLoaded) {
                Log.e("FileDidLoaded", "FileDidLoaded");
                String chatJid = args[1].toString();
                String messageId = args[0].toString();
                updateMessageState(messageId, chatJid, -1);
            } else if (id == MessageNotificationCenter.didReceivedChatNewMessages) {
                RosterDetails rosterDetails = new RosterDetails();
                rosterDetails = ContactDatabase.getInstance().getRosterInfo(jid);
                // The chat is on screen, so its unread counter is reset on every new incoming
                // message.
                ContactDatabase.getInstance().clearRosterMessageCounter(jid);
                CMMessage cModel = (CMMessage) args[0];
                // Only messages sent from this chat's jid become rows here.
                if (jid.equals(cModel.getMessageFrom())) {
                    if (!tempIddd.equals(cModel.getMessageID())) {
                        addNewRow(cModel, jid);
                        tempIddd = cModel.getMessageID();
                    }
                }
                // gn messages put their content into the title, gv reloads the avatar, and md or
                // ma recheck group membership.
                if (cModel.getMediaType() == CMMessage.MessageType.gn) {
                    if (cModel.getMessageContent() != null) {
                        if (nameTextView != null) {
                            nameTextView.setText(cModel.getMessageContent());
                        }
                    }
                } else if (cModel.getMediaType() == CMMessage.MessageType.gv) {
                    if (avatarImageView != null) {
                        ImageLoader.getInstance().loadImage(jid, R.drawable.avatar, 1, avatarImageView);
                    }
                } else if (cModel.getMediaType() == CMMessage.MessageType.md) {
                    Log.e("member Deleted", "member Deleted1");
                    checkValidGroupUser();
                } else if (cModel.getMediaType() == CMMessage.MessageType.ma) {
                    Log.e("member added 1", "member added 1");
                    checkValidGroupUser();
                }
            } else if (id == MessageNotificationCenter.didLoadGroupName) {
                String chatJid = args[0].toString();
                String groupName = args[1].toString();
                if (chatJid.equals(jid)) {
                    if (nameTextView != null) {
                        name = groupName;
                        nameTextView.setText(groupName);
                    }
                }
            } else if (id == MessageNotificationCenter.didLoadGroupMembers) {
                String chatJid = args[0].toString();
                if (chatJid.equals(jid)) {
                    if (RosterController.getInstance().getLoadGroupMember() != null && RosterController.getInstance().getLoadGroupMember().getAllMemberNames() != null) {
                        if (lastSeenTextView == null) {
                            return;
                        }
                    }
                }
            } else if (id == MessageNotificationCenter.didGroupInfoMessage) {
                try {
                    CMMessage cModel = (CMMessage) args[0];
                    if (cModel == null) {
                        return;
                    }
                    if (!StringUtils.isindivisualJid(jid)) {
                        if (jid.equals(cModel.getMessageFrom())) {
                            // Refreshes the member list cached in RosterController when the info
                            // message comes from this chat.
                            RosterController.getInstance().setLoadGroupMember(ContactDatabase.getInstance().loadGroupMembers(jid));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            } else if (id == MessageNotificationCenter.didGroupContact) {
                final String currentJid = args[0].toString();
                // After 500 ms, this screen removes itself if another non-empty jid is now the
                // current chat.
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(currentJid) && !TextUtils.equals(jid, currentJid)) {
                            removeSelfFromStack();
                        }
                    }
                }, 500);
            } else if (id == MessageNotificationCenter.recordStopped) {
                // Without a target there is nothing to address the voice message to, so it is
                // dropped.
                if (to == null) {
                    return;
                }
                // args[0] is the recorded file path and args[1] its duration, both as strings.
                String path = args[0].toString();
                String dur = args[1].toString();
                CMMessage message = new CMMessage(to, messageType);
                message.setMediaLocalURL(path);
                message.setMessageStatus("0");
                message.setMessageMine(true);
                message.setMessageFrom(UserConfig.getJid());
                message.setMessageTime(CMTimeStamp.getCurrentTime());
                message.setMediaDuration(dur);
                message.setMessageMediaType(CMMessage.MessageType.au);
                message.setMediaUserName(jid);
                // The row is appended for every chat. The database, roster and upload steps below
                // run only for jids starting with "br_".
                cmMessages.add(message);

                if (jid.startsWith("br_")) {
                    // Status "1" when the connection is authenticated at send time, "0" otherwise.
                    if (ConnectionManager.getInstance().isAuthenticated()) {
                        message.setMessageStatus("1");
                    } else {
                        message.setMessageStatus("0");
                    }
                    MessageDatabase.getInstance().addMessages(message);
                    MessageDatabase.getInstance().addMediaMessage(message);
                    RosterController.getInstance().updateBroadcastRoster(message, jid);
                    FileUtils.getInstance().uploadFile(message);

                    chatListView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The large negative offset is clamped by the list, so it ends up
                            // scrolled fully to the bottom.
                            chatListView.setSelectionFromTop(cmMessages.size() - 1, -100000 - chatListView.getPaddingTop());
                        }
                    });
                }
            } else if (id == MessageNotificationCenter.didNotificationSettingChanged) {
                if (muteItemTextView == null) {
                    return;
                }
                // The label is flipped from its current text, not from the loaded notification
                // details.
                if (args[0].toString().equals(jid)) {
                    rosterNotificationDetails = ContactDatabase.getInstance().checkMuted(jid);
                    if (muteItemTextView.getText().toString().equals("Mute")) {
                        muteItemTextView.setText("Cancel mute");
                    } else {
                        muteItemTextView.setText("Mute");
                    }
                }
            } else if (id == MessageNotificationCenter.VideoFileDidLoaded) {
                // Runs on the UI thread after 12 ms. Either path being empty cancels the send.
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        final String thumbPath = args[0].toString();
                        final String videoPath = args[1].toString();
                        if (TextUtils.isEmpty(thumbPath)) {
                            return;
                        }
                        if (TextUtils.isEmpty(videoPath)) {
                            return;
                        }
                        final CMMessage emojiModel = new CMMessage(to, messageType);
                        emojiModel.setMessageContent("");
                        emojiModel.setMessageMediaType(CMMessage.MessageType.v);
                        emojiModel.setMessageFrom(UserConfig.getJid());
                        emojiModel.setMediaLocalURL(videoPath);
                        emojiModel.setMediaUDStatus(false);
                        emojiModel.setMessageMine(true);
                        emojiModel.setMediaUserName(jid);
                        emojiModel.setMessageTime(CMTimeStamp.getCurrentTime());
                        emojiModel.setMessageStatus("0");
                        emojiModel.setRaster(thumbPath);
                        try {
                            File cacheFile = new File(videoPath);
                            // MediaPlayer.create returns null if the file cannot be opened. The
                            // resulting exception is caught, leaving duration and size unset.
                            MediaPlayer mp = MediaPlayer.create(getParentActivity(), Uri.fromFile(cacheFile));
                            // getDuration is in milliseconds and integer division truncates, e.g.
                            // 65432 ms is stored as "65".
                            emojiModel.setMediaDuration(mp.getDuration() / 1000 + "");
                            // Size is the file length in bytes.
                            emojiModel.setMediaSize(cacheFile.length() + "");
                            mp.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                        MessageDatabase.getInstance().addMessages(emojiModel);
                        MessageDatabase.getInstance().addMediaMessage(emojiModel);
                        FileUtils.getInstance().uploadFile(emojiModel);
                        if (jid.startsWith("br_")) {
                            if (ConnectionManager.getInstance().isAuthenticated()) {
                                emojiModel.setMessageStatus("1");
                            } else {
                                emojiModel.setMessageStatus("0");
                            }
                        }
                        addNewRow(emojiModel, jid);
                    }
                }, 12);
            } else if (id == MessageNotificationCenter.closeChats) {
                if (args != null && args.length > 0) {
                    // Only the value 1 closes the chat. A non-Integer args[0] throws and is caught
                    // below.
                    if ((Integer) args[0] == 1) {
                        removeSelfFromStack();
                    }
                }
            } else if (id == MessageNotificationCenter.chatBackgroundChanged) {
                ((SizeNotifierFrameLayout) fragmentView).setBackgroundImage(ApplicationLoader.getCachedWallpaper());
            } else if (id == MessageNotificationCenter.didAvatarLoaded) {
                if (args[0].toString().equals(jid)) {
                    updateTitle();
                }
            } else if (id == MessageNotificationCenter.chatDidCreated) {
                // Reloads up to currentMessages messages into a fresh adapter and then jumps to
                // the newest one.
                cmMessages = MessageDatabase.getInstance().readAllMessages(jid, currentMessages, 1, 0);
                chatAdapter = new ChatAdapter(getParentActivity(), cmMessages);
                chatListView.setAdapter(chatAdapter);
                addLoadMoreRow();
                if (cmMessages.size() > 0) {
                    chatListView.setSelection(cmMessages.size() - 1);
                }
            } else if (id == MessageNotificationCenter.didLeftGroup) {
                String groupJid = args[0].toString();
                String leaverJid = args[1].toString();
                GroupDetails groupDetails = new GroupDetails(leaverJid, groupJid, "");
                // Removes the leaver's membership row for that group. args[0] is the group and
                // args[1] the leaver.
                ContactDatabase.getInstance().deleteGroupMember(groupDetails);
            } else if (id == MessageNotificationCenter.didReceivedNewMessages) {
                Log.e("didReceivedNewMessages", "didReceivedNewMessages");
                RosterDetails rosterDetails = new RosterDetails();
                rosterDetails = ContactDatabase.getInstance().getRosterInfo(jid);
                ContactDatabase.getInstance().clearRosterMessageCounter(jid);
                // New messages cause a full reload from the database rather than appending a
                // single row.
                cmMessages = MessageDatabase.getInstance().readAllMessages(jid, currentMessages, 1, 0);
                chatAdapter = new ChatAdapter(getParentActivity(), cmMessages);
                chatListView.setAdapter(chatAdapter);
                chatAdapter.notifyDataSetChanged();
                addLoadMoreRow();
                int ii = cmMessages.size();
            } else if (id == MessageNotificationCenter.onTranslation) {
                updateMessageAfterTranslation((CMMessage) args[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
	}

	/**
	 * Fills the title, status line and avatar. It does nothing until both the title view and jid
	 * exist.
	 */
	private void updateTitle() {
        try {
            if (nameTextView == null) {
                return;
            }
            if (jid == null) {
                return;
            }
            if (!TextUtils.isEmpty(jid)) {
                // isindivisualJid jids take their title from the group name cache; other jids fall
                // back to the raw jid when name is empty.
                if (StringUtils.isindivisualJid(jid)) {
                    updateGroupName();
                } else {
                    if (!TextUtils.isEmpty(name)) {
                        nameTextView.setText(name);
                    } else {
                        nameTextView.setText(jid);
                    }
                }
                String onlineStatus = RosterController.getInstance().getRosterState(jid);
                // When the other party has blocked this user, the status line is blanked.
                if (Utilities.otheresBlockedUsers(jid)) {
                    lastSeenTextView.setText("");
                } else {
                    if (onlineStatus != null && !onlineStatus.isEmpty()) {
                        // "Online" is never written to the status line, but it still resets the
                        // text colour.
                        if (!onlineStatus.equals("Online")) {
                            lastSeenTextView.setText(onlineStatus);
                        }
                        // Statuses containing "typing" keep their current colour.
                        if (!onlineStatus.contains("typing")) {
                            lastSeenTextView.setTextColor(Color.parseColor("#ffffff"));
                        }
                    }
                }
                if (messageType == CMMessage.Type.f) {
                    // The creator line appears only when there is no roster status for this jid.
                    if (onlineStatus == null) {
                        lastSeenTextView.setVisibility(View.VISIBLE);
                        if (!jid.startsWith("br_")) {
                            // The part of the jid before the first "g" is the creator's jid
                            String createrName = jid.substring(0, jid.indexOf("g"));
                            if (createrName.equals(UserConfig.getJid())) {
                                lastSeenTextView.setText("Created by You");
                            } else {
                                lastSeenTextView.setText("Created by " + ContactDatabase.getInstance().contactName(createrName));
                            }
                        }
                    }
                }
                if (avatarImageView != null) {
                    if (jid.startsWith("br_")) {
                        avatarImageView.setImageResource(R.drawable.ic_abd_broadcast);
                        ImageLoader.getInstance().loadImage(jid, R.drawable.ic_abd_broadcast, 1, avatarImageView);
                    } else if (StringUtils.isindivisualJid(jid)) {
                        // Blocked contacts always get the default avatar, and no image is loaded
                        // for them.
                        if (Utilities.otheresBlockedUsers(jid)) {
                            avatarImageView.setImageResource(R.drawable.avatar);
                        } else {
                            avatarImageView.setImageResource(R.drawable.avatar);
                            ImageLoader.getInstance().loadImage(jid, R.drawable.avatar, 1, avatarImageView);
                        }
                    } else {
                        try {
                            // A stored profile image wins. Bytes that fail to decode fall back to
                            // the group icon.
                            byte[] existAvatar = ContactDatabase.getInstance().getProfile(jid);
                            if (existAvatar != null) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(existAvatar, 0, existAvatar.length);
                                if (bitmap != null) {
                                    avatarImageView.setImageBitmap(bitmap);
                                } else {
                                    avatarImageView.setImageResource(R.drawable.group_icon);
                                }
                            } else {
                                // With nothing stored, the loader fetches the image, using the
                                // group icon as its placeholder.
                                ImageLoader.getInstance().loadImage(jid, R.drawable.group_icon, 1, avatarImageView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            avatarImageView.setImageResource(R.drawable.group_icon);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

	/**
	 * Prefers the cached group name and falls back to the name field when the cache is empty.
	 * Callers must ensure nameTextView is non-null.
	 */
	private void updateGroupName() {
        String cachedName = ContactDatabase.getInstance().loadGroupName(jid);
        if (!TextUtils.isEmpty(cachedName)) {
            nameTextView.setText(cachedName);
        } else {
            nameTextView.setText(name);
        }
	}
}
