package com.quasatec.cooee.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.AvatarEventListener;
import com.quasatec.cooee.Model.GroupDetails;
import com.quasatec.cooee.Model.RosterNotificationDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.CircularImageView;
import com.quasatec.cooee.component.LayoutListView;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.LoadGroupMember;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Chat screen for one conversation, identified by jid. It receives packet and media events through
 * PacketsRecieverCenter, and most of those callbacks are left empty. The handlers that touch views
 * post their work to the UI thread.
 */
public class ChatActivity extends BaseFragment implements AvatarEventListener,  PacketsRecieverCenter {
    private TextView lastSeenTextView;
    private String blockjid;
    private TextView muteItemBlocked;
    private CircularImageView avatarImageView;

    private RosterNotificationDetails rosterNotificationDetails;

    private boolean loadingForward = false;

    private TextView muteItemTextView;
    private String contactName = "";

    private CMMessage.Type messageType;

    private String jid;

    private String to;

    private LayoutListView chatListView;

    private ArrayList<CMMessage> cmMessages = new ArrayList<>();

    private boolean iBlocked = false;

    AlertDialog.Builder builder = null;

    @Override
    public void on_filePreparingStarted(Object... args) {

    }

    @Override
    public void on_updateInterfaces(Object... args) {

    }

    @Override
    public void on_albumsDidLoaded(Object... args) {

    }

    @Override
    public void on_recentImagesDidLoaded(Object... args) {

    }

    @Override
    public void on_filePreparingFailed(Object... args) {

    }

    @Override
    public void on_fileNewChunkAvailable(Object... args) {

    }

    @Override
    public void on_contactsDidLoaded(Object... args) {

    }

    @Override
    public void on_emojiDidLoaded(Object... args) {

    }

    @Override
    public void on_hideEmojiKeyboard(Object... args) {

    }

    @Override
    public void on_restoreCompleted(Object... args) {

    }

    @Override
    public void on_stopEncodingService(Object... args) {

    }

    @Override
    public void on_didReceivedNewMessages(Object... args) {

    }

    @Override
    public void on_mainUserInfoChanged(Object... args) {

    }

    @Override
    public void on_didUpdatedConnectionState(Object... args) {

    }

    @Override
    public void on_offlineMessage(Object... args) {

    }

    @Override
    public void onAvatarloaded(final String to, byte[] imageByte) {

    }

    @Override
    public void onMembersloaded(LoadGroupMember member) {

    }

    @Override
    public void onVcardLoaded(String s) {

    }

    @Override
    public void on_didGroupCreate(Object... args) {
    }


    @Override
    public void on_onContactSelect(Object... args) {
    }

