package com.quasatec.cooee.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.ChatAdapter;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.AvatarEventListener;
import com.quasatec.cooee.Model.EventDispatcher;
import com.quasatec.cooee.Model.LastSeenIQ;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.Model.RosterNotificationDetails;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MediaController;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.CircularImageView;
import com.quasatec.cooee.component.EmojiTextView;
import com.quasatec.cooee.component.LayoutListView;
import com.quasatec.cooee.component.NumberTextView;
import com.quasatec.cooee.component.TempChatActivityEnterView;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.UserConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.LoadGroupMember;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatClose;

public class ChatActivity extends BaseFragment implements AvatarEventListener, PacketsRecieverCenter {

    // Periodically refreshes the contact's last-seen status
    class LastSeenTask extends TimerTask {
        /**
         * Runs on the Timer's thread, not the UI thread.
         */
        @Override
        public void run() {
            getLastSeen();
        }
    }

    /**
     * Menu item ids used by the action bar; each must stay unique.
     */
    private static final int back = 4;
    private static final int copy = 1;
    private static final int delete = 3;
    private static final int forward = 2;
    private static final int info = 5;
    private static final int searchDown = 6;
    private static final int searchUp = 7;

    private String jid;
    private String to;
    private String contactJid = "";
    private ArrayList<CMMessage> cmMessages = new ArrayList<>();
    private CMMessage.Type messageType;
    private ArrayList<CMMessage> tempInfoList=new ArrayList<>();
    private HashMap<String, CMMessage> selectedMessagesIds = new HashMap<>();
    private HashMap<String, CMMessage> selectedMessagesCanCopyIds = new HashMap<>();

    private String contactName = "";

    private ArrayList<String> selectedMessagesPacket;
    private LayoutListView chatListView;
    private ChatAdapter chatAdapter;
    private ActionBarMenuItem headerItem;
    private ActionBarMenuItem searchItem;
    private ActionBarMenuItem searchUpItem;
    private ActionBarMenuItem searchDownItem;
    private NumberTextView selectedMessagesCountTextView;
    private ArrayList<View> actionModeViews = new ArrayList<>();
    private MediaController.PhotoEntry photoEntry;

    private boolean paused = true;

    private int listViewCurrentPosition;
    private boolean endReached = false;
    private boolean loading = false;

    private boolean forward_end_reached = true;

    private boolean loadingForward = false;

    /**
     * Unread count as passed in the arguments; reset to "0" once read status has been handled.
     */
    private String count = "0";

    /**
     * Starting number of messages for the chat view.
     */
    private int currentMessages = 25;
    private int totalMessageCount = 0;

    private boolean isValidUser = false;
    private boolean isLoadMoreAdded = false;

    private String initialMessageType = "t";
    private boolean isClosed = false;
    private String currentPicturePath;

    String tempIddd = "2";

    Dialog transDialog;
    private boolean iBlocked = false;
    private boolean heBlocked = false;
    private TempChatActivityEnterView chatActivityEnterView;
    private int unreadMessageCount = 0;
    private int cursorPosition = 0;
    private PhotoViewerActivity.PhotoViewerDelegate delegate;
    Boolean isCooeeUser = false;
    AlertDialog.Builder builder = null;
    String isOnOff = "";

    private CapturedPhotoViewerActivity.CapturedPhotoViewerDelegate delegateCaptured;

    private LastSeenIQ lastSeenIQ;
    private long lastTypingTimeSend;
    private RosterNotificationDetails rosterNotificationDetails;

