package com.quasatec.cooee.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.ChatAdapter;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.AvatarEventListener;
import com.quasatec.cooee.Model.DateUtil;
import com.quasatec.cooee.Model.ImageCopmresserTask;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.ImageResizer;
import com.quasatec.cooee.android.MediaController;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.LayoutListView;
import com.quasatec.cooee.component.TempChatActivityEnterView;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.LoadGroupMember;
import org.jivesoftware.smack.util.StringUtils;

public class ChatActivity extends BaseFragment implements AvatarEventListener, PacketsRecieverCenter {


    private FrameLayout bottomOverlayChat;
    private LayoutListView chatListView;
    private String jid;
    private String to;
    private TempChatActivityEnterView chatActivityEnterView;
    private ChatAdapter chatAdapter;
    Boolean isCooeeUser = false;
    private boolean paused = true;
    private boolean isValidUser = false;
    private boolean isClosed = false;
    private String startVideoEdit = null;
    private String count="0";
    private TextView lastSeenTextView;
    private CMMessage.Type messageType;
    private ArrayList<CMMessage> cmMessages = new ArrayList<>();
    private boolean heBlocked = false;
    private String currentPicturePath;
    private int unreadMessageCount=0;

    private int cursorPosition=0;

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            try {
                // Code 13 is a photo captured to currentPicturePath. It is added to the gallery
                // first, then shown for confirmation before sending.
                if (requestCode == 13) {
                    Utilities.addMediaToGallery(currentPicturePath);
                    MediaController.PhotoEntry entry = new MediaController.PhotoEntry(1111, 1111, System.currentTimeMillis(), currentPicturePath, 4);
                    CapturedPhotoViewerActivity captured = new CapturedPhotoViewerActivity(entry);
                    captured.setDelegate(new CapturedPhotoViewerActivity.CapturedPhotoViewerDelegate() {
                        @Override
                        public void actionButtonPressed(boolean canceled) {
                            if (canceled) {
                                // Cancelling the preview also removes this screen from the stack.
                                removeSelfFromStack();
                            }
                        }
                        @Override
                        public void didSelectPhotos(MediaController.PhotoEntry photoEntry) {
                            sendCapturedImage(photoEntry);
                        }
                    });
                    presentFragment(captured);
                } else {
                    String videoPath = null;
                    boolean videoSuccess = false;
                    if (requestCode == 2) {
                        if (data != null) {
                            Uri imageUri = data.getData();
                            if (imageUri != null && imageUri.getScheme() != null) {
                                videoSuccess = imageUri.getScheme().contains("file");
                            } else if (imageUri == null) {
                                videoSuccess = true;
                            }
                            if (videoSuccess) {
                                if (imageUri != null) {
                                    videoPath = imageUri.getPath();
                                } else {
                                    videoPath = currentPicturePath;
                                }
                                Utilities.addMediaToGallery(currentPicturePath);
                            } else {
                                try {
                                    videoPath = Utilities.getPath(imageUri);
                                } catch (Exception e) {

                                }
                            }
                        }
                        // Falls back to currentPicturePath, but only when that file really exists.
                        // videoPath may still be null after this.
                        if (videoPath == null) {
                            if (currentPicturePath != null) {
                                File file = new File(currentPicturePath);
                                if (file.exists()) {
                                    videoPath = currentPicturePath;
                                }
                            }
                        }
                        // Below API 16 the video is dropped without notice. While paused, the path
                        // is kept in startVideoEdit instead of opening the editor.
                        if (Build.VERSION.SDK_INT >= 16) {
                            if (paused) {
                                startVideoEdit = videoPath;
                            } else {
                                openVideoEditor(videoPath);
                            }
                        }
                    } else if (requestCode == 31) {
                        // A result without a URI is ignored and nothing is sent.
                        if (data == null || data.getData() == null) {
                            return;
                        }
                        Uri uri = data.getData();
                        Cursor c = null;
                        try {
                            c = getParentActivity().getContentResolver().query(uri, new String[]{
                                    ContactsContract.Data.DISPLAY_NAME,
                                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                            }, null, null, null);
                            if (c != null) {

                                    // Each returned row becomes its own contact message. The
                                    // picked number serves as both mobile number and local URL.
                                    while (c.moveToNext()) {
                                        String name = c.getString(0);
                                        String phone = c.getString(1);
                                        CMMessage message = new CMMessage(to, messageType);
                                        message.setContactName(name);
                                        message.setMessageMine(true);
                                        message.setMobileNumbers(phone);
                                        message.setMediaLocalURL(phone);
                                        message.setMessageStatus("0");
                                        message.setMessageContent(name);
                                        message.setMessageFrom(UserConfig.getJid());
                                        message.setMessageTime(CMTimeStamp.getCurrentTime());
                                        message.setMessageMediaType(CMMessage.MessageType.cn);
                                        message.setMessageMine(true);
                                        message.setMessageTime(CMTimeStamp.getCurrentTime());
                                        // A "br_" jid is a broadcast list. The contact is stored
                                        // once under the list and then queued separately to each
                                        // member. For other chats the packet goes out only when
                                        // authenticated. Otherwise it is only stored with status
                                        // "0".
                                        if(jid.startsWith("br_")){
                                            if (ConnectionManager.getInstance().isAuthenticated()) {
                                                message.setMessageStatus("1");
                                            } else {
                                                message.setMessageStatus("0");
                                            }
                                            MessageDatabase.getInstance().addMessages(message);
                                            MessageDatabase.getInstance().addMediaMessage(message);
                                            sendBroadCastContact(name, phone);
                                            addNewRow(message, jid);
                                            RosterController.getInstance().updateBroadcastRoster(message,jid);
                                        }
                                        else{
                                            if (ConnectionManager.getInstance().isAuthenticated()) {
                                                ConnectionManager.getInstance().sendPacket(message);
                                            }
                                            MessageDatabase.getInstance().addMessages(message);
                                            MessageDatabase.getInstance().addMediaMessage(message);
                                            addNewRow(message, jid);
                                        }
                                        RosterController.getInstance().updateRoster(message,jid);
                                        RosterController.getInstance().updateRosterActive(message,jid);

                                }
                            }
                        } finally {
                            try {
                                if (c != null && !c.isClosed()) {
                                    c.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ExceptionHandlers.ServerExceptionNotifier(e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        }
    }

    private void sendCapturedImage(MediaController.PhotoEntry photoEntry) {
        try {
            ImageCopmresserTask imageCopmresserTask = new ImageCopmresserTask();
            imageCopmresserTask.setDelegateCompression(new ImageCopmresserTask.ImageCompression() {
                @Override
                public void onImageCompression(String fullImagePath, String thumbnailImagePath, String caption) {
                    // The compression callback feeds straight into sending, so sendCompressedImage
                    // runs once per compressed image.
                    sendCompressedImage(fullImagePath, thumbnailImagePath, caption);
                }
            });
            // imagePath takes precedence over path. With neither set, no compression runs and
            // nothing is sent.
            if (photoEntry.imagePath != null) {
                // From API 11 the task runs on the thread pool, so compressions run side by side
                // instead of waiting on the serial default executor.
                if (Build.VERSION.SDK_INT >= 11)
                    imageCopmresserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoEntry.imagePath, photoEntry.imageCaption);
                else
                    imageCopmresserTask.execute(photoEntry.imagePath, photoEntry.imageCaption);
            } else if (photoEntry.path != null) {
                if (Build.VERSION.SDK_INT >= 11)
                    imageCopmresserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoEntry.path, photoEntry.imageCaption);
                else
                    imageCopmresserTask.execute(photoEntry.path, photoEntry.imageCaption);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }




    private void sendCompressedImage(String fullImagePath, String thumbnailImagePath, String caption) {
        try {
            // Without a thumbnail nothing is sent. Both paths must also be non-empty.
            if (thumbnailImagePath == null) {
                return;
            }
            if (!TextUtils.isEmpty(fullImagePath) && !TextUtils.isEmpty(thumbnailImagePath)) {
                CMMessage cmMessage = new CMMessage(to, messageType);
                cmMessage.setMediaLocalURL(fullImagePath);
                cmMessage.setMessageStatus("0");
                cmMessage.setMessageMine(true);
                cmMessage.setMessageFrom(UserConfig.getJid());
                cmMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                cmMessage.setMessageMediaType(CMMessage.MessageType.i);
                cmMessage.setMediaUserName(jid);
                cmMessage.setGroupUserName(UserConfig.getJid());
                cmMessage.setRaster(thumbnailImagePath);
                if (caption != null) {
                    cmMessage.setMediaCapt(caption);
                }
                    cmMessage.setMediaUDStatus(true);
                // For "br_" chats the status reflects whether the connection was authenticated
                // when the message was built. Members get their copies later from
                // sendBroadCastMessage.
                if (jid.startsWith("br_")) {
                    if (ConnectionManager.getInstance().isAuthenticated()) {
                        cmMessage.setMessageStatus("1");
                    } else {
                        cmMessage.setMessageStatus("0");
                    }
                }

                if (caption != null) {
                    cmMessage.setMediaCapt(caption);
                }
                cmMessage.setRaster(thumbnailImagePath);
                cmMessage.setMediaUDStatus(true);
                // A missing full-size file aborts before anything is stored or shown.
                File f = new File(cmMessage.getMediaLocalURL());
                if (!f.exists()) {
                    return;
                }
                // The message is stored with status "0" before the send attempt. If the connection
                // is not authenticated, the inline path only stores it and shows it.
                MessageDatabase.getInstance().addMessages(cmMessage);
                MessageDatabase.getInstance().addMediaMessage(cmMessage);
                cmMessage.setMessageContent(thumbnailImagePath);
                long filesize = f.length();

                // Small images are sent inline as base64, larger ones are uploaded
                if (filesize < 1000) {
                    String raster = null;
                    raster = ImageResizer.convertIntoBase(cmMessage.getMediaLocalURL());
                    if (raster != null) {
                        cmMessage.setRaster(raster);
                        if (ConnectionManager.getInstance().isAuthenticated()) {
                            if(jid.startsWith("br_")){
                                sendBroadCastMessage(cmMessage);
                            }
                            else{
                                // Direct packets carry the sender with the domain appended. The
                                // stored copy keeps the bare jid set earlier.
                                cmMessage.setMessageFrom(UserConfig.getJid() + UserConfig.getDomainName());
                                ConnectionManager.getInstance().sendPacket(cmMessage);
                            }
                        }
                    }
                } else
                    FileUtils.getInstance().uploadFile(cmMessage);
                addNewRow(cmMessage, jid);
                chatActivityEnterView.clearMessageEditText();
                chatListView.setSelectionFromTop(cmMessages.size() - 1, -100000 - chatListView.getPaddingTop());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);

        }
    }

    private void sendBroadCastLocation(String location, String raster) {
        // The fan-out runs on stageQueue, off the UI thread. Each member that passes
        // ownBlockedUsers gets its own group-type message addressed to memberJid plus the domain.
        // An empty or null member list sends nothing.
        Utilities.stageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    LoadGroupMember loadBroadCastMember = RosterController.getInstance().getLoadGroupMember();
                    if (loadBroadCastMember != null && loadBroadCastMember.getMemberItems() != null && !loadBroadCastMember.getMemberItems().isEmpty()) {
                        for (LoadGroupMember.Item item : loadBroadCastMember.getMemberItems()) {
                            if (Utilities.ownBlockedUsers(item.getMemberJid())) {
                                CMMessage cmMessage = new CMMessage(item.getMemberJid() + UserConfig.getDomainName(), CMMessage.Type.g);
                                cmMessage.setMediaUserName(jid);
                                cmMessage.setMessageMediaType(CMMessage.MessageType.lc);
                                cmMessage.setMessageFrom(UserConfig.getJid());
                                cmMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                                cmMessage.setMessageMine(true);
                                cmMessage.setMessageContent(location);
                                cmMessage.setMessageContent(raster);
                                if (ConnectionManager.getInstance().isAuthenticated()) {
                                    ConnectionManager.getInstance().sendPacket(cmMessage);
                                    // Status becomes "1" only after the packet was handed to the
                                    // connection. Otherwise the stored copy keeps its initial
                                    // status.
                                    cmMessage.setMessageStatus("1");
                                }
                                MessageDatabase.getInstance().addMessages(cmMessage);
                                MessageDatabase.getInstance().addMediaMessage(cmMessage);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    private void sendBroadCastContact(String name, String phone) {
        // Runs on stageQueue like the other broadcast senders. Each member gets a separate contact
        // message, stored whether or not it was sent.
        Utilities.stageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    LoadGroupMember loadBroadCastMember = RosterController.getInstance().getLoadGroupMember();
                    if (loadBroadCastMember != null && loadBroadCastMember.getMemberItems() != null && !loadBroadCastMember.getMemberItems().isEmpty()) {
                        for (LoadGroupMember.Item item : loadBroadCastMember.getMemberItems()) {
                            if (Utilities.ownBlockedUsers(item.getMemberJid())) {
                                CMMessage message = new CMMessage(item.getMemberJid() + UserConfig.getDomainName(), CMMessage.Type.g);
                                message.setContactName(name);
                                message.setMessageMine(true);
                                message.setMobileNumbers(phone);
                                message.setMediaLocalURL(phone);
                                message.setMessageStatus("0");
                                message.setMessageContent(name);
                                message.setMessageFrom(UserConfig.getJid());
                                message.setMessageTime(CMTimeStamp.getCurrentTime());
                                message.setMessageMediaType(CMMessage.MessageType.cn);
                                if (ConnectionManager.getInstance().isAuthenticated()) {
                                    ConnectionManager.getInstance().sendPacket(message);
                                    message.setMessageStatus("1");
                                }
                                MessageDatabase.getInstance().addMessages(message);
                                MessageDatabase.getInstance().addMediaMessage(message);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }


    private void sendBroadCastMessage(CMMessage m) {
        // Per-member copies reuse the original's local file, raster and caption. The raster also
        // serves as the content.
        Utilities.stageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    LoadGroupMember loadBroadCastMember = RosterController.getInstance().getLoadGroupMember();
                    if (loadBroadCastMember != null && loadBroadCastMember.getMemberItems() != null && !loadBroadCastMember.getMemberItems().isEmpty()) {
                        for (LoadGroupMember.Item item : loadBroadCastMember.getMemberItems()) {
                            if (Utilities.ownBlockedUsers(item.getMemberJid())) {
                                CMMessage cmMessage = new CMMessage(item.getMemberJid() + UserConfig.getDomainName(), CMMessage.Type.g);
                                cmMessage.setMediaLocalURL(m.getMediaLocalURL());
                                cmMessage.setMessageStatus("0");
                                cmMessage.setMessageMine(true);
                                cmMessage.setMessageFrom(UserConfig.getJid() + UserConfig.getDomainName());
                                cmMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                                cmMessage.setMessageMediaType(CMMessage.MessageType.i);
                                // The media user name is the member's jid, not the broadcast
                                // list's.
                                cmMessage.setMediaUserName(item.getMemberJid());
                                cmMessage.setRaster(m.getRaster());
                                if (m.getMediaCapt() != null) {
                                    cmMessage.setMediaCapt(m.getMediaCapt());
                                }
                                cmMessage.setMessageContent(m.getRaster());
                                if (ConnectionManager.getInstance().isAuthenticated()) {
                                    ConnectionManager.getInstance().sendPacket(cmMessage);
                                }
                                MessageDatabase.getInstance().addMessages(cmMessage);
                                MessageDatabase.getInstance().addMediaMessage(cmMessage);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    public void addNewRow(CMMessage msg, String user) {
        Log.e("addNewRow","addNewRow");
        int size = cmMessages.size();
        try {
            RosterController.getInstance().updateRoster(msg, user);
            RosterController.getInstance().updateRosterActive(msg,user);
            // An empty list has no divider row to check, so the message becomes the first row.
            if (cmMessages.isEmpty()) {
                cmMessages.add(0, msg);
                if(chatAdapter != null) {
                    chatAdapter.notifyDataSetChanged();
                }
            } else {
                // The unread-divider row, if any, sits just before the last unreadMessageCount
                // messages. With size 8 and unreadMessageCount 3 it is at index 8 - 4 = 4. It is
                // removed before the new message is appended. This needs unreadMessageCount below
                // size; otherwise get throws, the outer catch reports it, and msg is not added.
                if (cmMessages.get(size - (unreadMessageCount + 1)).getMediaType() == CMMessage.MessageType.un) {
                    cmMessages.remove(cmMessages.size() - (unreadMessageCount + 1));

                }
                cmMessages.add(msg);
                RosterDetails[] rosterDetails = new RosterDetails[1];
                rosterDetails[0] = new RosterDetails();
                // Read the roster's pending counter before it is cleared below. A null result
                // makes getCount throw into the outer catch, and the list is then not refreshed.
                rosterDetails[0] = ContactDatabase.getInstance().getRosterInfo(user);
                count = rosterDetails[0].getCount();

                    // A read status goes out only when the stored counter is a non-empty value
                    // other than "0". The counter is cleared right after, so the same count is not
                    // reported twice.
                    if(!TextUtils.isEmpty(user) && !TextUtils.isEmpty(count) && !count.equals("0")){
                        if(!Utilities.otheresBlockedUsers(user)){
                            Log.e("addNewRow","addNewRow");
                        }
                        MessageDatabase.getInstance().sendReadStatus(user, count);
                    }


                // The counter is cleared after the read status was sent, so this order must stay.
                ContactDatabase.getInstance().clearRosterMessageCounter(user);
                if(chatAdapter != null) {
                    chatAdapter.notifyDataSetChanged();
                }
            }
            // The list auto-scrolls to the newest row only while cursorPosition is below 10.
            if (cursorPosition<10) {
                // The large negative offset pins the last row's bottom to the list's bottom edge,
                // so the newest message shows fully whatever its height.
                chatListView.setSelectionFromTop(cmMessages.size() - 1, -100000 - chatListView.getPaddingTop());
            }

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }
    private void openVideoEditor(String videoPath) {
        try {
            Bundle args = new Bundle();
            args.putString("videoPath", videoPath);
            VideoEditorActivity fragment = new VideoEditorActivity(args);
            fragment.setDelegate(new VideoEditorActivity.VideoEditorDelegate() {
                @Override
                public void didVideoSelected() {
                }
            });
            // presentFragment returning false means the editor could not take the video, so the
            // user gets a short toast.
            if (!presentFragment(fragment)) {
                Toast.makeText(getParentActivity(), "This video can not be read.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);

        }
    }
    @Override
    public void onBlockedUser(final boolean blocked) {
        Log.e("ChatActivity","onBlockedUser");
        // heBlocked is written and the profile refreshed on the UI thread, since the callback may
        // come from another thread.
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                heBlocked = blocked;
                updateProfile();
            }
        });
    }
    @Override
    public void onLastSeen(final Long timeStamp, String from, String status) {
        try {
            if(!isCooeeUser) {
                // The last-seen text is blanked only when both block checks hold for this jid.
                if(Utilities.otheresBlockedUsers(jid) && Utilities.ownBlockedUsers(jid)) {
                    lastSeenTextView.setText("");
                }
                else {
                    try {
                        // Presence for other jids is ignored. A status of "closed", in any case,
                        // sets isClosed, and anything else clears it.
                        if (from.equals(jid)) {
                            if (status.equalsIgnoreCase("closed")) {
                                isClosed = true;
                            } else {
                                isClosed = false;
                            }
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The label is set on the UI thread, and only for individual
                                    // jids.
                                    if(StringUtils.isindivisualJid(jid))
                                        lastSeenTextView.setText(DateUtil.longDateToString(timeStamp));
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            } else
                lastSeenTextView.setText("Non Cooee User");
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }
    @Override
    public void onMemberAdded(String memberJid) {
        try {
            Log.e("onMemberAdded","onMemberAdded");
            // Only events for the jid of this chat are handled.
            if (jid.equals(memberJid)) {
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {

                        // If the jid is in the stored "left" list, group membership is re-checked.
                        // Otherwise the input bar is shown and the overlay hidden. The block runs
                        // after a 100 ms delay.
                        if (ApplicationLoader.getTinyDB().getListString("left").contains(jid)) {
                            checkValidGroupUser();
                        } else {
                            isValidUser = false;
                            bottomOverlayChat.setVisibility(FrameLayout.GONE);
                            chatActivityEnterView.openKeyboard();
                            chatActivityEnterView.setVisibility(FrameLayout.VISIBLE);
                            chatActivityEnterView.openKeyboard();
                            chatActivityEnterView.onResume();

                        }
                    }
                }, 100L);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

}
