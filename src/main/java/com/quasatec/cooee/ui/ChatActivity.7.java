package com.quasatec.cooee.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.ChatAdapter;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Cells.ChatAudioCell;
import com.quasatec.cooee.Cells.ChatDocumentCell;
import com.quasatec.cooee.Cells.ChatLocationCell;
import com.quasatec.cooee.Cells.ChatMediaCell;
import com.quasatec.cooee.Cells.ChatTextCell;
import com.quasatec.cooee.Cells.ContactCell;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.AvatarEventListener;
import com.quasatec.cooee.Model.RosterNotificationDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.LayoutListView;
import com.quasatec.cooee.component.TempChatActivityEnterView;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.util.StringUtils;

public class ChatActivity extends BaseFragment implements AvatarEventListener, PacketsRecieverCenter {
    AlertDialog.Builder builder = null;
    private ChatAdapter chatAdapter;
    private LayoutListView chatListView;
    private ArrayList<CMMessage> cmMessages = new ArrayList<>();
    private String jid;
    private TextView muteItemTextView;
    private int pos;
    private ArrayList<CMMessage> tempInfoList = new ArrayList<>();
    private TempChatActivityEnterView chatActivityEnterView;

    /**
     * This shows a send-route popup anchored on the send button. It does nothing for a null
     * message or when the send button is absent. The limits argument is the remaining credit count
     * and is only consulted by the third option.
     */
    private void offlineDialog(final CMMessage cmMessage, final int limits) {
        if (cmMessage == null) {
            return;
        }
        try {
            if (this.chatActivityEnterView.sendButton != null) {
                final PopupMenu menu = new PopupMenu(getParentActivity(), this.chatActivityEnterView.sendButton);
                menu.getMenuInflater().inflate(R.menu.chat_popup, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String charSequence;
                        char c;
                        charSequence = item.getTitle().toString();
                        // The title is matched by hash first and then confirmed with equals,
                        // because different strings can share a hash. Any unmatched title leaves c
                        // at 65535, which no case below handles, so the click is consumed and
                        // nothing happens.
                        switch (charSequence.hashCode()) {
                            case 82233:
                                if (charSequence.equals("SMS")) {
                                    c = 1;
                                    break;
                                }
                                c = 65535;
                                break;
                            case 635054945:
                                if (charSequence.equals("Internet")) {
                                    c = 0;
                                    break;
                                }
                                c = 65535;
                                break;
                            case -910325238:
                                if (charSequence.equals("Cooee Message")) {
                                    c = 2;
                                    break;
                                }
                                c = 65535;
                                break;
                            default:
                                c = 65535;
                                break;
                        }
                        switch (c) {
                            // The row is saved with status "0" whether or not a connection exists.
                            // It is only sent when connected, so it otherwise stays stored with
                            // that status.
                            case 0:
                                cmMessage.setMessageMine(true);
                                cmMessage.setMessageStatus("0");
                                cmMessage.setMessageMediaType(CMMessage.MessageType.t);
                                cmMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                                // Adding the row is posted to the UI thread, so it may run after
                                // the database insert below.
                                AndroidUtilities.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChatActivity.this.addNewRow(cmMessage, ChatActivity.this.jid);
                                    }
                                });
                                MessageDatabase.getInstance().addMessages(cmMessage);
                                if (ConnectionManager.getInstance().isConnected()) {
                                    ConnectionManager.getInstance().sendPacket(cmMessage);
                                }
                                ChatActivity.this.chatActivityEnterView.checkSendButton(true, true);
                                ChatActivity.this.chatActivityEnterView.clearMessageEditText();
                                break;
                            // This branch hands the packet to the server only when authenticated,
                            // then sends the text as SMS to the jid. The row is stored with status
                            // "5", which differs from the "0" used by the other branches.
                            case 1:
                                if (ConnectionManager.getInstance().isAuthenticated()) {
                                    ConnectionManager.getInstance().sendPacket(cmMessage);
                                }
                                cmMessage.setMessageMine(true);
                                cmMessage.setMessageStatus("5");
                                cmMessage.setMessageMediaType(CMMessage.MessageType.t);
                                cmMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                                AndroidUtilities.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChatActivity.this.addNewRow(cmMessage, ChatActivity.this.jid);
                                    }
                                });
                                MessageDatabase.getInstance().addMessages(cmMessage);
                                Utilities.sendSMSMessage(ChatActivity.this.jid, cmMessage.getMessageContent());
                                ChatActivity.this.chatActivityEnterView.checkSendButton(true, true);
                                ChatActivity.this.chatActivityEnterView.clearMessageEditText();
                                break;
                            // In this branch the row is shown and saved before credits are
                            // checked, so a message is stored locally even when no credit is left
                            // to send it.
                            case 2:
                                cmMessage.setMessageMine(true);
                                cmMessage.setMessageStatus("0");
                                cmMessage.setMessageMediaType(CMMessage.MessageType.st);
                                cmMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                                AndroidUtilities.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChatActivity.this.addNewRow(cmMessage, ChatActivity.this.jid);
                                    }
                                });
                                MessageDatabase.getInstance().addMessages(cmMessage);
                                if (limits <= 0) {
                                    Toast.makeText(ChatActivity.this.getParentActivity(), "Credit messages not available", 0).show();
                                    ChatActivity.this.chatActivityEnterView.checkSendButton(true, true);
                                    ChatActivity.this.chatActivityEnterView.clearMessageEditText();
                                } else if (limits > 0 && ConnectionManager.getInstance().isConnected()) {
                                    // This sends a separate packet built from the fields "to" and
                                    // "messageType". It reuses the original message ID and
                                    // content, so status updates keyed by that ID still match the
                                    // stored row.
                                    CMMessage cMMessage = new CMMessage(ChatActivity.this.to, ChatActivity.this.messageType);
                                    cMMessage.setMessageFrom(UserConfig.getJid());
                                    cMMessage.setMessageID(cmMessage.getMessageID());
                                    cMMessage.setMessageMediaType(CMMessage.MessageType.st);
                                    cMMessage.setMessageContent(cmMessage.getMessageContent());
                                    ConnectionManager.getInstance().sendPacket(cMMessage);
                                    // The stored credit count becomes limits - 1. For example,
                                    // limits 3 is stored as 2. The value is based on the limits
                                    // captured when the dialog opened, not re-read from
                                    // preferences, so two sends from the same popup both write the
                                    // same count.
                                    SharedPreferences.Editor edit = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", 0).edit();
                                    edit.putInt("PayPalCredits", limits - 1);
                                    edit.commit();
                                    ChatActivity.this.chatActivityEnterView.checkSendButton(true, true);
                                    ChatActivity.this.chatActivityEnterView.clearMessageEditText();
                                } else {
                                    return true;
                                }
                                break;
                        }
                        return true;
                    }
                });
                // Reflection reaches PopupMenu's internal "mPopup" helper to turn on icon display.
                // Any failure is ignored and the menu still shows without icons.
                try {
                    // Force the popup to show item icons via the hidden helper.
                    Field declaredField = PopupMenu.class.getDeclaredField("mPopup");
                    declaredField.setAccessible(true);
                    Object obj = declaredField.get(menu);
                    Class[] clsArr = {Boolean.TYPE};
                    obj.getClass().getDeclaredMethod("setForceShowIcon", clsArr).invoke(obj, true);
                } catch (Exception unused) {
                }
                menu.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    private String to;

    private TextView bottomOverlayChatText;

    private boolean isValidUser = false;
    private FrameLayout bottomOverlayChat;
    private HashMap<String, CMMessage> selectedMessagesIds = new HashMap<>();
    private HashMap<String, CMMessage> selectedMessagesCanCopyIds = new HashMap<>();

    private CMMessage.Type messageType;

    /**
     * This replaces the content of the first adapter row whose ID matches, case-insensitively, and
     * stops there. It does nothing if no row matches.
     */
    private void updateMessageAfterTranslation(CMMessage message) {
        try {
            if (this.chatListView == null) {
                return;
            }
            int iChildCount = this.chatAdapter.getCount();
            for (int i = 0; i < iChildCount; i++) {
                CMMessage cMMessage = (CMMessage) this.chatAdapter.getItem(i);

                if (cMMessage.getMessageID().equalsIgnoreCase(message.getMessageID())) {
                    cMMessage.setMessageContent(message.getMessageContent());
                    this.chatAdapter.updateListview(cMMessage, i);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * This finds the row whose ID matches str, case-insensitively, and sets its status. Only the
     * first match is updated.
     */
    private void updateMessageList(String str, String str2) {
        try {
            int count = this.chatListView.getCount();
            for (int i = 0; i < count; i++) {
                CMMessage cMMessage = (CMMessage) this.chatAdapter.getItem(i);
                // Rows in a jid starting with "br_" are always set to status "1" here, whatever
                // str2 holds.
                if (this.jid.startsWith("br_")) {
                    if (cMMessage.getMessageID().equalsIgnoreCase(str)) {
                        cMMessage.setMessageStatus("1");
                        cMMessage.getMediaType().equals(CMMessage.MessageType.i);
                        this.chatAdapter.updateListview(cMMessage, i);
                        this.chatAdapter.notifyDataSetChanged();
                        return;
                    }
                } else if (!StringUtils.isindivisualJid(this.jid)) {
                    if (cMMessage.getMessageID().equalsIgnoreCase(str)) {
                        cMMessage.setMessageStatus(str2);
                        this.chatAdapter.updateListview(cMMessage, i);
                        this.chatAdapter.notifyDataSetChanged();
                        return;
                    }
                } else if (cMMessage.getMessageID().equalsIgnoreCase(str)) {
                    // Image and video rows re-read their upload/download flag and local path from
                    // the database before the status changes, so the redrawn cell points at the
                    // stored file. A missing database row throws and falls into the catch below.
                    if (cMMessage.getMediaType().equals(CMMessage.MessageType.i) || cMMessage.getMediaType().equals(CMMessage.MessageType.v)) {
                        CMMessage singleMediaRow = MessageDatabase.getInstance().getSingleMediaRow(cMMessage.getMessageID());
                        cMMessage.setMediaUDStatus(singleMediaRow.isMediaUDStatus());
                        cMMessage.setMediaLocalURL(singleMediaRow.getMediaLocalURL());
                    }
                    cMMessage.setMessageStatus(str2);
                    this.chatAdapter.updateListview(cMMessage, i);
                    this.chatAdapter.notifyDataSetChanged();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * This walks only the currently attached child views, so rows that are scrolled off screen are
     * not touched until they are rebound. With i == 0 the call is a status/date update; any other
     * i is a transfer-progress update.
     */
    private void updateMessageState(String str, String str2, int i) {
        try {
            if (this.chatListView == null) {
                return;
            }
            int childCount = this.chatListView.getChildCount();
            for (int i2 = 0; i2 < childCount; i2++) {
                View childAt = this.chatListView.getChildAt(i2);
                if (i == 0) {
                    if (childAt instanceof ChatTextCell) {
                        ((ChatTextCell) childAt).updateMessageState(str, str2);
                    } else if (childAt instanceof ChatMediaCell) {
                        ((ChatMediaCell) childAt).updateMessageState(str, str2);
                    } else if (childAt instanceof ChatAudioCell) {
                        ((ChatAudioCell) childAt).setChatDate(str, str2);
                    } else if (childAt instanceof ChatLocationCell) {
                        ((ChatLocationCell) childAt).setChatDate(str, str2);
                    } else if (childAt instanceof ContactCell) {
                        ((ContactCell) childAt).updateMessageState(str, str2);
                    } else if (childAt instanceof ChatDocumentCell) {
                        ((ChatDocumentCell) childAt).setChatDate(str, str2);
                    }
                } else if (childAt instanceof ChatMediaCell) {
                    ChatMediaCell chatMediaCell = (ChatMediaCell) childAt;
                    // A str2 of "c" marks the transfer as complete. The message is flagged done,
                    // and if it has no local path yet, the path is taken from the database before
                    // the image is loaded.
                    if (str2 != null && str2.equals("c") && chatMediaCell != null) {
                        chatMediaCell.updateFileDownloadProgress(str, str2);
                        if (chatMediaCell.getCmMessage() != null && chatMediaCell.photoImage != null && str != null && str.equals(chatMediaCell.getCmMessage().getMessageID())) {
                            chatMediaCell.getCmMessage().setMediaUDStatus(true);
                            if (chatMediaCell.getCmMessage().getMediaLocalURL() == null) {
                                CMMessage singleMediaRow = MessageDatabase.getInstance().getSingleMediaRow(str);
                                if (singleMediaRow != null && singleMediaRow.getMediaLocalURL() != null) {
                                    chatMediaCell.getCmMessage().setMediaLocalURL(singleMediaRow.getMediaLocalURL());
                                    if (chatMediaCell.getCmMessage().getMediaType() == CMMessage.MessageType.i) {
                                        File file = new File(singleMediaRow.getMediaLocalURL());
                                        if (file.exists()) {
                                            ImageLoader.getInstance().loadImage(singleMediaRow.getMediaLocalURL(), R.drawable.empty_photo, 3, chatMediaCell.photoImage);
                                        }
                                    }
                                }
                            } else if (chatMediaCell.getCmMessage().getMediaType() == CMMessage.MessageType.i) {
                                File file2 = new File(chatMediaCell.getCmMessage().getMediaLocalURL());
                                if (file2.exists()) {
                                    ImageLoader.getInstance().loadImage(chatMediaCell.getCmMessage().getMediaLocalURL(), R.drawable.empty_photo, 3, chatMediaCell.photoImage);
                                }
                            }
                        }
                    }
                    // The sender may be a full address. Only the name part before "@" is compared
                    // with the user's jid, which decides whether this is upload or download
                    // progress.
                    String jid = chatMediaCell.getCmMessage().getMessageFrom();
                    if (jid.contains("@")) {
                        jid = StringUtils.parseName(chatMediaCell.getCmMessage().getMessageFrom());
                    }
                    if (UserConfig.getJid().equals(jid)) {
                        if (str2 == null && TextUtils.isEmpty(str2)) {
                            return;
                        }
                        chatMediaCell.updateFileUploadProgress(str, str2);
                    } else {
                        if (str2 == null && TextUtils.isEmpty(str2)) {
                            return;
                        }
                        // For incoming media the adapter is refreshed before the cell's progress
                        // is set.
                        this.chatAdapter.notifyDataSetChanged();
                        chatMediaCell.updateFileDownloadProgress(str, str2);
                    }
                } else if (childAt instanceof ChatAudioCell) {
                    ChatAudioCell chatAudioCell = (ChatAudioCell) childAt;
                    if (str2 != null && str2.equals("c") && str != null && chatAudioCell != null && chatAudioCell.getCmMessage() != null && chatAudioCell.getCmMessage().getMessageID().equals(str)) {
                        chatAudioCell.getCmMessage().setMediaUDStatus(true);
                        chatAudioCell.setAudioMessage(chatAudioCell.getCmMessage());
                    }
                    // Unlike the media branch, the sender is compared as-is, without stripping any
                    // "@" part.
                    if (chatAudioCell.getCmMessage().getMessageFrom().equals(UserConfig.getJid())) {
                        if (str2 == null && TextUtils.isEmpty(str2)) {
                            return;
                        }
                        chatAudioCell.updateFileUploadProgress(str, str2);
                    } else if (!TextUtils.isEmpty(str2)) {
                        chatAudioCell.updateFileDownloadProgress(str, str2);
                    }
                } else if (childAt instanceof ChatDocumentCell) {
                    ChatDocumentCell chatDocumentCell = (ChatDocumentCell) childAt;
                    if (str2 != null && str2.equals("c") && str != null && chatDocumentCell != null && chatDocumentCell.getCmMessage() != null && chatDocumentCell.getCmMessage().getMessageID().equals(str)) {
                        chatDocumentCell.getCmMessage().setMediaUDStatus(true);
                        chatDocumentCell.setDocInfo(chatDocumentCell.getCmMessage());
                    }
                    if (chatDocumentCell.getCmMessage().getMessageFrom().equals(UserConfig.getJid())) {
                        if (str2 == null && TextUtils.isEmpty(str2)) {
                            return;
                        }
                        chatDocumentCell.updateFileUploadProgress(str, str2);
                    } else if (!TextUtils.isEmpty(str2)) {
                        chatDocumentCell.updateFileDownloadProgress(str, str2);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    private void changeNotificationSetting() {
        try {
            String[] strArr = {"8 hours", "1 week", "3 weeks", "until I turn it off"};
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setTitle("Mute duration");
            // Item 1 is shown pre-checked, but pos only changes when the user taps an item.
            // Pressing OK without tapping uses whatever pos already holds.
            builder.setSingleChoiceItems(strArr, 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ChatActivity.this.pos = i;
                }
            });
            View viewInflate = getParentActivity().getLayoutInflater().inflate(R.layout.dailog_fragment, null);
            final CheckBox checkBox = (CheckBox) viewInflate.findViewById(R.id.notification_check);
            checkBox.setChecked(true);
            builder.setView(viewInflate);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                Long time;

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        int i2 = ChatActivity.this.pos;
                        // If pos is outside 0..3, time stays null and is saved as such.
                        if (i2 != 0) {
                            if (i2 != 1) {
                                if (i2 != 2) {
                                    if (i2 == 3) {
                                        this.time = CMTimeStamp.getUTCurrentTime(0L);
                                    }
                                } else {
                                    this.time = CMTimeStamp.getUTCurrentTime(1814400000L);
                                }
                            } else {
                                this.time = CMTimeStamp.getUTCurrentTime(604800000L);
                            }
                        } else {
                            this.time = CMTimeStamp.getUTCurrentTime(28800000L);
                        }
                        if (ChatActivity.this.jid == null) {
                            return;
                        }
                        // A checked box is stored as "1" and an unchecked one as "0".
                        String str = checkBox.isChecked() ? "1" : "0";
                        if (ChatActivity.this.muteItemTextView != null) {
                            ChatActivity.this.muteItemTextView.setText("Cancel mute");
                        }
                        RosterNotificationDetails rosterNotificationDetails = new RosterNotificationDetails();
                        rosterNotificationDetails.setJid(ChatActivity.this.jid);
                        rosterNotificationDetails.setShowNotification(str);
                        rosterNotificationDetails.setMuteTime(this.time);
                        ContactDatabase.getInstance().changeNotificationMute(rosterNotificationDetails);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            showAlertDialog(builder);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    private void deleteSelectedRows() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setTitle("Cooee");
            builder.setMessage("Delete " + this.selectedMessagesIds.size() + " messages?");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Entries are removed through the iterator while looping, so the selection map
                    // is empty afterwards even if an exception stops the loop part-way. The
                    // clear() calls below cover that case.
                    Iterator it = ChatActivity.this.selectedMessagesIds.entrySet().iterator();
                    try {
                        while (it.hasNext()) {
                            CMMessage cMMessage = (CMMessage) ((Map.Entry) it.next()).getValue();
                            if (cMMessage != null) {
                                // Non-text messages go through the media delete path; text
                                // messages use the plain delete.
                                if (cMMessage.getMediaType() != CMMessage.MessageType.t) {
                                    MessageDatabase.getInstance().deleteImageFromMessageDB(cMMessage.getMessageID());
                                } else {
                                    MessageDatabase.getInstance().deleteParticularMessage(cMMessage.getMessageID());
                                }
                                ChatActivity.this.cmMessages.remove(cMMessage);
                            }
                            it.remove();
                            ChatActivity.this.chatAdapter.notifyDataSetChanged();
                            // After each removal the roster preview is refreshed from the last
                            // remaining message. If that message is a date row, the one before it
                            // is used instead.
                            int size = ChatActivity.this.cmMessages.size();
                            if (size > 1) {
                                if (((CMMessage) ChatActivity.this.cmMessages.get(size - 1)).getMediaType() == CMMessage.MessageType.date) {
                                    if (size >= 2) {
                                        RosterController.getInstance().updateRoster((CMMessage) ChatActivity.this.cmMessages.get(size - 2), ChatActivity.this.jid);
                                    } else {
                                        cMMessage.setMessageContent("");
                                        cMMessage.setMessageTime(0L);
                                        RosterController.getInstance().updateRoster(cMMessage, ChatActivity.this.jid);
                                    }
                                } else {
                                    RosterController.getInstance().updateRoster((CMMessage) ChatActivity.this.cmMessages.get(size - 1), ChatActivity.this.jid);
                                }
                            } else {
                                // With one or no messages left, the deleted message is reused as a
                                // blank preview: empty content and time 0.
                                cMMessage.setMessageContent("");
                                cMMessage.setMessageTime(0L);
                                RosterController.getInstance().updateRoster(cMMessage, ChatActivity.this.jid);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                    // Selection state and the action mode are reset whether or not the deletes
                    // succeeded.
                    ChatActivity.this.selectedMessagesIds.clear();
                    ChatActivity.this.selectedMessagesCanCopyIds.clear();
                    ChatActivity.this.tempInfoList.clear();
                    ChatActivity.this.updateVisibleRow();
                    ChatActivity.this.actionBar.hideActionMode();
                }
            });
            builder.setNegativeButton("Cancel", null);
            showAlertDialog(builder);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * A jid that is not in the "left" list gets the input bar (VISIBLE, 0) and the overlay hidden
     * (GONE, 8). Otherwise the last message picks the overlay text. With no messages, nothing
     * changes.
     */
    private void checkValidGroupUser() {
        try {
            if (!ApplicationLoader.getTinyDB().getListString("left").contains(this.jid)) {
                this.bottomOverlayChat.setVisibility(8);
                this.chatActivityEnterView.openKeyboard();
                this.chatActivityEnterView.setVisibility(0);
            } else if (this.cmMessages != null && !this.cmMessages.isEmpty()) {
                CMMessage cMMessage = this.cmMessages.get(this.cmMessages.size() - 1);
                // An "ml" message sent by this user means the user left. An "md" message whose
                // content is this user's jid means the user was removed. Any other last message
                // shows the removed text.
                if (cMMessage.getMediaType() == CMMessage.MessageType.ml && UserConfig.getJid().equals(cMMessage.getMessageFrom())) {
                    if (this.bottomOverlayChat != null) {
                        this.bottomOverlayChat.setVisibility(0);
                        this.isValidUser = true;
                        this.bottomOverlayChatText.setText("You left this group.");
                    }
                } else if (cMMessage.getMediaType() == CMMessage.MessageType.md && UserConfig.getJid().equals(cMMessage.getMessageContent())) {
                    if (this.bottomOverlayChat != null) {
                        this.bottomOverlayChat.setVisibility(0);
                        this.isValidUser = true;
                        this.bottomOverlayChatText.setText("You were removed from this group.");
                    }
                } else {
                    // Unlike the branches above, this one does not check bottomOverlayChat for
                    // null. A null overlay throws and is caught below.
                    this.bottomOverlayChat.setVisibility(0);
                    this.isValidUser = true;
                    this.bottomOverlayChatText.setText("You were removed from this group.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }
}
