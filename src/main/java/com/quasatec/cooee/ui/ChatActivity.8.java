package com.quasatec.cooee.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.ChatAdapter;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.AvatarEventListener;
import com.quasatec.cooee.Model.EventDispatcher;
import com.quasatec.cooee.Model.LastSeenIQ;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ContactSaveListner;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.CircularImageView;
import com.quasatec.cooee.component.EmojiTextView;
import com.quasatec.cooee.component.LayoutListView;
import com.quasatec.cooee.component.SizeNotifierFrameLayout;
import com.quasatec.cooee.component.TempChatActivityEnterView;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;

/**
 * This is the chat screen fragment. Every PacketsRecieverCenter callback may arrive off the UI
 * thread, so each one posts to AndroidUtilities.runOnUIThread before it touches views or
 * cmMessages.
 */
public class ChatActivity extends BaseFragment implements AvatarEventListener, PacketsRecieverCenter {

    /**
     * This holds the ID of the last message appended by on_didReceivedChatNewMessages. Only the
     * immediately previous ID is remembered, so a repeat is dropped only when it arrives back to
     * back.
     */
    String tempIddd = "2";

    private String jid;
    private String to;
    private CMMessage.Type messageType;

    /**
     * totalMessageCount and currentMessages together decide whether tapping the load-more row
     * fetches another page of 25.
     */
    private int totalMessageCount = 0;
    private int currentMessages = 25;

    private ArrayList<CMMessage> cmMessages = new ArrayList<CMMessage>();

    private int unreadMessageCount = 0;
    private String name;

    Timer timer;

    private FrameLayout bottomMediaBar;

    //Layout
    private LayoutListView chatListView;
    private ChatAdapter chatAdapter;
    private TextView lastSeenTextView;
    private EmojiTextView nameTextView;
    private CircularImageView avatarImageView;

    //Presence
    private LastSeenIQ lastSeenIQ;
    private PhotoViewerActivity.PhotoViewerDelegate delegate;

    private CapturedPhotoViewerActivity.CapturedPhotoViewerDelegate delegateCaptured;
    private TempChatActivityEnterView chatActivityEnterView;
    private ArrayList<CMMessage> tempInfoList = new ArrayList<CMMessage>();
    private HashMap<String, CMMessage> selectedMessagesIds = new HashMap<String, CMMessage>();