    private MediaController.PhotoEntry capturedPhoto = null;

    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            // The long press is consumed only when it opens the menu; during action mode it
            // returns false so the event is not consumed.
            if (!actionBar.isActionModeShowed()) {
                createMenu(view, false);
                return true;
            }
            return false;
        }
    };
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // In action mode a tap changes the row selection instead of opening the message.
                if (actionBar.isActionModeShowed()) {
                    processRowSelect(view);

                } else {
                    if (cmMessages != null && !cmMessages.isEmpty()){
                        // position indexes cmMessages directly, so adapter rows must stay in the
                        // same order as this list.
                        final CMMessage chatMessage = cmMessages.get(position);
                        if(chatMessage != null){
                            rowClickEvent(chatMessage, view);
                        }

                    }

                }
            } catch (Exception e) {
                // Errors are reported and swallowed so a bad row cannot crash the list.
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        }
    };
    private TextView muteItemTextView;
    private TextView muteItemBlocked;
    private TextView lastSeenTextView;
    private EmojiTextView nameTextView;
    private CircularImageView avatarImageView;
    private String blockjid;
    private int postitionChat;

    private TextView bottomOverlayChatText;
    private FrameLayout avatarContainer;
    private FrameLayout bottomMediaBar;
    private FrameLayout bottomOverlayChat;

    private FrameLayout emptyViewContainer;
    private boolean sendPressed = false;

    private String name;
    private String number;
    private int defaultSizeLineCount1 = 0;

    private int pos;

    private String startVideoEdit = null;
    private String messageInfoPacketId = null;

    private String temp, forwardMessage;

    LastSeenTask myTimerTask;
    Timer timer;

    // Sends a chat-close notification once typing has stopped
    private Runnable typingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Cleared before the send, so it is reset even when the packet is skipped or
                // sending throws.
                lastTypingTimeSend = 0;
                if (!TextUtils.isEmpty(jid)) {
                    // Broadcast chats (jid starting with "br_") never get a chat-close packet.
                    if (jid.startsWith("br_")) {
                        return;
                    }
                    // The packet is dropped, not queued, when the session is not authenticated.
                    if (ConnectionManager.getInstance().isAuthenticated()) {
                        Log.e("chatActivity", "Executing Close");
                        CMMessage closeMessage = new CMMessage(to, messageType);
                        closeMessage.addExtension(new ChatClose());
                        ConnectionManager.getInstance().sendPacket(closeMessage);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        }
    };

    /**
     * Arguments are read in onFragmentCreate, not here.
     */
    public ChatActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        if (arguments != null) {
            try {
                jid = getArguments().getString("jid");
                name = getArguments().getString("name");
                count = getArguments().getString("count");
                forwardMessage = getArguments().getString("forward");
                postitionChat = getArguments().getInt("position");
                isCooeeUser = getArguments().getBoolean("cooeeUser");

                // A non-numeric count throws, and the catch skips all later setup in this block,
                // including the block-list checks.
                if (count != null) {
                    unreadMessageCount = Integer.parseInt(count);
                } else {
                    unreadMessageCount = 0;
                }
                contactName = getArguments().getString("contactName");
                contactJid = getArguments().getString("contactJid");

                /*------------------- BLOCKED CONTACTS -------------------*/

                ArrayList<String> blocked_contacts = new ArrayList<>();
                ArrayList<String> blocked_me_contacts = new ArrayList<>();

                blocked_contacts.addAll(ApplicationLoader.getTinyDB().getListString("myblock"));
                blocked_me_contacts.addAll(ApplicationLoader.getTinyDB().getListString("youblock"));

                // Block lists and roster state are looked up only for individual jids.
                if (StringUtils.isindivisualJid(jid)) {
                    temp = jid;
                    // Block lists are matched against the name without the domain, so the domain
                    // is stripped first when present.
                    if (temp.contains(UserConfig.getDomainName())) {
                        temp = StringUtils.parseName(jid);
                    }

                    // Check contact if blocked
                    if (blocked_contacts.contains(temp)) {
                        iBlocked = true;
                    }

                    if (blocked_me_contacts.contains(temp)) {
                        heBlocked = true;
                    }

                    // After the block checks, temp always carries the domain suffix.
                    if (!temp.contains(UserConfig.getDomainName())) {
                        temp = temp + UserConfig.getDomainName();
                    }

                    RosterDetails rosterDetails = new RosterDetails();
                    rosterDetails = ContactDatabase.getInstance().getRosterInfo(jid);

                    // Opening the chat clears the stored unread counter for this jid.
                    ContactDatabase.getInstance().clearRosterMessageCounter(jid);

                    // These view updates apply only when the views already exist; the null checks
                    // skip them otherwise.
                    if (StringUtils.isValidGroupUser(jid)) {
                        if (bottomOverlayChat != null) {
                            bottomOverlayChat.setVisibility(View.GONE);
                        }

                        if (chatActivityEnterView != null) {
                            chatActivityEnterView.openKeyboard();
                            chatActivityEnterView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (bottomOverlayChat != null) {
                            bottomOverlayChat.setVisibility(View.VISIBLE);
                            isValidUser = true;
                            bottomOverlayChatText.setText("You are no longer member of this group.");
                            bottomOverlayChatText.setGravity(Gravity.CENTER);
                            chatActivityEnterView.closeKeyboard();
                            chatActivityEnterView.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        }
        // Listeners are registered even when arguments are null or the setup above throws.
        CMPacketListener.getInstance().setInterface(this);
        EventDispatcher.addListeners(this);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.contactsDidLoaded);

        // Both connected and authenticated are needed to send read status and member requests
        // directly; otherwise the work is deferred to stageQueue, where the choice is made again.
        if (ConnectionManager.getInstance().isConnected() && ConnectionManager.getInstance().isAuthenticated()) {
            if (!TextUtils.isEmpty(jid)) {
                // Database and network work runs on stageQueue, not on the caller's thread.
                Utilities.stageQueue.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null, empty or "0" count means there is nothing to mark as read.
                            if (!TextUtils.isEmpty(count) && !count.equals("0")) {
                                MessageDatabase.getInstance().sendReadStatus(jid, count);
                            }

                            if (StringUtils.isindivisualJid(jid)) {
                                return;
                            }
                            final LoadGroupMember loadgroupMember = ContactDatabase.getInstance().loadGroupMembers(jid);

                            // Group members cached in the database are used first; the server is
                            // asked only when none are stored.
                            if (loadgroupMember != null) {
                                RosterController.getInstance().setLoadGroupMember(loadgroupMember);
                            } else {
                                // Broadcast jids never request members from the server.
                                if (!jid.startsWith("br_")) {
                                    LoadGroupMember loadGroupMember = new LoadGroupMember();
                                    loadGroupMember.setGroupJid(to);
                                    if (ConnectionManager.getInstance().isAuthenticated()) {
                                        ConnectionManager.getInstance().sendPacket(loadGroupMember);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        } finally {
                            // Runs even after the early return for individual chats, so read
                            // status for this unread count is sent at most once per open.
                            count = "0";
                        }
                    }
                }, 5);
            }
            // Set only on the connected path; the deferred path leaves it unchanged.
            isClosed = true;

        } else {
            Utilities.stageQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Connection state is checked again when the task runs, since it can change
                    // after posting; the read-status path is chosen by the state at that moment.
                    if (ConnectionManager.getInstance().isConnected() && ConnectionManager.getInstance().isAuthenticated()) {
                        if (!TextUtils.isEmpty(jid)) {
                            try {
                                if (!TextUtils.isEmpty(count) && !count.equals("0")) {
                                    Log.e("sendReadStatus", "sendReadStatus --1--");
                                    MessageDatabase.getInstance().sendReadStatus(jid, count);
                                }

                                if (StringUtils.isindivisualJid(jid)) {
                                    return;
                                }
                                final LoadGroupMember loadgroupMember = ContactDatabase.getInstance().loadGroupMembers(jid);

                                if (loadgroupMember != null) {
                                    RosterController.getInstance().setLoadGroupMember(loadgroupMember);
                                } else {
                                    if (!jid.startsWith("br_")) {

                                        LoadGroupMember loadGroupMember = new LoadGroupMember();
                                        loadGroupMember.setGroupJid(to);
                                        if (ConnectionManager.getInstance().isAuthenticated()) {
                                            ConnectionManager.getInstance().sendPacket(loadGroupMember);
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                ExceptionHandlers.ServerExceptionNotifier(e);
                            } finally {
                                count = "0";
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(jid)) {
                            try {
                                // Offline: queue read receipts to be sent later
                                if (!TextUtils.isEmpty(count) && !count.equals("0")) {
                                    // Offline read statuses are stored only for individual chats;
                                    // for groups nothing is recorded here.
                                    final ArrayList<CMMessage> readMessageList;
                                    if (StringUtils.isindivisualJid(jid)) {
                                        // count must parse as an integer here; a non-numeric value
                                        // throws, is reported by the catch, and the finally still
                                        // resets count.
                                        readMessageList = MessageDatabase.getInstance().readAllMessages(jid,
                                                Integer.parseInt(count), 1, Integer.parseInt(count));

                                        for (final CMMessage message : readMessageList) {
                                            MessageDatabase.getInstance().addOfflineReadStatus(message);
                                        }
                                    }
                                    // This return sits outside the individual-jid check, so a
                                    // group opened offline with unread messages also skips member
                                    // loading.
                                    return;
                                }
                                final LoadGroupMember loadgroupMember = ContactDatabase.getInstance().loadGroupMembers(jid);

                                if (loadgroupMember != null) {
                                    RosterController.getInstance().setLoadGroupMember(loadgroupMember);
                                } else {
                                    if (!jid.startsWith("br_")) {
                                        LoadGroupMember loadGroupMember = new LoadGroupMember();
                                        loadGroupMember.setGroupJid(to);
                                        if (ConnectionManager.getInstance().isAuthenticated()) {
                                            ConnectionManager.getInstance().sendPacket(loadGroupMember);
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                ExceptionHandlers.ServerExceptionNotifier(e);
                            } finally {
                                count = "0";
                            }
                        }
                    }
                }
            }, 5);

        }
        // Called last so the base fragment is created after listeners are registered and
        // background work is posted.
        return super.onFragmentCreate();
    }
}