    @Override
    public void on_didReceiveSmsCode(Object... args) {
    }
    @Override
    public void on_onTranslation(Object... args) {
        // The translated message is applied on the UI thread. args[0] must be a CMMessage, and a
        // failed cast is caught and reported.
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateMessageAfterTranslation((CMMessage) args[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);

                }
            }
        });
    }

    @Override
    public void on_didGroupInfoMessage(Object... args) {
        try {
            CMMessage groupInfoMessage = (CMMessage) args[0];

            // A null info message is ignored.
            if (groupInfoMessage == null) {
                return;
            } else if (!StringUtils.isindivisualJid(jid) && jid.equals(groupInfoMessage.getMessageFrom())) {
                LoadGroupMember loadGroupMember = ContactDatabase.getInstance().loadGroupMembers(jid);
                RosterController.getInstance().setLoadGroupMember(loadGroupMember);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    @Override
    public void on_didLoadGroupMembers(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                // args[0] is the group jid whose members were loaded.
                String gJid = args[0].toString();
                if (gJid.equals(jid) && RosterController.getInstance().getLoadGroupMember() != null && RosterController.getInstance().getLoadGroupMember().getAllMemberNames() != null && lastSeenTextView == null) {
                    return;
                }
                }catch (Exception e){
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_didLeftGroup(Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                String leftMember = args[0].toString();
                // This local jid is the group from the event and shadows the field. args[0] is the
                // member who left.
                String jid = args[1].toString();

                GroupDetails groupDetails = new GroupDetails(jid, leftMember, "");
                ContactDatabase.getInstance().deleteGroupMember(groupDetails);
                }catch (Exception e){
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_didGroupContact(Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                final String currentJid = args[0].toString();
                // The check runs 500 ms after the event, against the jid this screen shows at that
                // moment.
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty jid keeps the screen open. A different jid closes this chat.
                        if (!TextUtils.isEmpty(currentJid) && !TextUtils.equals(jid, currentJid)) {
                            removeSelfFromStack();
                            return;
                        }
                    }
                }, 500);
                }catch (Exception e){
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_recordStopped(Object... args){
        Log.e("Here in record stopped","d stopped");

        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try{
                        // When we have blocked this contact, the recording is not sent straight
                        // away. It is sent from the "Yes" handler only after the unblock packet
                        // has gone out.
                        if (Utilities.ownBlockedUsers(jid)){
                            // The contact is blocked by us: the recording is only sent after unblocking
                            ArrayList<String> myBlockedJids = ApplicationLoader.getTinyDB().getListString("myblock");
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getParentActivity());
                            builder.setCancelable(true);
                            builder.setMessage("Are you sure Unblock to " + ContactDatabase.getInstance().contactName(jid) + " !");
                            builder.setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (ConnectionManager.getInstance().isAuthenticated()) {
                                                // Block and unblock packets use blockjid as both the
                                                // recipient and the content, with message type g.
                                                CMMessage m2 = new CMMessage(blockjid, CMMessage.Type.g);
                                                m2.setMessageContent(blockjid);
                                                m2.setMessageMediaType(CMMessage.MessageType.unb);
                                                // The contains check guards the indexOf lookup.
                                                // remove(-1) would throw for a jid that is not in
                                                // the list. Only the first matching entry is
                                                // removed.
                                                if (myBlockedJids.contains(jid)) {
                                                    myBlockedJids.remove(myBlockedJids.indexOf(jid));
                                                }
                                                // The flag and the persisted list are updated before
                                                // the unblock packet is sent, so local state already
                                                // shows the contact as unblocked.
                                                iBlocked = false;
                                                ApplicationLoader.getTinyDB().putListString("myblock", myBlockedJids);
                                                // Each block or unblock packet gets a fresh
                                                // 4-character random message id.
                                                m2.setMessageID(StringUtils.randomString(4));
                                                ConnectionManager.getInstance().sendPacket(m2);
                                                muteItemBlocked.setText("Block user");

                                                // Without a recipient no message can be built, so
                                                // the recording is dropped before its arguments are
                                                // read.
                                                if(to == null) {
                                                    return;
                                                }

                                                // The event's first argument is stored as the media
                                                // location and the second as the duration, so
                                                // callers must pass them in that order.
                                                String mimeType = args[0].toString();
                                                String filePath = args[1].toString();
                                                CMMessage chatMessage = new CMMessage(to, messageType);
                                                chatMessage.setMediaLocalURL(mimeType);
                                                chatMessage.setMessageStatus("0");
                                                chatMessage.setMessageMine(true);
                                                chatMessage.setMessageFrom(UserConfig.getJid());
                                                chatMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                                                chatMessage.setMediaDuration(filePath);
                                                chatMessage.setMessageMediaType(CMMessage.MessageType.au);
                                                chatMessage.setMediaUserName(jid);
                                                // The message is appended to the in-memory list
                                                // before the scroll below reads cmMessages.size().
                                                cmMessages.add(chatMessage);
                                                // Broadcast lists are jids starting with "br_".
                                                // Their status becomes "1" only when connected and
                                                // stays "0" otherwise.
                                                if (jid.startsWith("br_")) {
                                                    RosterController.getInstance().updateBroadcastRoster(chatMessage, jid);
                                                    // Here the status is decided after the broadcast
                                                    // roster call, but before the roster and database
                                                    // writes below.
                                                    if (ConnectionManager.getInstance().isAuthenticated()) {
                                                        chatMessage.setMessageStatus("1");
                                                    } else {
                                                        chatMessage.setMessageStatus("0");
                                                    }
                                                }
                                                RosterController.getInstance().updateRoster(chatMessage, jid);
                                                RosterController.getInstance().updateRosterActive(chatMessage, jid);
                                                // The message is stored in both tables before the
                                                // upload starts.
                                                MessageDatabase.getInstance().addMessages(chatMessage);
                                                MessageDatabase.getInstance().addMediaMessage(chatMessage);
                                                FileUtils.getInstance().uploadFile(chatMessage);

                                                chatListView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The row offset is pushed far above the top edge so
                                                        // the newest row ends up at the bottom of the list.
                                                        // This is posted so it runs after the list has laid
                                                        // out the row just added to cmMessages.
                                                        chatListView.setSelectionFromTop(cmMessages.size() - 1, -100000 - chatListView.getPaddingTop());
                                                    }
                                                });
                                            } else {
                                                // Without an authenticated connection, a reconnect
                                                // is requested and the contact stays blocked. The
                                                // user has to retry.
                                                ConnectionManager.getInstance().initPushConnection();
                                                Toast.makeText(ApplicationLoader.applicationContext, "Failed try again", Toast.LENGTH_SHORT).show();
                                                iBlocked = true;
                                            }
                                        }
                                    });
                            builder.show();
                        } else {
                            // Same rule as the unblock path: no recipient, nothing is sent.
                            if(to == null) {
                                return;
                            }

                            String mimeType = args[0].toString();
                            String filePath = args[1].toString();
                            CMMessage chatMessage = new CMMessage(to, messageType);
                            chatMessage.setMediaLocalURL(mimeType);
                            chatMessage.setMessageStatus("0");
                            chatMessage.setMessageMine(true);
                            chatMessage.setMessageFrom(UserConfig.getJid());
                            chatMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                            chatMessage.setMediaDuration(filePath);
                            chatMessage.setMessageMediaType(CMMessage.MessageType.au);
                            chatMessage.setMediaUserName(jid);
                            cmMessages.add(chatMessage);
                            if (jid.startsWith("br_")) {
                                // In this branch the broadcast roster is updated only when
                                // connected, after the status has been set to "1".
                                if (ConnectionManager.getInstance().isAuthenticated()) {
                                    chatMessage.setMessageStatus("1");
                                    RosterController.getInstance().updateBroadcastRoster(chatMessage, jid);
                                } else {
                                    chatMessage.setMessageStatus("0");
                                }
                            }
                            MessageDatabase.getInstance().addMessages(chatMessage);
                            MessageDatabase.getInstance().addMediaMessage(chatMessage);
                            RosterController.getInstance().updateRoster(chatMessage, jid);
                            FileUtils.getInstance().uploadFile(chatMessage);

                            chatListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Same scroll-to-bottom as in the blocked branch. It relies on
                                    // the new message having been appended to cmMessages first, so
                                    // size() - 1 is its index.
                                    chatListView.setSelectionFromTop(cmMessages.size() - 1, -100000 - chatListView.getPaddingTop());
                                }
                            });
                        }

               }catch (Exception e){
                   e.printStackTrace();
                   ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_didNotificationSettingChanged(Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Before the mute menu item exists there is no label to update, so the event
                    // is ignored.
                    if (muteItemTextView==null) {
                        return;
                    }
                    String jid = args[0].toString();
                    if (jid.toString().equals(ChatActivity.this.jid)) {
                        // The fresh mute state is kept in the field even though the label is
                        // driven by its text.
                        RosterNotificationDetails rosterNotificationDetails = ContactDatabase.getInstance().checkMuted(ChatActivity.this.jid);
                        ChatActivity.this.rosterNotificationDetails = rosterNotificationDetails;
                        String text = muteItemTextView.getText().toString();
                        // The label is flipped from its current text, so it must read exactly
                        // "Mute" or "Cancel mute" for the toggle to work.
                        if (text.equals("Mute")) {
                            muteItemTextView.setText("Cancel mute");
                        } else {
                            muteItemTextView.setText("Mute");
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_videoFileDidLoaded(Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String thumbnailPath = args[0].toString();
                    String filePath = args[1].toString();
                    // A video is sent only when both the thumbnail path and the file path are
                    // non-empty.
                    if (TextUtils.isEmpty(thumbnailPath)) {
                        return;
                    }
                    if (TextUtils.isEmpty(filePath)) {
                        return;
                    }
                    CMMessage chatMessage = new CMMessage(to, messageType);
                    chatMessage.setMessageContent("");
                    chatMessage.setMessageMediaType(CMMessage.MessageType.v);
                    chatMessage.setMessageFrom(UserConfig.getJid());
                    chatMessage.setMediaLocalURL(filePath);
                    chatMessage.setMediaUDStatus(false);
                    chatMessage.setMessageMine(true);
                    chatMessage.setMediaUserName(jid);
                    chatMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                    chatMessage.setMessageStatus("0");
                    chatMessage.setRaster(thumbnailPath);
                    // Metadata is read in its own try so a failure there does not stop the message
                    // from being stored and uploaded.
                    try {
                        File file = new File(filePath);
                        // MediaPlayer.create returns null when the file cannot be opened. The
                        // resulting exception is caught by the inner catch, so the video is still
                        // sent, just without a duration or size.
                        MediaPlayer mp = MediaPlayer.create(getParentActivity(), Uri.fromFile(file));
                        int duration = mp.getDuration();
                        // getDuration() is in milliseconds and integer division drops the
                        // remainder. For example, 65432 ms is stored as "65".
                        chatMessage.setMediaDuration("" + duration / 1000);
                        long size = file.length();
                        chatMessage.setMediaSize("" + size);
                        mp.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);

                    }
                    MessageDatabase.getInstance().addMessages(chatMessage);
                    MessageDatabase.getInstance().addMediaMessage(chatMessage);
                    FileUtils.getInstance().uploadFile(chatMessage);
                    if (jid.startsWith("br_")) {
                        RosterController.getInstance().updateRoster(chatMessage, jid);
                        if (ConnectionManager.getInstance().isAuthenticated()) {
                            chatMessage.setMessageStatus("1");
                        } else {
                            chatMessage.setMessageStatus("0");
                        }
                    }
                    // The row is added to the list only after the message is stored and its upload
                    // has started.
                    addNewRow(chatMessage, jid);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);

                }
            }
        }, 12);
    }

    public boolean unblockUserDialog() {
        try{
            final ArrayList<String> myBlockedJids = ApplicationLoader.getTinyDB().getListString("myblock");
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getParentActivity());
            builder.setCancelable(true);
            builder.setMessage("Are you sure Unblock to " + ContactDatabase.getInstance().contactName(jid) + " !");
            builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (ConnectionManager.getInstance().isAuthenticated()) {
                                CMMessage m2 = new CMMessage(blockjid, CMMessage.Type.g);
                                m2.setMessageContent(blockjid);
                                m2.setMessageMediaType(CMMessage.MessageType.unb);
                                if (myBlockedJids.contains(jid)) {
                                    myBlockedJids.remove(myBlockedJids.indexOf(jid));
                                }
                                iBlocked = false;
                                ApplicationLoader.getTinyDB().putListString("myblock", myBlockedJids);
                                m2.setMessageID(StringUtils.randomString(4));
                                ConnectionManager.getInstance().sendPacket(m2);
                                muteItemBlocked.setText("Block user");
                            } else {
                                ConnectionManager.getInstance().initPushConnection();
                                Toast.makeText(ApplicationLoader.applicationContext, "Failed try again", Toast.LENGTH_SHORT).show();
                                iBlocked = true;
                            }
                            dialog.dismiss();
                        }
                    });

            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Answering "No" keeps the contact blocked.
                            iBlocked = true;
                            dialog.dismiss();
                        }
                    });
            builder.show();

        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);

        }
        // show() does not wait for the user to choose. The returned flag is the value from before
        // the dialog was answered; the buttons update iBlocked later.
        return iBlocked;
    }

    private void blockUserDialog() {
        final ArrayList<String> myBlockedJids = ApplicationLoader.getTinyDB().getListString("myblock");
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getParentActivity());
        builder.setCancelable(true);
        builder.setMessage("Are you sure block to " + ContactDatabase.getInstance().contactName(jid) + " !");
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (ConnectionManager.getInstance().isAuthenticated()) {
                                CMMessage blockMessage = new CMMessage(blockjid, CMMessage.Type.g);
                                blockMessage.setMessageContent(blockjid);
                                blockMessage.setMessageMediaType(CMMessage.MessageType.blck);
                                // The jid is added only when absent, so the stored block list
                                // holds each contact at most once.
                                if (!myBlockedJids.contains(jid)) {
                                    myBlockedJids.add(jid);
                                }
                                // This loop only writes log lines. It does not change the list.
                                for(String myValue: myBlockedJids) {
                                    if (!myBlockedJids.contains(jid)) {
                                        Log.e("Unblocked user1", "blockedtrue ");
                                    } else {
                                        Log.e("blocked user list2", "myValue false" + myValue);
                                    }
                                }
                                ApplicationLoader.getTinyDB().putListString("myblock", myBlockedJids);
                                blockMessage.setMessageID(StringUtils.randomString(4));
                                ConnectionManager.getInstance().sendPacket(blockMessage);
                                iBlocked = true;
                                muteItemBlocked.setText("Unblock user");
                            } else {
                                ConnectionManager.getInstance().initPushConnection();
                                Toast.makeText(ApplicationLoader.applicationContext, "Failed try again", Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }catch (Exception e){
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    }
                });

        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    public void updateProfile() {
        if(avatarImageView != null) {
            // Broadcast chats always show the broadcast icon and never read a stored profile
            // picture.
            if (jid.startsWith("br_")) {
                avatarImageView.setImageResource(R.drawable.ic_abd_broadcast);
                ImageLoader.getInstance().loadImage(jid, R.drawable.ic_abd_broadcast, 1, avatarImageView);
            } else {
                if (StringUtils.isindivisualJid(jid)) {
                    try {
                        byte[] profileData = ContactDatabase.getInstance().getProfile(jid);
                        if (profileData != null) {
                            // decodeByteArray returns null for bytes it cannot decode. In that
                            // case the placeholder is shown and the image loader fetches the
                            // picture again.
                            Bitmap profilePicBitmap = BitmapFactory.decodeByteArray(profileData, 0, profileData.length);
                            if (profilePicBitmap != null) {
                                avatarImageView.setImageBitmap(profilePicBitmap);
                            } else {
                                avatarImageView.setImageResource(R.drawable.avatar);
                                ImageLoader.getInstance().loadImage(jid, R.drawable.avatar, 1, avatarImageView);
                            }
                        } else {
                            avatarImageView.setImageResource(R.drawable.avatar);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    try {
                        byte[] profileData = ContactDatabase.getInstance().getProfile(jid);
                        if (profileData != null) {
                            Bitmap profilePicBitmap = BitmapFactory.decodeByteArray(profileData, 0, profileData.length);
                            if (profilePicBitmap != null) {
                                avatarImageView.setImageBitmap(profilePicBitmap);
                            } else {
                                avatarImageView.setImageResource(R.drawable.group_icon);
                            }
                        } else {
                            // With no stored picture for a group, the loader fetches it and shows
                            // the group icon meanwhile.
                            ImageLoader.getInstance().loadImage(jid, R.drawable.group_icon, 1, avatarImageView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        avatarImageView.setImageResource(R.drawable.group_icon);
                    }

                }
            }
        }

        // When the contact has blocked us, last seen is cleared instead of being requested.
        if (Utilities.otheresBlockedUsers(jid)) {
            lastSeenTextView.setText("");
        } else {
            getLastSeen();
        }
    }

    /**
     * TimerTask runs on the Timer's background thread, not on the UI thread.
     */
    class LastSeenTask extends TimerTask {

        @Override
        public void run() {
            getLastSeen();
        }
    }

    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {

                final int SWIPE_MIN_DISTANCE = 120;
                final int SWIPE_MAX_OFF_PATH = 250;
                final int SWIPE_THRESHOLD_VELOCITY = 200;

                // A fling that drifts more than 250 px sideways is not treated as a vertical
                // swipe.
                if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // upward swipe
                if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    // A pending forward request is consumed by a single upward swipe while no
                    // action mode is shown. It shows the media bar and clears the flag.
                    if (loadingForward && !actionBar.isActionModeShowed()) {
                        showBottomMediBar(true, true);
                        loadingForward = false;
                        return true;
                    } else {
                        showBottomMediBar(false, true);
                    }

                } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

                    showBottomMediBar(false, true);


                } else {
                    showBottomMediBar(false, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
            // Every path except the consumed forward swipe returns false, so the fling is left to
            // other handlers.
            return false;
        }
    }

}