    /**
     * This dispatches a click on a chat row by the message's media type. Every exception is
     * printed, passed to ExceptionHandlers and swallowed, so a click never propagates an error.
     */
    private void rowClickEvent(final CMMessage cmMessage, View v) {
        try {
            switch (cmMessage.getMediaType()) {
                case lc:
                    showLocation(cmMessage);
                    break;

                case fl:
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (!TextUtils.isEmpty(cmMessage.getMediaLocalURL())) {
                            File sourceFile = new File(cmMessage.getMediaLocalURL());
                            if (sourceFile.exists()) {
                                String myMime = null;
                                // The extension is the text after the last "." in the whole path.
                                // It is lowercased before the MimeTypeMap lookup, so
                                // "/x/report.PDF" is looked up as "pdf".
                                int mimeIndex = cmMessage.getMediaLocalURL().lastIndexOf(".");
                                final MimeTypeMap myMime2 = MimeTypeMap.getSingleton();
                                if (mimeIndex != -1) {
                                    String ext = cmMessage.getMediaLocalURL().substring(mimeIndex + 1);
                                    String tempType = myMime2.getMimeTypeFromExtension(ext.toLowerCase());
                                    myMime = tempType != null ? tempType : null;
                                    if (myMime != null) {
                                        intent.setDataAndType(Uri.fromFile(sourceFile), myMime);
                                    } else {
                                        intent.setDataAndType(Uri.fromFile(sourceFile), "text/plain");
                                    }
                                } else {
                                    intent.setDataAndType(Uri.fromFile(sourceFile), "text/plain");
                                }

                                // If a real MIME type was found and startActivityForResult throws,
                                // the file is retried once as text/plain. The text/plain-only path
                                // has no retry; a failure there goes to the outer catch.
                                if (myMime != null) {
                                    try {
                                        getParentActivity().startActivityForResult(intent, 500);
                                    } catch (Exception e) {
                                        intent.setDataAndType(Uri.fromFile(sourceFile), "text/plain");
                                        getParentActivity().startActivityForResult(intent, 500);
                                    }
                                } else {
                                    getParentActivity().startActivityForResult(intent, 500);
                                }
                            } else {
                                Toast.makeText(getParentActivity(), "File does not exists", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                    break;

                case v:
                    // The stored row is read from MessageDatabase instead of using the clicked
                    // list item. The video opens only when isMediaUDStatus is true and the local
                    // file exists; otherwise the click does nothing or shows a toast.
                    final CMMessage cmMessagePlayVideo = MessageDatabase.getInstance().getSingleMediaRow(cmMessage.getMessageID());
                    if (cmMessagePlayVideo.isMediaUDStatus()) {
                        try {
                            if (!new File(cmMessagePlayVideo.getMediaLocalURL()).exists()) {
                                Toast.makeText(ApplicationLoader.applicationContext, "File dose not exist", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(cmMessagePlayVideo.getMediaLocalURL())));
                            intent.setDataAndType(Uri.fromFile(new File(cmMessagePlayVideo.getMediaLocalURL())), "video/*");
                            v.getContext().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);

                        }
                    }
                    break;
                case i:
                    // The image screen opens only when the path is non-null, the file exists and
                    // isMediaUDStatus is true. It receives jid under "jid" and the local path
                    // under "current".
                    final CMMessage cmMessageChatImageActivity = MessageDatabase.getInstance().getSingleMediaRow(cmMessage.getMessageID());
                    if (cmMessageChatImageActivity.getMediaLocalURL() != null) {
                        try {
                            File fileLocal = new File(cmMessageChatImageActivity.getMediaLocalURL());
                            if (fileLocal.exists()) {
                                if (cmMessageChatImageActivity.isMediaUDStatus()) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("jid", jid);
                                    bundle.putString("current", cmMessageChatImageActivity.getMediaLocalURL());
                                    presentFragment(new ChatImageActivity(bundle));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    }
                    break;

                case cn:
                    new ContactSaveListner(getParentActivity(), cmMessage).showContactDialog();
                    break;

                case lm: {
                    // currentMessages grows by 25 before the comparison. With totalMessageCount 60
                    // and 25 shown: 50 rows are read, addPosition is 50 % 25 + 1 = 1, the
                    // load-more row goes back in at index 0, and the selection lands on 26.
                    currentMessages = currentMessages + 25;
                    if (totalMessageCount >= currentMessages) {
                        ArrayList<CMMessage> tempList = MessageDatabase.getInstance().readAllMessages(jid, currentMessages, 1, unreadMessageCount);
                        cmMessages.clear();
                        int addPosition = (tempList.size() % 25) + 1;
                        cmMessages.addAll(tempList);
                        CMMessage cmMessageNew = new CMMessage();
                        cmMessageNew.setMessageMediaType(CMMessage.MessageType.lm);
                        // The load-more row must be inserted after addAll so that it sits at index
                        // 0, above the oldest message.
                        cmMessages.add(0, cmMessageNew);
                        chatAdapter.notifyDataSetChanged();
                        chatListView.setSelection(addPosition + 25);
                        System.gc();

                    } else {
                        // This is the last page, so the load-more row is not added again and
                        // disappears. With 60 total and currentMessages 75: up to 75 rows are
                        // read, addPosition is 60 % 25 = 10, and the selection lands on 9. When
                        // the total is a multiple of 25, this passes -1.
                        ArrayList<CMMessage> tempList = MessageDatabase.getInstance().readAllMessages(jid, currentMessages, 1, unreadMessageCount);
                        cmMessages.clear();
                        int addPosition = totalMessageCount % 25;
                        cmMessages.addAll(tempList);
                        chatAdapter.notifyDataSetChanged();
                        chatListView.setSelection(addPosition - 1);
                    }
                }
                break;

                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Each selected entry is forwarded through MessageDatabase. The result is stored as a message
     * and, unless its type is t, also as a media row under jid before it is appended to the list.
     * A null result is skipped. The caller's list is always cleared in finally, even on failure.
     */
    private void sendForwardMessages(ArrayList<String> selectedDialogs) {
        if (selectedDialogs == null) {
            if (selectedDialogs != null) {
                selectedDialogs.clear();
            }
            return;
        }
        try {
            if (!selectedDialogs.isEmpty()) {
                for (String selectedDialog : selectedDialogs) {
                    final CMMessage newMsgInfo = MessageDatabase.getInstance().sendForwardMessage(selectedDialog, to, messageType);
                    if (newMsgInfo != null) {
                        MessageDatabase.getInstance().addMessages(newMsgInfo);
                        if (newMsgInfo.getMediaType() != CMMessage.MessageType.t) {
                            newMsgInfo.setMediaUserName(jid);

                            // For the lc type, the location replaces the message content before
                            // the media row is written.
                            if (newMsgInfo.getMediaType() == CMMessage.MessageType.lc) {
                                newMsgInfo.setMessageContent(newMsgInfo.getLocation());
                            }

                            MessageDatabase.getInstance().addMediaMessage(newMsgInfo);
                        }
                        addNewRow(newMsgInfo, jid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (selectedDialogs != null) {
                selectedDialogs.clear();
            }
        }
    }

    private void showLocation(CMMessage params) {
        try {
            if (params.getMessageContent() == null) {
                return;
            }
            Double longitude;
            Double latitude;
            int charCount = 0;
            int index = 0;

            // This counts the "|" separators in the content. The location is read as "lat|lng" or
            // as "lat|lng|rest".
            while (index != -1) {
                index = params.getMessageContent().indexOf("|", index);

                if (index != -1) {
                    charCount += 1;
                    index += 1;

                }
            }
            // With no "|" at all, indexOf returns -1 and substring(0, -1) throws. The outer catch
            // reports this and no map opens.
            if (charCount == 1) {
                latitude = Double.parseDouble(params.getMessageContent().substring(0,
                        params.getMessageContent().indexOf("|")));
                longitude = Double.parseDouble(params.getMessageContent().substring(
                        params.getMessageContent().indexOf("|") + 1, params.getMessageContent().length()));

            } else {
                String location = params.getMessageContent().substring(
                        params.getMessageContent().indexOf("|") + 1, params.getMessageContent().length());
                latitude = Double.parseDouble(params.getMessageContent().substring(0,
                        params.getMessageContent().indexOf("|")));
                longitude = Double.parseDouble(location.substring(0,
                        location.indexOf("|")));

            }

            Uri uri = Uri.parse("google.navigation:q=" + latitude + "," + longitude + "");
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // The intent is pinned to the Google Maps package. If no activity handles it,
            // startActivity throws and the catch reports it.
            i.setPackage("com.google.android.apps.maps");
            getParentActivity().startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * This returns false when the back press was consumed and true when the fragment may close.
     * Action mode is checked first, then the emoji popup, then the media bar, and only the first
     * open one is closed. An exception also yields true.
     */
    @Override
    public boolean onBackPressed() {
        try {
            Log.e("ChatonBackPressed", "onBackPressed");
            if (actionBar.isActionModeShowed()) {
                selectedMessagesIds.clear();
                tempInfoList.clear();
                actionBar.hideActionMode();
                updateVisibleRow();
                return false;
            } else if (chatActivityEnterView.isPopupShowing()) {
                chatActivityEnterView.hidePopup(true);
                return false;
            } else if (bottomMediaBar != null && bottomMediaBar.getVisibility() == View.VISIBLE) {
                bottomMediaBar.setVisibility(View.GONE);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return true;
    }

    /**
     * Removing the EventDispatcher listener stops new callbacks to this screen. Runnables already
     * posted to the UI thread can still run after this point.
     */
    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        try {
            EventDispatcher.removeListeners(this);
            if (timer != null) {
                timer.cancel();
            }
            AndroidUtilities.removeAdjustResize(getParentActivity(), 1);
            if (chatActivityEnterView != null) {
                chatActivityEnterView.onDestroy();
            }
            if (cmMessages != null) {
                cmMessages.clear();
            }
            AndroidUtilities.cancelRunOnUIThread(typingRunnable);
            AndroidUtilities.runOnUIThread(typingRunnable, 30000L);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * This runs on Utilities.stageQueue, not the UI thread. No last-seen query is sent for a
     * blocked jid. The domain is appended as is when jid lacks it. If the connection is not
     * authenticated, initPushConnection is started instead and no IQ is sent on this call.
     */
    private void getLastSeen() {
        Utilities.stageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (Utilities.otheresBlockedUsers(jid)) {
                    lastSeenTextView.setText("");
                } else {
                    if (jid.contains(UserConfig.getDomainName())) {
                        lastSeenIQ = LastSeenIQ.getInstance(jid);
                    } else {
                        String temp = jid + UserConfig.getDomainName();
                        lastSeenIQ = LastSeenIQ.getInstance(temp);
                    }
                    if (ConnectionManager.getInstance().isAuthenticated()) {
                        ConnectionManager.getInstance().sendPacket(lastSeenIQ);
                    } else {
                        ConnectionManager.getInstance().initPushConnection();
                    }
                }
            }
        });
    }

    public void setDelegate(PhotoViewerActivity.PhotoViewerDelegate delegate) {
        this.delegate = delegate;
    }

    public void setDelegate(CapturedPhotoViewerActivity.CapturedPhotoViewerDelegate delegate) {
        this.delegateCaptured = delegate;
    }

    @Override
    public void on_didReceivedChatNewMessages(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("on_didReceivedChatNewMessages", "on_didReceivedChatNewMessages");
                    // set the unread value to zero in database since the chat is open
                    ContactDatabase.getInstance().clearRosterMessageCounter(jid);

                    // The unread counter is cleared before args[0] is checked. It is therefore
                    // reset for this chat on every new-message event, including messages from
                    // other senders.
                    final CMMessage cmmessage = (CMMessage) args[0];
                    if (jid.equals(cmmessage.getMessageFrom())) {
                        if (!tempIddd.equals(cmmessage.getMessageID())) {
                            addNewRow(cmmessage, jid);
                            tempIddd = cmmessage.getMessageID();
                        }
                    }
                    // These type checks run for every incoming message, not only for messages
                    // whose sender equals jid.
                    if (cmmessage.getMediaType() == CMMessage.MessageType.gn) {
                        if (cmmessage.getMessageContent() != null) {
                            if (nameTextView != null) {
                                nameTextView.setText(cmmessage.getMessageContent());
                            }
                        }
                    } else if (cmmessage.getMediaType() == CMMessage.MessageType.gv) {
                        if (avatarImageView != null) {
                            ImageLoader.getInstance().loadImage(jid, R.drawable.avatar, 1, avatarImageView);
                        }
                    } else if (cmmessage.getMediaType() == CMMessage.MessageType.md) {
                        checkValidGroupUser();
                    } else if (cmmessage.getMediaType() == CMMessage.MessageType.ma) {
                        checkValidGroupUser();
                        // This replaces both the list and the adapter, because the old adapter
                        // still holds the previous list object. addLoadMoreRow runs after the swap
                        // so that it works on the new list.
                        cmMessages = MessageDatabase.getInstance().readAllMessages(jid, currentMessages, 1, 0);
                        chatListView.setAdapter(chatAdapter = new ChatAdapter(getParentActivity(), cmMessages));
                        chatAdapter.notifyDataSetChanged();
                        addLoadMoreRow();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void on_typing(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args[0].toString().equals(jid)) {
                        updateTitle();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void on_typingClose(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args[0].toString().equals(jid)) {
                        updateTitle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_didLoadGroupName(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The local jid shadows the field, so the comparison uses
                    // ChatActivity.this.jid. name is updated only when nameTextView exists.
                    String jid = args[0].toString();
                    String value = args[1].toString();
                    if (jid.equals(ChatActivity.this.jid)) {
                        if (nameTextView != null) {
                            name = value;
                            nameTextView.setText(value);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_closeChats(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args != null && args.length > 0) {
                        // args[0] must be an Integer. Only the value 1 closes this screen, and any
                        // other value is ignored.
                        int flag = (Integer) args[0];
                        if (flag == 1) {
                            removeSelfFromStack();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_messageState(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // args is [jid, messageId]. The list entry is refreshed before its state is
                    // set to 0, and the adapter is notified last.
                    String jid = args[0].toString();
                    String messageID = args[1].toString();
                    updateMessageList(jid, messageID);
                    updateMessageState(jid, messageID, 0);
                    chatAdapter.notifyDataSetChanged();
                    Log.e("messageState2", "messageState2 " + jid + "messageState2" + messageID);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_chatDidCreated(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This rebuilds the list and adapter from the database, adds the load-more row
                    // and then scrolls to the last row.
                    cmMessages = MessageDatabase.getInstance().readAllMessages(jid, currentMessages, 1, 0);
                    chatListView.setAdapter(chatAdapter = new ChatAdapter(getParentActivity(), cmMessages));
                    addLoadMoreRow();
                    if (cmMessages.size() > 0) {
                        chatListView.setSelection(cmMessages.size() - 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });

    }

    @Override
    public void on_chatBackgroundChanged(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((SizeNotifierFrameLayout) fragmentView).setBackgroundImage(ApplicationLoader.getCachedWallpaper());
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_fileDidLoaded(final Object... args) {
        Log.e("on_fileDidLoaded", "on_fileDidLoaded");
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This mirrors on_messageState but sets the state to -1.
                    String userJid = args[0].toString();
                    String messageId = args[1].toString();
                    updateMessageList(userJid, messageId);
                    updateMessageState(userJid, messageId, -1);
                    chatAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_didReceiveNewPresence(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String userId = args[0].toString();
                    if (userId.equals(jid)) {
                        updateTitle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_didAvatarLoaded(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (((String) args[0]).equals(jid)) {
                        updateTitle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_fileDidFailUpload(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String jid = args[0].toString();
                    String messageId = args[1].toString();
                    updateMessageState(jid, messageId, -1);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_fileUploadProgressChanged(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String jid = args[0].toString();
                    String messageId = args[1].toString();
                    updateMessageState(jid, messageId, -1);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

}
