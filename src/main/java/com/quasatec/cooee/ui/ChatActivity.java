package com.quasatec.cooee.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.ActionBarMenu;
import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.BackDrawable;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ActionBar.FrameLayoutFixed;
import com.quasatec.cooee.Adapter.ChatAdapter;
import com.quasatec.cooee.AnimationCompat.AnimatorListenerAdapterProxy;
import com.quasatec.cooee.AnimationCompat.AnimatorSetProxy;
import com.quasatec.cooee.AnimationCompat.ObjectAnimatorProxy;
import com.quasatec.cooee.AnimationCompat.ViewProxy;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Cells.ChatAudioCell;
import com.quasatec.cooee.Cells.ChatDocumentCell;
import com.quasatec.cooee.Cells.ChatLocationCell;
import com.quasatec.cooee.Cells.ChatMediaCell;
import com.quasatec.cooee.Cells.ChatTextCell;
import com.quasatec.cooee.Cells.ContactCell;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.AvatarEventListener;
import com.quasatec.cooee.Model.DateUtil;
import com.quasatec.cooee.Model.EventDispatcher;
import com.quasatec.cooee.Model.GroupDetails;
import com.quasatec.cooee.Model.ImageCopmresserTask;
import com.quasatec.cooee.Model.LastSeenIQ;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.Model.RosterNotificationDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ContactSaveListner;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.ImageResizer;
import com.quasatec.cooee.android.MediaController;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.android.TextMessageNotification;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.CircularImageView;
import com.quasatec.cooee.component.EmojiTextView;
import com.quasatec.cooee.component.LayoutHelper;
import com.quasatec.cooee.component.LayoutListView;
import com.quasatec.cooee.component.NumberTextView;
import com.quasatec.cooee.component.SizeNotifierFrameLayout;
import com.quasatec.cooee.component.TempChatActivityEnterView;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.UserConfig;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.LoadGroupMember;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Chat;
import org.jivesoftware.smackx.ChatClose;

/**
 * Receives packet callbacks through PacketsRecieverCenter (registered with CMPacketListener),
 * avatar events through AvatarEventListener (EventDispatcher) and numbered events through
 * MessageNotificationCenter.NotificationCenterDelegate. Several events arrive both as an on_
 * method and as an id in didReceivedNotification and are handled the same way in each, so a change
 * to one handler usually needs its twin changed as well.
 */
public class ChatActivity extends BaseFragment implements AvatarEventListener, PacketsRecieverCenter, MessageNotificationCenter.NotificationCenterDelegate {

    // Periodically refreshes the contact's last-seen status
    class LastSeenTask extends TimerTask {
        /**
         * Runs on the Timer's own thread every ten seconds after a 100 ms start; getLastSeen only
         * posts work to Utilities.stageQueue, so no view is touched from this thread.
         */
        @Override
        public void run() {
            getLastSeen();
        }
    }

    /**
     * Ids for action-bar and action-mode items. The click handler in createView tests searchDown
     * and searchUp by name but the others by the same numbers written as literals (1 copy, 2
     * forward, 3 delete, 4 back, 5 info), and the action-mode items are added with those literals,
     * so a changed value here must be changed in both places.
     */
    private static final int back = 4;
    private static final int copy = 1;
    private static final int delete = 3;
    private static final int forward = 2;
    private static final int info = 5;
    private static final int searchDown = 6;
    private static final int searchUp = 7;

    /**
     * Chat address from the "jid" argument, the key for every database, roster and preference
     * lookup in this class. A "br_" prefix marks a broadcast list, and StringUtils.isindivisualJid
     * separates individual chats from groups throughout.
     */
    private String jid;
    /**
     * Full packet address: jid plus UserConfig.getDomainName() for individual chats, or jid plus
     * UserConfig.getConference() otherwise, set in createView and in sendContactInfo. It is null
     * until one of them runs, which is why the record-stopped handlers return early on a null
     * value.
     */
    private String to;
    /**
     * Phone number of a contact to share, from the "contactJid" argument. When it and contactName
     * are both non-empty, createView sends it once through sendContactInfo, which resets both to
     * empty so a rebuilt view does not send it again.
     */
    private String contactJid = "";
    /**
     * Rows shown by chatAdapter. Several reload paths replace this reference with a fresh list and
     * build a new ChatAdapter on it, while others change it in place and call
     * notifyDataSetChanged, so the adapter must always be built on the current list. Index 0 may
     * hold the load-more placeholder of type lm.
     */
    private ArrayList<CMMessage> cmMessages = new ArrayList<>();
    /**
     * Packet type chosen in createView: CMMessage.Type.g for individual jids and CMMessage.Type.f
     * for the rest. updateTitle reads it too, showing the "Created by" line only for type f.
     */
    private CMMessage.Type messageType;
    /**
     * Selected messages in the order they were picked, kept in step with selectedMessagesIds by
     * addToSelectedMessages. processRowSelect reads it to show the info item only when exactly one
     * message, sent by the user, is selected.
     */
    private ArrayList<CMMessage> tempInfoList=new ArrayList<>();
    /**
     * Current selection keyed by message id. Its size feeds the action-mode counter and the delete
     * prompt, forwarding sends its keys and deleteSelectedRows walks its values; the exits from
     * action mode clear it together with the two collections beside it.
     */
    private HashMap<String, CMMessage> selectedMessagesIds = new HashMap<>();
    /**
     * Part of the selection whose media type is t, the only rows the copy item can copy. Selecting
     * any non-text message empties it, so with a mixed selection the copy item stays hidden until
     * the selection starts over.
     */
    private HashMap<String, CMMessage> selectedMessagesCanCopyIds = new HashMap<>();

    /**
     * Display name of a contact to share on open, from the "contactName" argument; it becomes the
     * content and contact name of the cn message that sendContactInfo sends.
     */
    private String contactName = "";

    /**
     * Packet ids handed to MessageForwardActivity when forwarding out of this chat, or read from
     * the "packetIdList" argument when this chat is opened to receive forwarded messages.
     */
    private ArrayList<String> selectedMessagesPacket;
    //Layout
    private LayoutListView chatListView;
    /**
     * Adapter over cmMessages. Search, filtering and single-row updates go through it, and the
     * load-more handler in rowClickEvent calls notifyDataSetChanged on it after refilling the list
     * in place.
     */
    private ChatAdapter chatAdapter;
    /**
     * Overflow button whose sub-items carry the numeric ids handled in createView. It is hidden
     * while search is open and shown again when search collapses with an empty input field.
     */
    private ActionBarMenuItem headerItem;
    /**
     * Search field item, hidden until the Search entry (id 101) opens it; its text drives
     * chatAdapter's filter and textToFilter.
     */
    private ActionBarMenuItem searchItem;
    /**
     * Buttons that step between search hits through chatAdapter.searchUp and searchDown, starting
     * from listViewCurrentPosition; they are visible only while search is open.
     */
    private ActionBarMenuItem searchUpItem;
    private ActionBarMenuItem searchDownItem;
    /**
     * Counter in the action-mode bar showing how many messages are selected; updateActionModeTitle
     * sets it and fixLayout picks its text size for the orientation.
     */
    private NumberTextView selectedMessagesCountTextView;
    /**
     * Action-mode views animated in by createMenu: the first, the back item, slides in from the
     * left and the rest grow vertically.
     */
    private ArrayList<View> actionModeViews = new ArrayList<>();
    private MediaController.PhotoEntry photoEntry;

    /**
     * Read when a recorded video comes back: while true the editor path is parked in
     * startVideoEdit for onResume to open, otherwise the editor opens at once.
     */
    private boolean paused = true;

    /**
     * Row index where the next search step starts. A hit from searchUp or searchDown replaces it,
     * and onResume resets it to the list size so a new search starts from the bottom.
     */
    private int listViewCurrentPosition;
    private boolean endReached = false;
    private boolean loading = false;

    private boolean forward_end_reached = true;

    /**
     * Set by onScroll whenever the last row is visible. The fling detector opens the attachment
     * bar on an upward swipe only while it is set and then clears it; the next scroll callback
     * computes it again.
     */
    private boolean loadingForward = false;

    /**
     * Unread count as a string, from the "count" argument and later from the roster row. Read
     * receipts are sent for this many messages when it is non-empty and not "0", after which it is
     * set back to "0".
     */
    private String count = "0";

    /**
     * How many messages the list loads: one page of 25 at first, growing by 25 each time the
     * load-more row is tapped. Reloads caused by events reuse it, so the loaded depth survives
     * them.
     */
    private int currentMessages = 25;
    /**
     * Number of stored messages for jid, refreshed in onResume and addLoadMoreRow; compared with
     * the loaded size to decide whether a load-more row belongs at the top.
     */
    private int totalMessageCount = 0;

    /**
     * True once the banner says the user is no longer in the group. While true, the
     * preset-message, translation and clear-chat items do nothing and the attachment bar cannot
     * open.
     */
    private boolean isValidUser = false;
    /**
     * Guard that keeps addLoadMoreRow to one placeholder per list; onResume clears it before
     * readRemainingMessages rebuilds the list.
     */
    private boolean isLoadMoreAdded = false;

    /**
     * Media type name of the message that opened action mode. processRowSelect ignores taps on
     * rows of any other type, so a selection holds one media type.
     */
    private String initialMessageType = "t";
    /**
     * Set from the contact's last-seen status: true when it reads "closed", false for any other
     * status, and true after onFragmentCreate runs while connected. For individual chats a true
     * value routes typed text through offlineDialog instead of sending it straight out.
     */
    private boolean isClosed = false;
    /**
     * Output file of the last camera or video capture, set before the capture intent starts and
     * read in onActivityResultFragment to find the result.
     */
    private String currentPicturePath;

    /**
     * Id of the last incoming message appended by the receive handlers; a second delivery with the
     * same id is not added again. Both receive handlers share it.
     */
    String tempIddd = "2";

    /**
     * Translation on/off dialog built for menu id 105; its switch callbacks cancel it after
     * acting.
     */
    Dialog transDialog;
    /**
     * True when the reduced jid is in the stored "myblock" list. It stops typing packets and is
     * flipped by the block and unblock dialogs; the No button of each unblock dialog sets it back
     * to true.
     */
    private boolean iBlocked = false;
    /**
     * True when the reduced jid is in the stored "youblock" list or onBlockedUser reports a block;
     * while true createView does not start the last-seen timer.
     */
    private boolean heBlocked = false;
    /**
     * Input bar with the text field, send button and popups. Its delegate in createView handles
     * sending, typing notices, the camera and height changes, and the root layout's onMeasure
     * sizes it before the list.
     */
    private TempChatActivityEnterView chatActivityEnterView;
    /**
     * Unread count parsed from the "count" argument. It is passed to readAllMessages on loads and
     * tells addNewRow how many rows follow the unread divider.
     */
    private int unreadMessageCount = 0;
    /**
     * Rows below the last visible one, from onScroll. addNewRow follows a new message only when
     * fewer than 10 rows are below, so reading older history is not interrupted.
     */
    private int cursorPosition = 0;
    private PhotoViewerActivity.PhotoViewerDelegate delegate;
    /**
     * From the "cooeeUser" argument. When true, createView shows a fixed label instead of polling
     * last seen, and onLastSeen writes that label rather than a time.
     */
    Boolean isCooeeUser = false;
    AlertDialog.Builder builder = null;
    /**
     * Translation state read for menu id 105, "on" or "off", with "off" used when there is no
     * record or no value; the switch callbacks compare with it to skip changes that change
     * nothing.
     */
    String isOnOff = "";

    private CapturedPhotoViewerActivity.CapturedPhotoViewerDelegate delegateCaptured;

    //Presence
    private LastSeenIQ lastSeenIQ;
    /**
     * Time of the last typing packet in milliseconds. needSendTyping sends again only after three
     * seconds have passed, and typingRunnable resets it to 0 so the next keystroke sends at once.
     */
    private long lastTypingTimeSend;
    /**
     * Mute record for jid from ContactDatabase.checkMuted. The mute item's label is chosen from
     * its mute time, and cancelling a mute either deletes the record or rewrites it.
     */
    private RosterNotificationDetails rosterNotificationDetails;

    private MediaController.PhotoEntry capturedPhoto = null;

    /**
     * Long press opens action mode on the pressed row through createMenu; while action mode is
     * showing it returns false, so the press is not consumed here.
     */
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            if (!actionBar.isActionModeShowed()) {
                createMenu(view, false);
                return true;
            }
            return false;
        }
    };
    /**
     * In action mode a tap toggles the row's selection; otherwise the message at that adapter
     * position opens according to its type in rowClickEvent. Positions index cmMessages directly,
     * so they include the load-more placeholder at 0.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (actionBar.isActionModeShowed()) {
                    processRowSelect(view);

                } else {
                    if (cmMessages != null && !cmMessages.isEmpty()){
                        final CMMessage chatMessage = cmMessages.get(position);
                        if(chatMessage != null){
                            rowClickEvent(chatMessage, view);
                        }

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        }
    };
    /**
     * The Mute / Cancel mute sub-item. Its text is the only record of which action the next tap
     * takes, so every mute change rewrites it.
     */
    private TextView muteItemTextView;
    /**
     * Block User / Unblock User sub-item, created only for individual chats; successful unblocks
     * set its text to "Block user" and a block sets "Unblock user".
     */
    private TextView muteItemBlocked;
    private TextView lastSeenTextView;
    private EmojiTextView nameTextView;
    private CircularImageView avatarImageView;
    /**
     * jid with the server domain appended, the address that block and unblock packets go to and
     * the content they carry; set in onFragmentCreate and again before each block-menu action.
     */
    private String blockjid;
    /**
     * Position argument passed on to RosterInfoActivity when the header is tapped.
     */
    private int postitionChat;

    private TextView bottomOverlayChatText;
    private FrameLayout avatarContainer;
    private FrameLayout bottomMediaBar;
    private FrameLayout bottomOverlayChat;

    private FrameLayout emptyViewContainer;
    private boolean sendPressed = false;

    private String name;
    private String number;
    /**
     * Bottom margin for the attachment bar, remembered from the last height change of popup type 1
     * and restored whenever the keyboard height drops to 0.
     */
    private int defaultSizeLineCount1 = 0;

    /**
     * Index chosen in the mute-duration dialog; 0 to 3 stand for 8 hours, 1 week, 3 weeks and no
     * end, matching the dialog's labels.
     */
    private int pos;

    /**
     * Video path waiting for the editor when capture returns while paused; onResume opens it and
     * clears the field.
     */
    private String startVideoEdit = null;
    /**
     * Id the info item opens in MessageInfoActivity; set by the selection code when one own
     * message is selected and null when the info target does not apply.
     */
    private String messageInfoPacketId = null;

    /**
     * temp holds jid reduced for the block-list checks. forwardMessage is the "forward" argument:
     * "if" forwards the packets in "packetIdList", and "ef" pre-fills text or sends an image taken
     * from the other arguments.
     */
    private String temp, forwardMessage;

    /**
     * Last-seen polling. createView cancels any earlier Timer before scheduling a new one, and
     * onFragmentDestroy cancels it so polling stops with the screen.
     */
    LastSeenTask myTimerTask;
    Timer timer;

    // Sends a chat-close notification once typing has stopped
    private Runnable typingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Zeroing the send time lets the very next keystroke send a typing packet at once
                // instead of waiting out the three-second throttle.
                lastTypingTimeSend = 0;
                if (!TextUtils.isEmpty(jid)) {
                    // Broadcast lists get no chat-state packets, matching needSendTyping, which
                    // also skips them.
                    if (jid.startsWith("br_")) {
                        return;
                    }
                    // The close packet is only built when authenticated; when offline it is
                    // dropped rather than queued.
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
     * Arguments go to BaseFragment and are read back through getArguments in onFragmentCreate and
     * createView.
     */
    public ChatActivity(Bundle args) {
        super(args);
    }

    /**
     * Reads the launch arguments, works out block state for individual chats, registers the
     * listeners and starts read-receipt and member-list work on Utilities.stageQueue. An exception
     * while reading arguments is reported and the remaining setup still runs.
     */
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

                // Integer.parseInt throws on a non-numeric count; the catch below then skips
                // contactName, contactJid and the block checks that follow.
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

                // Copies of the stored lists: "myblock" holds jids this user blocked, "youblock"
                // those reported as blocking this user.
                blocked_contacts.addAll(ApplicationLoader.getTinyDB().getListString("myblock"));
                blocked_me_contacts.addAll(ApplicationLoader.getTinyDB().getListString("youblock"));

                // temp is reduced with StringUtils.parseName when it already carries the domain,
                // so the list checks compare in that form; afterwards the domain is put back and
                // the result kept as blockjid for block packets.
                if (StringUtils.isindivisualJid(jid)) {
                    temp = jid;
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

                    if (!temp.contains(UserConfig.getDomainName())) {
                        temp = temp + UserConfig.getDomainName();
                    }
                    blockjid = temp;

                    RosterDetails rosterDetails = new RosterDetails();
                    rosterDetails = ContactDatabase.getInstance().getRosterInfo(jid);

                    // Opening the chat zeroes the roster's unread counter for it; onResume,
                    // onPause and addNewRow do the same.
                    ContactDatabase.getInstance().clearRosterMessageCounter(jid);

                    // Both branches test the overlay for null because the overlay is created in
                    // createView. When it exists, StringUtils.isValidGroupUser decides between
                    // showing the input bar and showing the no-longer-member banner.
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
        // Registering here and again in createView makes this fragment the packet target each time
        // its view is built.
        CMPacketListener.getInstance().setInterface(this);
        EventDispatcher.addListeners(this);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.contactsDidLoaded);

        // When already online, read receipts and the member fetch run once on stageQueue after 5
        // ms. Otherwise the posted task checks the connection again when it runs and, if still
        // offline, keeps receipts locally.
        if (ConnectionManager.getInstance().isConnected() && ConnectionManager.getInstance().isAuthenticated()) {
            if (!TextUtils.isEmpty(jid)) {
                Utilities.stageQueue.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Receipts cover count messages, the unread number from the arguments.
                            if (!TextUtils.isEmpty(count) && !count.equals("0")) {
                                MessageDatabase.getInstance().sendReadStatus(jid, count);
                            }

                            // Individual chats stop here; only groups and broadcast lists need a
                            // member list.
                            if (StringUtils.isindivisualJid(jid)) {
                                return;
                            }
                            // Members stored in ContactDatabase are handed to RosterController,
                            // where the broadcast fan-out reads them. When none are stored, a
                            // LoadGroupMember request asks the server, except for broadcast lists.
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
                            // Resetting count in finally keeps later paths from sending the same
                            // receipts twice, even when the work above failed.
                            count = "0";
                        }
                    }
                }, 5);
            }
            // Marked closed until a last-seen reply says otherwise, so early sends in individual
            // chats go through offlineDialog.
            isClosed = true;

        } else {
            Utilities.stageQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // The connection is tested again here because the task runs later than the
                    // check that posted it.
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
                        // Still offline when the task runs.
                        if (!TextUtils.isEmpty(jid)) {
                            try {
                                // Offline: queue read receipts to be sent later
                                if (!TextUtils.isEmpty(count) && !count.equals("0")) {
                                    // Each of the count most recent messages of an individual chat
                                    // is stored through addOfflineReadStatus. The return that
                                    // follows ends the task whenever count is non-zero, so a group
                                    // with unread messages skips the member fetch on this pass.
                                    final ArrayList<CMMessage> readMessageList;
                                    if (StringUtils.isindivisualJid(jid)) {
                                        readMessageList = MessageDatabase.getInstance().readAllMessages(jid,
                                                Integer.parseInt(count), 1, Integer.parseInt(count));

                                        for (final CMMessage message : readMessageList) {
                                            MessageDatabase.getInstance().addOfflineReadStatus(message);
                                        }
                                    }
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
        // Returns whatever BaseFragment decides; nothing above vetoes creation.
        return super.onFragmentCreate();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // Re-registers as the packet target, since another screen may have taken the single
        // CMPacketListener slot while this one was in the back stack.
        CMPacketListener.getInstance().setInterface(this);
        // The view tree is built once. A later call with fragmentView set only detaches it from
        // its old parent in the else branch and then repeats the last-seen and header setup below.
        if (fragmentView == null) {
            try {
                // Adjust-resize makes the window shrink when the keyboard opens, which the root
                // layout's onMeasure relies on to fit the list above the input bar.
                getParentActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
            // A contact passed in the arguments is sent as soon as the view is first built.
            if (!TextUtils.isEmpty(contactName) && !TextUtils.isEmpty(contactJid)) {
                sendContactInfo();
            }
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            // Single handler for every action-bar, overflow and action-mode item, chosen by item
            // id.
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // -1 is the back button; finishing is posted to the UI thread rather than done
                    // inside the click.
                    if (id == -1) {
                        try {
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    finishFragment();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (id == searchDown) {
                        if (chatAdapter != null) {
                            int found = chatAdapter.searchDown(listViewCurrentPosition);
                            if (chatListView != null) {
                                if (found != -1) {
                                    listViewCurrentPosition = found;
                                    chatListView.setSelection(found);
                                } else {
                                    Toast.makeText(getParentActivity(), "Not found", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else if (id == searchUp) {
                        if (chatAdapter != null) {
                            int found = chatAdapter.searchUp(listViewCurrentPosition);
                            if (chatListView != null) {
                                if (found != -1) {
                                    listViewCurrentPosition = found;
                                    chatListView.setSelection(found);
                                } else {
                                    Toast.makeText(getParentActivity(), "Not found", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else if (id == 101) {
                        openSearchWithText(null);
                    } else if (id == 5) {
                        if (selectedMessagesIds.isEmpty()) {
                            return;
                        }
                        if (messageInfoPacketId != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("jid", jid);
                            bundle.putString("unreadMessageCount", "" + unreadMessageCount);
                            bundle.putString("id", messageInfoPacketId);
                            Log.e("messageInfoPacketId", "messageInfoPacketId" + messageInfoPacketId);
                            Log.e("messageInfoPacketId", "jid" + messageInfoPacketId);
                            MessageInfoActivity messageInfoActivity = new MessageInfoActivity(bundle);
                            presentFragment(messageInfoActivity);

                        }
                        tempInfoList.clear();
                        selectedMessagesIds.clear();
                        selectedMessagesCanCopyIds.clear();
                        actionBar.hideActionMode();
                        updateVisibleRow();
                    } else if (id == 4) {
                        tempInfoList.clear();
                        selectedMessagesIds.clear();
                        selectedMessagesCanCopyIds.clear();
                        actionBar.hideActionMode();
                        updateVisibleRow();
                    } else if (id == 1) {
                        try {
                            if (actionBar == null) {
                                return;
                            }
                            String str = "";
                            ArrayList<String> ids = new ArrayList<String>(selectedMessagesCanCopyIds.keySet());
                            for (int a = 0; a < ids.size(); a++) {
                                CMMessage message = selectedMessagesCanCopyIds.get(ids.get(a));
                                if (str.length() != 0) {
                                    str += "\n";
                                }
                                if (message.getMessageContent() != null) {
                                    str += message.getMessageContent();
                                } else {
                                    str += message.getMessageContent();
                                }
                            }
                            if (str.length() != 0) {
                                // API levels below 11 only have the text clipboard; newer ones
                                // take a ClipData.
                                if (Build.VERSION.SDK_INT < 11) {
                                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(str);
                                } else {
                                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    android.content.ClipData clip = android.content.ClipData.newPlainText("label", str);
                                    clipboard.setPrimaryClip(clip);
                                }
                            }
                            // The selection is dropped even when nothing was copied.
                            tempInfoList.clear();
                            selectedMessagesIds.clear();
                            selectedMessagesCanCopyIds.clear();
                            actionBar.hideActionMode();
                            updateVisibleRow();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    } else if (id == 2) {
                        try {
                            if (selectedMessagesIds.isEmpty()) {
                                return;
                            }
                            selectedMessagesPacket = new ArrayList<String>(selectedMessagesIds.keySet());
                            Bundle bundle = new Bundle();
                            bundle.putString("name", name);
                            bundle.putString("jid", jid);
                            bundle.putStringArrayList("packetIdList", selectedMessagesPacket);

                            MessageForwardActivity activity = new MessageForwardActivity(bundle);
                            presentFragment(activity, true);
                            actionBar.hideActionMode();
                            selectedMessagesIds.clear();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    } else if (id == 3) {
                        try {
                            if (selectedMessagesIds.isEmpty()) {
                                return;
                            }
                            deleteSelectedRows();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    } else if (id == 102) {
                        if (isValidUser) {
                            return;
                        }
                        if (chatActivityEnterView != null) {
                            chatActivityEnterView.showPopup(1, 0, 1);
                        }
                    } else if (id == 104) {
                        if (isValidUser) {
                            return;
                        }
                        try {
                            ChangeWallpaperActivity wallpaperActivity = new ChangeWallpaperActivity();
                            wallpaperActivity.setDelegate(new ChangeWallpaperActivity.ChangeWallpaperActivityDelegate() {
                                @Override
                                public void didChangeWallpaper() {
                                }
                            });
                            presentFragment(wallpaperActivity);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    } else if (id == 500) {
                        if (isValidUser) {
                            return;
                        }
                        try {
                            Log.e("clearSingleUscation", "clearSingleUserConversation" + jid);
                            MessageDatabase.getInstance().clearSingleUserConversation(jid);
                            CMMessage message = new CMMessage();
                            message.setMessageFrom(UserConfig.getJid());
                            message.setMessageContent("");
                            message.setMessageMediaType(CMMessage.MessageType.t);
                            cmMessages = MessageDatabase.getInstance()
                                    .readAllMessages(jid, currentMessages, 1, 0);
                            chatListView.setAdapter(chatAdapter = new ChatAdapter(getParentActivity(),
                                    cmMessages));
                            if (cmMessages.size() > 0) {
                                chatListView.setSelection(cmMessages.size() - 1);
                            }
                            if (!jid.startsWith("br_")) {
                                RosterController.getInstance().updateRoster(message, jid);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    } else if (id == 404) {
                        Log.e("block user", "blocked");
                        ArrayList<String> blockedList = ApplicationLoader.getTinyDB().getListString("myblock");
                        if (!jid.contains(UserConfig.getDomainName())) {
                            blockjid = jid + UserConfig.getDomainName();
                        } else {
                            blockjid = jid;
                        }
                        if (blockedList != null && !blockedList.contains(StringUtils.parseName(blockjid))) {
                            blockUserDialog();
                        } else {
                            unblockUserDialog();
                        }
                    } else if (id == 103) {
                        if (muteItemTextView != null && muteItemTextView.getText().equals("Mute")) {
                            changeNotificationSetting();
                        } else {
                            try {
                                if (muteItemTextView != null) {
                                    // Cancelling without a tone deletes the mute row; with a tone
                                    // the row is kept but rewritten with mute time 1, a moment
                                    // long past, so the check in createView reads it as not muted.
                                    if (rosterNotificationDetails != null) {
                                        if (rosterNotificationDetails.getTone() == null) {
                                            ContactDatabase.getInstance().deleteMutedNoti(jid);
                                        } else {
                                            rosterNotificationDetails.setMuteTime(1L);
                                            rosterNotificationDetails.setShowNotification("1");
                                            ContactDatabase.getInstance()
                                                    .changeNotificationMute(rosterNotificationDetails);
                                        }
                                        muteItemTextView.setText("Mute");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ExceptionHandlers.ServerExceptionNotifier(e);
                            }
                        }
                    } else if (id == 105) {
                        if (isValidUser) {
                            return;
                        }
                        if (ContactDatabase.getInstance().checkisPresent(jid) == 1) {
                            String getonoff = ContactDatabase.getInstance().getTranslaterState(jid);
                            if (!TextUtils.isEmpty(getonoff)) {
                                if (getonoff.equals("off")) {
                                    isOnOff = "off";
                                } else {
                                    isOnOff = "on";
                                }
                            } else {
                                isOnOff = "off";
                            }
                        } else {
                            isOnOff = "off";
                        }
                        builder = new AlertDialog.Builder(getParentActivity(), R.style.CustomDialog);
                        LayoutInflater menuinflater = getParentActivity().getLayoutInflater();
                        View dialoglayout = menuinflater.inflate(R.layout.dialog_translate, null);
                        builder.setView(dialoglayout);
                        transDialog = builder.create();
                        transDialog.setCancelable(true);

                        // The dialog fills the width, wraps its height and sits 80 dp below the
                        // top edge on a transparent background.
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.x = AndroidUtilities.dp(0);
                        lp.y = AndroidUtilities.dp(80);
                        lp.gravity = Gravity.TOP;
                        transDialog.getWindow().setAttributes(lp);
                        transDialog.getWindow()
                                .setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        final SlideSwitch switcButton = (SlideSwitch) dialoglayout
                                .findViewById(R.id.switc);
                        if (isOnOff.equals("off")) {
                            switcButton.setState(false);
                        } else {
                            switcButton.setState(true);
                        }

                        switcButton.setSlideable(true);
                        switcButton.setSlideListener(new SlideSwitch.SlideListener() {

                            @Override
                            public void open() {
                                try {
                                    if (!isOnOff.equals("on")) {
                                        SharedPreferences paypalPreferences = ApplicationLoader.applicationContext
                                                .getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
                                        int cridtsUpdate = paypalPreferences.getInt("PayPalCredits", 0);
                                        if (cridtsUpdate > 0) {
                                            ContactDatabase.getInstance().addTranslater(jid, "on");
                                            if (TextUtils
                                                    .isEmpty(ContactDatabase.getInstance().getTranslaterLang(jid))) {
                                                Bundle args = new Bundle();
                                                args.putInt("type", 0);
                                                args.putString("jid", jid);
                                                LanguageSelectActivity fragment = new LanguageSelectActivity(
                                                        args);
                                                presentFragment(fragment);
                                                transDialog.cancel();
                                            }
                                        } else {
                                            Toast.makeText(ApplicationLoader.applicationContext,
                                                    "Please buy credits ...", Toast.LENGTH_LONG).show();
                                            transDialog.cancel();
                                        }
                                        transDialog.cancel();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ExceptionHandlers.ServerExceptionNotifier(e);
                                }
                            }

                            @Override
                            public void close() {
                                if (isOnOff.equals("off")) {
                                    transDialog.cancel();
                                } else {
                                    ContactDatabase.getInstance().addTranslater(jid, "off");
                                    Toast.makeText(ApplicationLoader.applicationContext,
                                            "Translation feature is now off", Toast.LENGTH_LONG).show();
                                    transDialog.cancel();
                                }

                            }
                        });
                        transDialog.setCancelable(true);
                        transDialog.setCanceledOnTouchOutside(true);

                        transDialog.show();

                    } else if (id == 106) {
                        try {
                            Bundle args = new Bundle();
                            args.putInt("type", 1);
                            args.putString("jid", jid);
                            presentFragment(new LanguageSelectActivity(args));
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    }
                }
            });

            // Header block holding avatar, name and status line, placed in the action bar with 56
            // dp free on the left for the back button and 40 dp on the right for the overflow
            // button.
            avatarContainer = new FrameLayoutFixed(getParentActivity());
            avatarContainer.setBackgroundResource(R.drawable.bar_selector);


            avatarContainer.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), 0);
            actionBar.addView(avatarContainer, 0, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.FILL_PARENT, Gravity.LEFT | Gravity.TOP, 56, 0, 40, 0));
            avatarContainer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Users whose jid is in the stored "left" list cannot open the info screen
                        // from the header.
                        if (ApplicationLoader.getTinyDB().getListString("left").contains(jid)) {
                            return;
                        }
                        Bundle args = new Bundle();
                        args.putString("jid", jid);
                        args.putString("name", name);
                        args.putInt("positionChat", postitionChat);
                        args.putBoolean("FromChat", true);
                        RosterInfoActivity selectRoster = new RosterInfoActivity(args);
                        presentFragment(selectRoster);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }


            });

            // Fixed 42 dp avatar at the top left of the header; name and status start 54 dp in,
            // beside it.
            avatarImageView = new CircularImageView(getParentActivity());
            avatarContainer.addView(avatarImageView, LayoutHelper.createFrame(42, 42, Gravity.TOP | Gravity.LEFT, 0, 3, 0, 0));
            avatarImageView.setBackgroundResource(R.drawable.avatar);


            nameTextView = new EmojiTextView(getParentActivity());
            nameTextView.setTextColor(0xffffffff);
            nameTextView.setTextSize(1, 18);
            nameTextView.setLines(1);
            nameTextView.setMaxLines(1);
            nameTextView.setSingleLine(true);
            nameTextView.setEllipsize(TextUtils.TruncateAt.END);
            nameTextView.setGravity(Gravity.LEFT);
            nameTextView.setCompoundDrawablePadding(AndroidUtilities.dp(4));
            nameTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
            avatarContainer.addView(nameTextView, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM, 54, 0, 0, 22));


            // The status line scrolls as an endless marquee; a marquee only runs on a selected,
            // focusable view, hence setSelected and setFocusableInTouchMode.
            lastSeenTextView = new TextView(getParentActivity());
            lastSeenTextView.setTextColor(0xffffffff);
            lastSeenTextView.setTextSize(1, 15);
            lastSeenTextView.setLines(1);
            lastSeenTextView.setMaxLines(1);
            lastSeenTextView.setSingleLine(true);
            lastSeenTextView.setMarqueeRepeatLimit(-1);
            lastSeenTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            lastSeenTextView.setGravity(Gravity.LEFT);
            lastSeenTextView.setHorizontallyScrolling(true);
            lastSeenTextView.setFocusableInTouchMode(true);
            lastSeenTextView.setSelected(true);

            avatarContainer.addView(lastSeenTextView, LayoutHelper.createFrame(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM, 54, 0, 0, 4));

            // messageType and to are set here before anything sends from the view, so they depend
            // on jid being non-empty.
            if (!TextUtils.isEmpty(jid)) {
                messageType = StringUtils.isindivisualJid(jid) ? CMMessage.Type.g : CMMessage.Type.f;
                to = jid + (StringUtils.isindivisualJid(jid) ? UserConfig.getDomainName() : UserConfig.getConference());
                updateTitle();
            }
            // Search UI: the field filters the adapter as its text changes, and the up and down
            // items step between hits.
            ActionBarMenu menu = actionBar.createMenu();

            searchItem = menu.addItem(0, R.drawable.ic_search).setIsChatSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem
                    .ActionBarMenuItemSearchListener() {
                @Override
                public void onSearchExpand() {
                    Log.e("onSearchExpand", "onSearchExpand");
                    // Focus and keyboard are requested 300 ms after expansion, once the field is
                    // on screen.
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            searchItem.getSearchField().requestFocus();
                            AndroidUtilities.showKeyboard(searchItem.getSearchField());
                        }
                    }, 300);
                }

                @Override
                public void onSearchCollapse() {
                    try {
                        Log.e("onSearchCollapse", "onSearchCollapse");
                        chatAdapter.textToFilter = null;
                        avatarContainer.setVisibility(View.VISIBLE);
                        if (chatActivityEnterView.hasText()) {
                            if (headerItem != null) {
                                headerItem.setVisibility(View.GONE);
                            }
                            if (chatAdapter != null) {
                                chatAdapter.getFilter().filter("");
                                chatAdapter.textToFilter = "";
                            }
                        } else if (headerItem != null) {
                            headerItem.setVisibility(View.VISIBLE);
                        }
                        searchItem.setVisibility(View.GONE);
                        searchUpItem.clearAnimation();
                        searchDownItem.clearAnimation();
                        searchUpItem.setVisibility(View.GONE);
                        searchDownItem.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }

                @Override
                public void onTextChanged(EditText editText) {
                    super.onTextChanged(editText);
                    try {
                        Log.e("onTextChanged", "onTextChanged" + editText.getText());
                        chatAdapter.getFilter().filter(editText.getText()
                                .toString());
                        chatAdapter.textToFilter = editText.getText().toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }

                }

                @Override
                public void onSearchPressed(EditText editText) {
                    Log.e("onSearchPressed", "onSearchPressed");

                }
            });
            searchItem.getSearchField().setHint("Search");
            searchItem.setVisibility(View.GONE);

            searchUpItem = menu.addItem(searchUp, R.drawable.ic_abd_up);
            searchUpItem.setVisibility(View.GONE);
            searchDownItem = menu.addItem(searchDown, R.drawable.ic_abd_down);
            searchDownItem.setVisibility(View.GONE);
            // Overflow entries vary by chat: broadcast lists get no translation or mute items, and
            // only individual chats get the block item.
            headerItem = menu.addItem(0, R.drawable.menu);
            if (searchItem != null) {
                headerItem.addSubItem(101, "Search", 0);
            }
            headerItem.addSubItem(102, "Send preset message", 0);
            if (!jid.startsWith("br_")) {
                headerItem.addSubItem(105, "Translation", 0);
                headerItem.addSubItem(106, "Translation Language", 0);
                // Muted when the stored mute time is now or later: with a current UTC time of 1000
                // and a mute time of 5000 the difference is -4000, so the item reads "Cancel
                // mute"; the value 1 written by a cancelled mute gives a positive difference and
                // "Mute".
                rosterNotificationDetails = ContactDatabase.getInstance().checkMuted(jid);
                if (rosterNotificationDetails != null && rosterNotificationDetails.getMuteTime() != null &&
                        (CMTimeStamp.getUTCurrentTime(0L) - rosterNotificationDetails.getMuteTime() <= 0)) {
                    muteItemTextView = headerItem.addSubItem(103, "Cancel mute", 0);
                } else {
                    muteItemTextView = headerItem.addSubItem(103, "Mute", 0);
                }
            }
            if (StringUtils.isindivisualJid(jid)) {
                if (iBlocked) {
                    muteItemBlocked = headerItem.addSubItem(404, "Unblock User", 0);
                } else {
                    muteItemBlocked = headerItem.addSubItem(404, "Block User", 0);
                }
            }
            headerItem.addSubItem(500, "Clear Chat", 0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerItem.getLayoutParams();
            params.rightMargin = AndroidUtilities.dp(1);
            headerItem.setLayoutParams(params);
            // Action-mode bar: back, selected count, info, copy, forward and delete.
            // actionModeViews is cleared first so a rebuild does not animate stale views.
            actionModeViews.clear();
            final ActionBarMenu actionMode = actionBar.createActionMode();
            actionModeViews.add(actionMode.addItem(4, R.drawable.ic_action_back, R.drawable.bar_selector, null, AndroidUtilities.dp(54)));
            selectedMessagesCountTextView = new NumberTextView(actionMode.getContext());
            selectedMessagesCountTextView.setTextSize(18);
            selectedMessagesCountTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Medium.ttf"));
            selectedMessagesCountTextView.setTextColor(0xffffffff);
            // The counter takes the free width, weight 1, between the back item and the action
            // icons.
            actionMode.addView(selectedMessagesCountTextView, LayoutHelper.createLinear(0, LayoutParams.FILL_PARENT, 1.0f, 35, 0, 0, 0));
            // Consuming touches keeps taps on the counter from reaching the bar beneath it.
            selectedMessagesCountTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            actionModeViews.add(actionMode.addItem(5, R.drawable.ic_action_info, R.drawable.bar_selector, null, AndroidUtilities.dp(54)));
            actionModeViews.add(actionMode.addItem(1, R.drawable.ic_abd_copy, R.drawable.bar_selector, null, AndroidUtilities.dp(54)));
            actionModeViews.add(actionMode.addItem(2, R.drawable.ic_abd_forward, R.drawable.bar_selector, null, AndroidUtilities.dp(54)));
            actionModeViews.add(actionMode.addItem(3, R.drawable.ic_abd_trash, R.drawable.bar_selector, null, AndroidUtilities.dp(54)));


            // Root layout. onMeasure and onLayout are overridden so the list fills the space above
            // the input bar and keyboard, and the input bar's popups sit below the input bar.
            fragmentView = new SizeNotifierFrameLayout(getParentActivity()) {

                // Input bar height from the latest measure pass, used in onLayout to lift the
                // empty-chat notice by half of it.
                int inputFieldHeight = 0;

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    int heightSize = MeasureSpec
                            .getSize(heightMeasureSpec);
                    setMeasuredDimension(widthSize, heightSize);

                    // Height available for content. When the soft keyboard is closed (reported as
                    // 20 dp or less) the emoji popup's padding is taken off instead, since that
                    // popup takes the keyboard's place.
                    int keyboardSize = heightSize
                            - getPaddingTop();
                    if (getKeyboardHeight() <= AndroidUtilities.dp(20)) {
                        keyboardSize -= chatActivityEnterView.getEmojiPadding();
                    }
                    int childCount = getChildCount();

                    // The input bar is measured first because the list height depends on its
                    // measured height.
                    measureChildWithMargins(chatActivityEnterView, widthMeasureSpec,
                            0, heightMeasureSpec, 0);
                    inputFieldHeight = chatActivityEnterView.getMeasuredHeight();
                    for (int i = 0; i < childCount; i++) {
                        View child = getChildAt(i);
                        if (child == null || child.getVisibility() == GONE || child == chatActivityEnterView) {
                            continue;
                        }
                        try {
                            // List height is the available height minus the input bar plus 2 dp,
                            // never below 10 dp: with 1000 px available, a 100 px input bar and a
                            // density of 1, the list gets 902 px.
                            if (child == chatListView) {
                                child.measure(MeasureSpec.makeMeasureSpec(
                                        widthSize, MeasureSpec.EXACTLY),
                                        MeasureSpec
                                                .makeMeasureSpec(
                                                        Math.max(
                                                                AndroidUtilities.dp(10),
                                                                keyboardSize
                                                                        - inputFieldHeight + AndroidUtilities.dp(2)),
                                                        MeasureSpec.EXACTLY)
                                );
                            } else if (child == emptyViewContainer) {
                                // The empty notice spans the whole available height.
                                child.measure(MeasureSpec.makeMeasureSpec(
                                        widthSize, MeasureSpec.EXACTLY),
                                        MeasureSpec
                                                .makeMeasureSpec(keyboardSize,
                                                        MeasureSpec.EXACTLY)
                                );
                            } else if (chatActivityEnterView.isPopupView(child)) {
                                // Popup views keep the height set in their own layout params.
                                child.measure(MeasureSpec.makeMeasureSpec(
                                        widthSize, MeasureSpec.EXACTLY),
                                        MeasureSpec
                                                .makeMeasureSpec(child.getLayoutParams().height,
                                                        MeasureSpec.EXACTLY)
                                );
                            } else {
                                measureChildWithMargins(child, widthMeasureSpec, 0,
                                        heightMeasureSpec, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    }
                }

                @Override
                protected void onLayout(final boolean changed,
                                        final int l, final int t, final int r,
                                        final int b) {
                    // Lays children out by gravity as FrameLayout does, except that vertical
                    // positions are measured within the height minus the emoji padding, which
                    // setBottomClip also receives.
                    final int count = getChildCount();
                    int paddingBottom = getKeyboardHeight() <= AndroidUtilities.dp(20) ? chatActivityEnterView.getEmojiPadding() : 0;
                    setBottomClip(paddingBottom);

                    for (int i = 0; i < count; i++) {
                        final View child = getChildAt(i);
                        if (child.getVisibility() == GONE) {
                            continue;
                        }
                        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child
                                .getLayoutParams();

                        final int width = child.getMeasuredWidth();
                        final int height = child.getMeasuredHeight();

                        int childLeft;
                        int childTop;

                        // A gravity of -1, meaning unset, is treated as top-left.
                        int gravity = lp.gravity;
                        if (gravity == -1) {
                            gravity = Gravity.TOP | Gravity.LEFT;
                        }

                        final int absoluteGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                        final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

                        // Centred children: in a 1080 px parent a 300 px child with no margins
                        // gets childLeft = (1080 - 300) / 2 = 390.
                        switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                            case Gravity.CENTER_HORIZONTAL:
                                childLeft = (r - l - width) / 2 + lp.leftMargin
                                        - lp.rightMargin;
                                break;
                            case Gravity.RIGHT:
                                childLeft = r - width - lp.rightMargin;
                                break;
                            case Gravity.LEFT:
                            default:
                                childLeft = lp.leftMargin;
                        }

                        // Bottom gravity aligns to the bottom minus the emoji padding, which is
                        // how the input bar rides on top of the emoji popup.
                        switch (verticalGravity) {
                            case Gravity.TOP:
                                childTop = lp.topMargin + getPaddingTop();
                                break;
                            case Gravity.CENTER_VERTICAL:
                                childTop = ((b - paddingBottom) - t - height) / 2
                                        + lp.topMargin - lp.bottomMargin;
                                break;
                            case Gravity.BOTTOM:
                                childTop = ((b - paddingBottom) - t) - height
                                        - lp.bottomMargin;
                                break;
                            default:
                                childTop = lp.topMargin;
                        }
                        // The empty notice is lifted by half the input bar height so it sits
                        // centred in the space above the bar; popup views are pinned to the input
                        // bar's bottom edge.
                        if (child == emptyViewContainer) {
                            childTop -= inputFieldHeight / 2;
                        } else if (chatActivityEnterView.isPopupView(child)) {
                            childTop = chatActivityEnterView.getBottom();
                        }
                        child.layout(childLeft, childTop, childLeft + width, childTop + height);
                    }

                    // Lets SizeNotifierFrameLayout report the new height after every layout.
                    notifyHeightChanged();
                }
            };
            // Background is the cached wallpaper; chatBackgroundChanged events set it again.
            SizeNotifierFrameLayout contentView = (SizeNotifierFrameLayout) fragmentView;
            contentView.setBackgroundImage(ApplicationLoader.getCachedWallpaper());

            // Notice the list shows as its empty view. Releasing a touch on it opens the
            // attachment bar and pressing down closes it.
            emptyViewContainer = new FrameLayout(getParentActivity());
            emptyViewContainer.setVisibility(View.INVISIBLE);
            contentView.addView(emptyViewContainer, LayoutHelper.createFrame(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            emptyViewContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        AndroidUtilities.isKeyboardShowed(nameTextView);
                        showBottomMediBar(true, true);
                        return true;

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        showBottomMediBar(false, true);
                        return true;
                    }
                    return false;
                }
            });

            TextView textView = new TextView(getParentActivity());
            textView.setText("Chat not available");
            textView.setTextSize(1, 16);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(0xffffffff);
            textView.setPadding(AndroidUtilities.dp(7), AndroidUtilities.dp(1),
                    AndroidUtilities.dp(7), AndroidUtilities.dp(1));
            emptyViewContainer.addView(textView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            // Message list with no dividers and a transparent selector; selection colour is
            // painted per row by updateVisibleRow instead.
            chatListView = new LayoutListView(getParentActivity());
            chatListView.setDivider(null);
            chatListView.setSelector(new ColorDrawable(0));
            chatListView.setEmptyView(emptyViewContainer);
            chatListView.setOnItemLongClickListener(onItemLongClickListener);
            chatListView.setOnItemClickListener(onItemClickListener);
            contentView.addView(chatListView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // First page: currentMessages rows with the unread count, then the load-more row on
            // top if older messages exist, and the list starts at its last row.
            cmMessages = MessageDatabase.getInstance().readAllMessages(jid, currentMessages, 1,
                    unreadMessageCount);
            chatListView.setAdapter(chatAdapter = new ChatAdapter(getParentActivity(), cmMessages));
            addLoadMoreRow();
            if (cmMessages.size() > 0) {
                chatListView.setSelection(cmMessages.size() - 1);
            }
            chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    // Rows are repainted when scrolling settles and when a fling starts.
                    if (i == SCROLL_STATE_IDLE) {
                        updateVisibleRow();
                    } else if (i == SCROLL_STATE_FLING) {
                        updateVisibleRow();
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (visibleItemCount > 0) {
                        // cursorPosition counts rows below the visible window: with 100 rows, the
                        // first visible at 80 and 15 visible, it is 100 - 95 = 5.
                        cursorPosition = totalItemCount - (firstVisibleItem + visibleItemCount);
                        if (firstVisibleItem <= 10 && !endReached && !loading) {
                            loading = true;
                        }
                        loadingForward = false;
                        // loadingForward ends up true exactly when the last row is visible.
                        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                            loadingForward = true;
                            if (!forward_end_reached && !loadingForward) {
                                loadingForward = true;
                            }
                        }


                    }
                    // Selection colours are refreshed on every scroll callback, since recycled
                    // rows keep their old background.
                    updateRow();
                }
            });

            MyGestureDetector myGestureDetector = new MyGestureDetector();
            final GestureDetector gestureDetector = new GestureDetector(getParentActivity(), myGestureDetector);
            // The gesture detector only watches for flings; returning false lets the list scroll
            // as usual.
            chatListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (gestureDetector != null) {
                        gestureDetector.onTouchEvent(event);
                    }
                    return false;
                }
            });
            chatActivityEnterView = new TempChatActivityEnterView(getParentActivity(), contentView,
                    this);
            // Inserted at index childCount - 1, which with two children so far puts it between the
            // empty notice and the list in child order; anchored to the bottom.
            contentView.addView(chatActivityEnterView, contentView.getChildCount() - 1, LayoutHelper.createFrame(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            chatActivityEnterView.setDelegate(new TempChatActivityEnterView.ChatActivityEnterViewDelegate() {
                CMMessage cmMessage;

                @Override
                public void onMessageSend(String message) {

                    try {
                        Log.e("onMessageSend", "" + message);
                        if (Utilities.ownBlockedUsers(jid)) {
                            unblockUserDialog();
                            return;
                        }
                        // The close packet ends the typing state started by needSendTyping before
                        // the message itself goes out.
                        if (ConnectionManager.getInstance().isAuthenticated()) {
                            CMMessage extensionMessage = new CMMessage(to, messageType);
                            extensionMessage.addExtension(new ChatClose());
                            ConnectionManager.getInstance().sendPacket(extensionMessage);
                        }
                        // The message is built before routing so every branch, offlineDialog
                        // included, works on the same object.
                        cmMessage = new CMMessage(to, messageType);
                        cmMessage.setMessageContent(message);
                        cmMessage.setMessageMediaType(CMMessage.MessageType.t);
                        cmMessage.setMessageFrom(UserConfig.getJid());
                        // Broadcast: the list's own copy is stored with status "1" when online or
                        // "0" when not, then one type-g message per member is sent and stored on
                        // stageQueue.
                        if (jid.startsWith("br_")) {
                            cmMessage.setMessageMine(true);
                            if (ConnectionManager.getInstance().isAuthenticated()) {
                                cmMessage.setMessageStatus("1");
                            } else {
                                cmMessage.setMessageStatus("0");
                            }
                            cmMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                            MessageDatabase.getInstance().addMessages(cmMessage);
                            Utilities.stageQueue.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The member list comes from RosterController, filled when
                                        // the chat opened; with no members nothing is fanned out.
                                        LoadGroupMember loadGroupMember = RosterController.getInstance()
                                                .getLoadGroupMember();
                                        if (loadGroupMember != null) {
                                            if (loadGroupMember.getMemberItems() != null && !loadGroupMember.getMemberItems().isEmpty()) {
                                                for (LoadGroupMember.Item item : loadGroupMember.getMemberItems()) {
                                                    CMMessage cmMessage = new CMMessage(item
                                                            .getMemberJid() + UserConfig.getDomainName(), CMMessage.Type.g);
                                                    cmMessage.setMessageContent(message);
                                                    cmMessage.setMessageMediaType(CMMessage.MessageType.t);
                                                    cmMessage.setMessageFrom(UserConfig.getJid());
                                                    if (ConnectionManager.getInstance().isAuthenticated()) {
                                                        ConnectionManager.getInstance().sendPacket(cmMessage);
                                                        cmMessage.setMessageStatus("1");
                                                    } else {
                                                        cmMessage.setMessageStatus("0");
                                                    }
                                                    cmMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                                                    MessageDatabase.getInstance().addMessages(cmMessage);
                                                    RosterController.getInstance().updateBroadcastRoster(cmMessage, item
                                                            .getMemberJid());
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ExceptionHandlers.ServerExceptionNotifier(e);
                                    }
                                }
                            });

                            // The broadcast's own row updates the roster and the list at once,
                            // without waiting for the fan-out.
                            RosterController.getInstance().updateRoster(cmMessage, jid);
                            addNewRow(cmMessage, jid);
                            chatActivityEnterView.clearMessageEditText();
                            // The large negative offset pushes the last row as far up as the list
                            // allows, leaving the list scrolled to its very end; the other sends
                            // use the same call.
                            chatListView.setSelectionFromTop(cmMessages.size() - 1, -100000
                                    - chatListView.getPaddingTop());
                        } else {
                            // Credit count from the "MyPrefs" preferences, passed to offlineDialog
                            // for the paid choice.
                            SharedPreferences paypalPreferences = ApplicationLoader.applicationContext
                                    .getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
                            int cridtsUpdate = paypalPreferences.getInt("PayPalCredits", 0);
                            Log.e("isClosed 1", "isClosed 1" + isClosed);
                            // A closed individual chat always offers the delivery choices.
                            if (isClosed && StringUtils.isindivisualJid(jid)) {
                                offlineDialog(cmMessage, cridtsUpdate);
                            } else if (TextUtils.isEmpty(RosterController.getInstance().getRosterState(jid))
                                    && TextUtils.isEmpty(RosterController.getInstance().getAwayRoster(jid))
                                    && StringUtils.isindivisualJid(jid)) {
                                // jid is known to be individual here, so the test reduces to
                                // cridtsUpdate <= 0: without credits the text goes out as a normal
                                // message, with credits the choices are offered.
                                if (!StringUtils.isindivisualJid(jid) || cridtsUpdate <= 0) {
                                    if (ConnectionManager.getInstance().isAuthenticated()) {
                                        ConnectionManager.getInstance().sendPacket(cmMessage);
                                        cmMessage.setMessageStatus("1");
                                    } else {
                                        cmMessage.setMessageStatus("0");
                                    }
                                    cmMessage.setMessageMine(true);
                                    cmMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                                    MessageDatabase.getInstance().addMessages(cmMessage);
                                    addNewRow(cmMessage, jid);
                                    chatActivityEnterView.clearMessageEditText();
                                    chatListView.setSelectionFromTop(cmMessages.size() - 1, -100000 - chatListView
                                            .getPaddingTop());
                                } else {
                                    offlineDialog(cmMessage, cridtsUpdate);
                                }
                            } else {
                                // Direct send for groups and for individual chats that are not
                                // closed and have a roster or away state. Status is "1" when sent
                                // and "0" when offline, and the row is stored either way.
                                if (ConnectionManager.getInstance().isAuthenticated()) {
                                    ConnectionManager.getInstance().sendPacket(cmMessage);
                                    cmMessage.setMessageStatus("1");
                                } else {
                                    cmMessage.setMessageStatus("0");
                                }
                                cmMessage.setMessageMine(true);
                                cmMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                                MessageDatabase.getInstance().addMessages(cmMessage);
                                addNewRow(cmMessage, jid);
                                chatActivityEnterView.clearMessageEditText();
                                chatListView.setSelectionFromTop(cmMessages.size() - 1, -100000 - chatListView
                                        .getPaddingTop());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }

                @Override
                public void needSendTyping() {
                    try {
                        if (ConnectionManager.getInstance().isAuthenticated()) {
                            if (lastTypingTimeSend < System.currentTimeMillis() - 3000) {
                                lastTypingTimeSend = System.currentTimeMillis();
                                if (!TextUtils.isEmpty(jid)) {
                                    if (jid.startsWith("br_")) {
                                        return;
                                    } else if (StringUtils.isindivisualJid(jid)) {
                                        if (!iBlocked) {
                                            CMMessage chat = new CMMessage(to, messageType);
                                            chat.addExtension(new Chat());
                                            ConnectionManager.getInstance().sendPacket(chat);
                                            // Cancelling before posting keeps a single pending
                                            // close; each typing packet pushes the close another
                                            // 30 s out.
                                            AndroidUtilities.cancelRunOnUIThread(typingRunnable);
                                            AndroidUtilities.runOnUIThread(typingRunnable, 30000);
                                        }
                                    } else {
                                        CMMessage chat = new CMMessage(to, messageType);
                                        chat.addExtension(new Chat());
                                        ConnectionManager.getInstance().sendPacket(chat);
                                        AndroidUtilities.cancelRunOnUIThread(typingRunnable);
                                        AndroidUtilities.runOnUIThread(typingRunnable, 30000);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }

                @Override
                public void onHeightChanged(int keyboardSize, int PopupKeyboardType) {
                    int keyboardSizeWithEmoji = keyboardSize;
                    if (keyboardSize != 0) {
                        if (PopupKeyboardType == 1) {
                            defaultSizeLineCount1 = keyboardSize;
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomMediaBar
                                    .getLayoutParams();
                            layoutParams.bottomMargin = keyboardSizeWithEmoji;
                            bottomMediaBar.setLayoutParams(layoutParams);

                        } else if (PopupKeyboardType == 2) {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomMediaBar
                                    .getLayoutParams();
                            layoutParams.bottomMargin = keyboardSizeWithEmoji;
                            bottomMediaBar.setLayoutParams(layoutParams);

                        } else if (PopupKeyboardType == 3) {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomMediaBar
                                    .getLayoutParams();
                            layoutParams.bottomMargin = keyboardSizeWithEmoji;
                            bottomMediaBar.setLayoutParams(layoutParams);

                        } else if (PopupKeyboardType == 4) {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomMediaBar
                                    .getLayoutParams();
                            layoutParams.bottomMargin = keyboardSizeWithEmoji;
                            bottomMediaBar.setLayoutParams(layoutParams);
                        }
                    } else {

                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomMediaBar
                                .getLayoutParams();
                        layoutParams.bottomMargin = defaultSizeLineCount1;
                        bottomMediaBar.setLayoutParams(layoutParams);

                    }


                }

                @Override
                public void onTextChanged(CharSequence text, boolean bigChange, int keyboardSize,
                                          int PopupKeyboardType) {
                    try {
                        if (keyboardSize != 0) {
                            if (PopupKeyboardType == 1) {
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomMediaBar
                                        .getLayoutParams();
                                layoutParams.bottomMargin = keyboardSize;
                                bottomMediaBar.setLayoutParams(layoutParams);

                            } else if (PopupKeyboardType == 2) {
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomMediaBar
                                        .getLayoutParams();
                                layoutParams.bottomMargin = keyboardSize;
                                bottomMediaBar.setLayoutParams(layoutParams);

                            } else if (PopupKeyboardType == 3) {
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomMediaBar
                                        .getLayoutParams();
                                layoutParams.bottomMargin = keyboardSize;
                                bottomMediaBar.setLayoutParams(layoutParams);

                            } else if (PopupKeyboardType == 4) {
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomMediaBar
                                        .getLayoutParams();
                                layoutParams.bottomMargin = keyboardSize;
                                bottomMediaBar.setLayoutParams(layoutParams);

                            }
                        } else {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomMediaBar
                                    .getLayoutParams();
                            layoutParams.bottomMargin = defaultSizeLineCount1;
                            bottomMediaBar.setLayoutParams(layoutParams);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }

                }

                @Override
                public void onOpenCamera() {
                    try {
                        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File image = Utilities.generatePicturePath();
                        if (image != null) {
                            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
                            currentPicturePath = image.getAbsolutePath();
                        }
                        startActivityForResult(takePicture, 13);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }

                @Override
                public void onWindowSizeChanged(int size) {

                }

                @Override
                public void onAttachButtonHidden() {

                }

                @Override
                public void onAttachButtonShow() {

                }


            });
            // Banner that replaces the input bar for users no longer in the group;
            // checkValidGroupUser and the group checks set its text.
            bottomOverlayChat = new FrameLayout(getParentActivity());
            bottomOverlayChat.setBackgroundColor(0xfffbfcfd);
            bottomOverlayChat.setVisibility(View.INVISIBLE);
            contentView.addView(bottomOverlayChat, LayoutHelper.createFrame(LayoutParams.FILL_PARENT, 48, Gravity.BOTTOM));
            bottomOverlayChatText = new TextView(getParentActivity());
            bottomOverlayChatText.setTextSize(1, 18);
            bottomOverlayChatText.setTextColor(0xff3e6fa1);
            bottomOverlayChat.addView(bottomOverlayChatText, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));


            // Attachment bar: hidden at first, 48 dp high with a 48 dp bottom margin so it sits
            // above the input bar, and added last so it draws over the list.
            bottomMediaBar = new FrameLayout(getParentActivity());
            bottomMediaBar.setBackgroundColor(Color.parseColor("#FF80CBC4"));
            bottomMediaBar.setVisibility(View.GONE);
            contentView.addView(bottomMediaBar, contentView.getChildCount(), LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, 48, Gravity.BOTTOM, 0,
                    0, 0, 48));
            // Weight sum 100 with five buttons of weight 20 gives each button a fifth of the
            // width.
            LinearLayout chatAttachButtons = new LinearLayout(getParentActivity());
            chatAttachButtons.setWeightSum(100);
            chatAttachButtons.setOrientation(LinearLayout.HORIZONTAL);
            bottomMediaBar.addView(chatAttachButtons, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            ImageButton videoButton = new ImageButton(getParentActivity());
            videoButton.setImageResource(R.drawable.ic_abd_video);
            chatAttachButtons.addView(videoButton, LayoutHelper.createLinear(0, LayoutParams.MATCH_PARENT, 20));
            videoButton.setBackgroundResource(R.drawable.bar_selector_style);

            videoButton.setOnClickListener(new OnClickListener() {
                // Video: a chat the user blocked must be unblocked first, and the capture starts
                // only after a confirmed unblock while online. Offline, the push connection is
                // restarted, a toast is shown and the chat stays blocked.
                public void onClick(View v) {
                    if (Utilities.ownBlockedUsers(jid)) {
                        try {
                            final ArrayList<String> blockedList = ApplicationLoader.getTinyDB().getListString("myblock");
                            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                            builder.setCancelable(true);
                            builder.setMessage("Are you sure Unblock to " + ContactDatabase.getInstance()
                                    .contactName(jid) + " !");
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (ConnectionManager.getInstance().isAuthenticated()) {
                                        CMMessage message = new CMMessage(blockjid, CMMessage.Type.g);
                                        message.setMessageContent(blockjid);
                                        message.setMessageMediaType(CMMessage.MessageType.unb);
                                        // The stored list is edited by jid as passed, while the
                                        // unblock packet goes to blockjid, the form with the
                                        // domain.
                                        if (blockedList.contains(jid)) {
                                            blockedList.remove(blockedList.indexOf(jid));
                                        }
                                        iBlocked = false;
                                        ApplicationLoader.getTinyDB().putListString("myblock", blockedList);
                                        // Unblock packets carry a random four-character id from
                                        // StringUtils.randomString.
                                        message.setMessageID(StringUtils.randomString(4));
                                        ConnectionManager.getInstance().sendPacket(message);
                                        muteItemBlocked.setText("Block user");

                                        try {
                                            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                            File video = Utilities.generateVideoPath();
                                            if (video != null) {
                                                // EXTRA_OUTPUT for video is only set from API 18;
                                                // earlier devices report the file through the
                                                // result's data, which onActivityResultFragment also
                                                // handles.
                                                if (Build.VERSION.SDK_INT >= 18) {
                                                    takeVideoIntent
                                                            .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(video));
                                                }
                                                // Size cap of 1024 * 1024 * 1536 bytes, that is
                                                // 1,610,612,736 bytes or 1.5 GiB.
                                                takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024 * 1536L);
                                                currentPicturePath = video.getAbsolutePath();
                                            }
                                            // Request code 2 is the video branch of
                                            // onActivityResultFragment.
                                            startActivityForResult(takeVideoIntent, 2);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ExceptionHandlers.ServerExceptionNotifier(e);
                                        }
                                    } else {
                                        ConnectionManager.getInstance().initPushConnection();
                                        Toast.makeText(ApplicationLoader.applicationContext, "Failed try again",
                                                Toast.LENGTH_SHORT).show();
                                        iBlocked = true;
                                    }
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining keeps the chat blocked and drops the capture.
                                    iBlocked = true;
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    } else {
                        try {
                            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            File video = Utilities.generateVideoPath();
                            if (video != null) {
                                if (Build.VERSION.SDK_INT >= 18) {
                                    takeVideoIntent
                                            .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(video));
                                }
                                takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024 * 1536L);
                                currentPicturePath = video.getAbsolutePath();
                            }
                            startActivityForResult(takeVideoIntent, 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    }
                }
            });
            ImageButton photoButton = new ImageButton(getParentActivity());
            photoButton.setImageResource(R.drawable.ic_abd_gallery);
            chatAttachButtons.addView(photoButton, LayoutHelper.createLinear(0, LayoutParams.MATCH_PARENT, 20));
            photoButton.setBackgroundResource(R.drawable.bar_selector_style);
            photoButton.setOnClickListener(new OnClickListener() {
                // Gallery: from API 23 storage permission is requested first with code 4 and this
                // tap ends; the user taps again after granting. A blocked chat goes through the
                // unblock dialog, then AlbumActivity returns the picked photos.
                public void onClick(View v) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (getParentActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                    PackageManager.PERMISSION_GRANTED) {
                                getParentActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
                                return;
                            }
                        }
                        if (Utilities.ownBlockedUsers(jid)) {
                            try {

                                final ArrayList<String> blockedList = ApplicationLoader.getTinyDB().getListString("myblock");
                                AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                                builder.setCancelable(true);
                                builder.setMessage("Are you sure Unblock to " + ContactDatabase.getInstance()
                                        .contactName(jid) + " !");
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (ConnectionManager.getInstance().isAuthenticated()) {
                                            CMMessage message = new CMMessage(blockjid, CMMessage.Type.g);
                                            message.setMessageContent(blockjid);
                                            message.setMessageMediaType(CMMessage.MessageType.unb);
                                            if (blockedList.contains(jid)) {
                                                blockedList.remove(blockedList.indexOf(jid));
                                            }
                                            iBlocked = false;
                                            ApplicationLoader.getTinyDB().putListString("myblock", blockedList);
                                            message.setMessageID(StringUtils.randomString(4));
                                            ConnectionManager.getInstance().sendPacket(message);
                                            muteItemBlocked.setText("Block user");
                                            Bundle args = new Bundle();
                                            args.putString("name", name);
                                            AlbumActivity fragment = new AlbumActivity(args);
                                            fragment.setDelegate(
                                                    new AlbumActivity.PhotoAlbumPickerActivityDelegate() {
                                                        @Override
                                                        public void didSelectPhotos(
                                                                final HashMap<Integer, MediaController.PhotoEntry> photos) {
                                                            // Each picked photo gets its own
                                                            // ImageCopmresserTask, whose result goes to
                                                            // sendCompressedImage.
                                                            if (photos == null || photos.isEmpty()) {
                                                                return;
                                                            }
                                                            for (Map.Entry<Integer, MediaController.PhotoEntry> entry : photos
                                                                    .entrySet()) {
                                                                final MediaController.PhotoEntry photoEntry = entry
                                                                        .getValue();
                                                                final ImageCopmresserTask task = new ImageCopmresserTask();
                                                                task.setDelegateCompression(
                                                                        new ImageCopmresserTask.ImageCompression() {

                                                                            @Override
                                                                            public void onImageCompression(String path,
                                                                                                           String caption, String thumb) {
                                                                                sendCompressedImage(path,
                                                                                        caption, thumb);
                                                                            }

                                                                        });
                                                                // Compression starts 500 ms later on the UI thread;
                                                                // imagePath is preferred over path, and from API 11
                                                                // tasks run on the thread-pool executor so several
                                                                // photos compress in parallel.
                                                                AndroidUtilities.runOnUIThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (photoEntry.imagePath != null) {
                                                                            if (Build.VERSION.SDK_INT >= 11) {
                                                                                task.executeOnExecutor(
                                                                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                                                                        photoEntry.imagePath,
                                                                                        photoEntry.imageCaption);
                                                                            } else {
                                                                                task.execute(photoEntry.imagePath,
                                                                                        photoEntry.imageCaption);
                                                                            }
                                                                        } else if (photoEntry.path != null) {
                                                                            if (Build.VERSION.SDK_INT >= 11) {
                                                                                task.executeOnExecutor(
                                                                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                                                                        photoEntry.path,
                                                                                        photoEntry.imageCaption);
                                                                            } else {
                                                                                task.execute(photoEntry.path,
                                                                                        photoEntry.imageCaption);
                                                                            }
                                                                        }
                                                                    }
                                                                }, 500);
                                                            }
                                                        }

                                                    });
                                            presentFragment(fragment);
                                        } else {
                                            ConnectionManager.getInstance().initPushConnection();
                                            Toast.makeText(ApplicationLoader.applicationContext, "No internet connection.",
                                                    Toast.LENGTH_SHORT).show();
                                            iBlocked = true;
                                        }
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        iBlocked = true;
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                ExceptionHandlers.ServerExceptionNotifier(e);
                            }
                        } else {
                            Bundle args = new Bundle();
                            args.putString("name", name);
                            AlbumActivity fragment = new AlbumActivity(args);
                            fragment.setDelegate(
                                    new AlbumActivity.PhotoAlbumPickerActivityDelegate() {
                                        @Override
                                        public void didSelectPhotos(
                                                final HashMap<Integer, MediaController.PhotoEntry> photos) {
                                            if (photos == null || photos.isEmpty()) {
                                                return;
                                            }
                                            for (Map.Entry<Integer, MediaController.PhotoEntry> entry : photos
                                                    .entrySet()) {
                                                final MediaController.PhotoEntry photoEntry = entry
                                                        .getValue();
                                                final ImageCopmresserTask task = new ImageCopmresserTask();
                                                task.setDelegateCompression(
                                                        new ImageCopmresserTask.ImageCompression() {

                                                            @Override
                                                            public void onImageCompression(String path,
                                                                                           String caption, String thumb) {
                                                                sendCompressedImage(path,
                                                                        caption, thumb);
                                                            }

                                                        });
                                                AndroidUtilities.runOnUIThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (photoEntry.imagePath != null) {
                                                            if (Build.VERSION.SDK_INT >= 11) {
                                                                task.executeOnExecutor(
                                                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                                                        photoEntry.imagePath,
                                                                        photoEntry.imageCaption);
                                                            } else {
                                                                task.execute(photoEntry.imagePath,
                                                                        photoEntry.imageCaption);
                                                            }
                                                        } else if (photoEntry.path != null) {
                                                            if (Build.VERSION.SDK_INT >= 11) {
                                                                task.executeOnExecutor(
                                                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                                                        photoEntry.path,
                                                                        photoEntry.imageCaption);
                                                            } else {
                                                                task.execute(photoEntry.path,
                                                                        photoEntry.imageCaption);
                                                            }
                                                        }
                                                    }
                                                }, 500);
                                            }
                                        }

                                    });
                            presentFragment(fragment);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            });
            ImageButton contactButton = new ImageButton(getParentActivity());
            contactButton.setImageResource(R.drawable.ic_abd_contact);
            chatAttachButtons.addView(contactButton, LayoutHelper.createLinear(0, LayoutParams.MATCH_PARENT, 20));
            contactButton.setBackgroundResource(R.drawable.bar_selector_style);
            contactButton.setOnClickListener(new OnClickListener() {
                // Contact share: from API 23 the contacts permission is requested first with code
                // 5 and this tap ends. The picker is limited to phone entries and returns with
                // request code 31.
                public void onClick(View v) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (getParentActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
                                    PackageManager.PERMISSION_GRANTED) {
                                getParentActivity().requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 5);
                                return;
                            }
                        }
                        if (Utilities.ownBlockedUsers(jid)) {
                            try {
                                final ArrayList<String> blockedList = ApplicationLoader.getTinyDB().getListString("myblock");
                                AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                                builder.setCancelable(true);
                                builder.setMessage("Are you sure Unblock to " + ContactDatabase.getInstance()
                                        .contactName(jid) + " !");
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (ConnectionManager.getInstance().isAuthenticated()) {
                                            CMMessage message = new CMMessage(blockjid, CMMessage.Type.g);
                                            message.setMessageContent(blockjid);
                                            message.setMessageMediaType(CMMessage.MessageType.unb);
                                            if (blockedList.contains(jid)) {
                                                blockedList.remove(blockedList.indexOf(jid));
                                            }
                                            iBlocked = false;
                                            ApplicationLoader.getTinyDB().putListString("myblock", blockedList);
                                            message.setMessageID(StringUtils.randomString(4));
                                            ConnectionManager.getInstance().sendPacket(message);
                                            muteItemBlocked.setText("Block user");
                                            // The phone content type limits the picker to entries
                                            // with a number, which the result handler reads.
                                            Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                            pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                                            startActivityForResult(pickContactIntent, 31);
                                        } else {
                                            ConnectionManager.getInstance().initPushConnection();
                                            Toast.makeText(ApplicationLoader.applicationContext, "No internet connection.",
                                                    Toast.LENGTH_SHORT).show();
                                            iBlocked = true;
                                        }
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        iBlocked = true;
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                ExceptionHandlers.ServerExceptionNotifier(e);
                            }
                        } else {
                            Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                            startActivityForResult(pickContactIntent, 31);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            });
            ImageButton locationButton = new ImageButton(getParentActivity());
            locationButton.setImageResource(R.drawable.ic_abd_place);
            chatAttachButtons.addView(locationButton, LayoutHelper.createLinear(0, LayoutParams.MATCH_PARENT, 20));
            locationButton.setBackgroundResource(R.drawable.bar_selector_style);
            locationButton.setOnClickListener(new OnClickListener() {
                // Place: stops unless the maps app is installed, asks for fine and coarse location
                // on API 23 and later, then unblocks if needed and opens the picker through
                // sendLocation.
                public void onClick(View v) {
                    if (!isGoogleMapsInstalled()) {
                        return;
                    }
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (getParentActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                                    PackageManager.PERMISSION_GRANTED) {
                                // A permission request ends the tap; the catch covers only the
                                // permission check, so an exception there still lets the tap go
                                // on.
                                getParentActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 4);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                    if (Utilities.ownBlockedUsers(jid)) {

                        try {
                            final ArrayList<String> blockedList = ApplicationLoader.getTinyDB().getListString("myblock");
                            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                            builder.setCancelable(true);
                            builder.setMessage("Are you sure Unblock to " + ContactDatabase.getInstance()
                                    .contactName(jid) + " !");
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (ConnectionManager.getInstance().isAuthenticated()) {
                                        CMMessage message = new CMMessage(blockjid, CMMessage.Type.g);
                                        message.setMessageContent(blockjid);
                                        message.setMessageMediaType(CMMessage.MessageType.unb);
                                        if (blockedList.contains(jid)) {
                                            blockedList.remove(blockedList.indexOf(jid));
                                        }
                                        iBlocked = false;
                                        ApplicationLoader.getTinyDB().putListString("myblock", blockedList);
                                        message.setMessageID(StringUtils.randomString(4));
                                        ConnectionManager.getInstance().sendPacket(message);
                                        muteItemBlocked.setText("Block user");
                                        // The place picker opens only after the unblock succeeds.
                                        sendLocation();
                                    } else {
                                        ConnectionManager.getInstance().initPushConnection();
                                        Toast.makeText(ApplicationLoader.applicationContext, "No internet connection.",
                                                Toast.LENGTH_SHORT).show();
                                        iBlocked = true;
                                    }
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    iBlocked = true;
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    } else {
                        sendLocation();
                    }
                }
            });
            ImageButton documnetButton = new ImageButton(getParentActivity());
            documnetButton.setImageResource(R.drawable.ic_abd_file);
            chatAttachButtons.addView(documnetButton, LayoutHelper.createLinear(0, LayoutParams.MATCH_PARENT, 20));
            documnetButton.setBackgroundResource(R.drawable.bar_selector_style);
            documnetButton.setOnClickListener(new OnClickListener() {
                // Document: the same permission and unblock steps as the gallery, then
                // DocumentSelectActivity through sendDocument.
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getParentActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            getParentActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
                            return;
                        }
                    }

                    if (Utilities.ownBlockedUsers(jid)) {
                        final ArrayList<String> blockedList = ApplicationLoader.getTinyDB().getListString("myblock");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                        builder.setCancelable(true);
                        builder.setMessage("Are you sure Unblock to " + ContactDatabase.getInstance()
                                .contactName(jid) + " !");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (ConnectionManager.getInstance().isAuthenticated()) {
                                    CMMessage message = new CMMessage(blockjid, CMMessage.Type.g);
                                    message.setMessageContent(blockjid);
                                    message.setMessageMediaType(CMMessage.MessageType.unb);
                                    if (blockedList.contains(jid)) {
                                        blockedList.remove(blockedList.indexOf(jid));
                                    }
                                    iBlocked = false;
                                    ApplicationLoader.getTinyDB().putListString("myblock", blockedList);
                                    message.setMessageID(StringUtils.randomString(4));
                                    ConnectionManager.getInstance().sendPacket(message);
                                    muteItemBlocked.setText("Block user");
                                    sendDocument();
                                } else {
                                    ConnectionManager.getInstance().initPushConnection();
                                    Toast.makeText(ApplicationLoader.applicationContext, "No internet connection.",
                                            Toast.LENGTH_SHORT).show();
                                    iBlocked = true;
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                iBlocked = true;
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else {
                        sendDocument();
                    }
                }
            });



            try {
                // Arguments can make this screen send on open: "if" forwards stored packets by id,
                // and "ef" with type 1 pre-fills the input, or with type 2 compresses and sends
                // the image at "path" after 500 ms; other types do nothing.
                if (!TextUtils.isEmpty(forwardMessage)) {
                    if (forwardMessage.equals("if")) {
                        selectedMessagesPacket = getArguments().getStringArrayList("packetIdList");
                        if (selectedMessagesPacket != null && !selectedMessagesPacket.isEmpty()) {
                            sendForwardMessages(selectedMessagesPacket);
                        }
                    } else if (forwardMessage.equals("ef")) {
                        int type = getArguments().getInt("type");
                        if (type == 1) {
                            String text = getArguments().getString("text");
                            chatActivityEnterView.setFieldText(text);
                        } else if (type == 2) {
                            final String path = getArguments().getString("path");
                            if (path != null) {
                                final ImageCopmresserTask task = new ImageCopmresserTask();
                                task.setDelegateCompression(
                                        new ImageCopmresserTask.ImageCompression() {

                                            @Override
                                            public void onImageCompression(String path, String caption,
                                                                           String thumb) {
                                                sendCompressedImage(path, caption, thumb);
                                            }

                                        });
                                AndroidUtilities.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Build.VERSION.SDK_INT >= 11) {
                                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, null);
                                        } else {
                                            task.execute(path, null);
                                        }
                                    }
                                }, 500);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }

        } else {
            // Reused view: detached from its old parent so the caller can attach it again.
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        // Runs on every createView call. When isCooeeUser and heBlocked are both false, a query
        // goes out at once and a new Timer repeats it every 10 s after 100 ms; an earlier Timer is
        // cancelled first so only one polls.
        if (!isCooeeUser) {
            if (!heBlocked) {
                getLastSeen();
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                myTimerTask = new LastSeenTask();
                timer.schedule(myTimerTask, 100, 10000);

            }
        } else {
            // With isCooeeUser true, an individual chat shows a fixed label and a group shows
            // nothing.
            if (StringUtils.isindivisualJid(jid)) {
                lastSeenTextView.setText(" Non Cooee User ");
            } else {
                lastSeenTextView.setText("");
            }
        }

        // Individual chats take their title from the contacts table.
        if (StringUtils.isindivisualJid(jid)) {
            name = ContactDatabase.getInstance().contactName(jid);
            updateTitle();
        }
        // A group in the stored "left" list gets the banner in place of the input bar; the overlay
        // exists here because it was built above.
        if (!StringUtils.isindivisualJid(jid)) {
            if (ApplicationLoader.getTinyDB().getListString("left").contains(jid)) {
                if (bottomOverlayChat != null) {
                    bottomOverlayChat.setVisibility(View.VISIBLE);
                    isValidUser = true;
                    bottomOverlayChatText.setText("You are no longer member of this group.");
                    bottomOverlayChatText.setGravity(Gravity.CENTER);
                    chatActivityEnterView.closeKeyboard();
                    chatActivityEnterView.setVisibility(View.GONE);
                } else {
                    bottomOverlayChat.setVisibility(View.GONE);
                    chatActivityEnterView.openKeyboard();
                    chatActivityEnterView.setVisibility(View.VISIBLE);
                }
            }
        }

        return fragmentView;
    }


    /**
     * Opens DocumentSelectActivity. Each chosen file that exists becomes an fl message with the
     * file name as content and its byte length as size, is stored as message and media row, handed
     * to FileUtils.uploadFile and then added to the roster and the list; missing files are
     * skipped.
     */
    private void sendDocument() {

        DocumentSelectActivity fragment = new DocumentSelectActivity();
        fragment.setDelegate(new DocumentSelectActivity.DocumentSelectActivityDelegate()
        {
            @Override
            public void didSelectFiles(DocumentSelectActivity activity, ArrayList<String> files) {

                try
                {
                    // The picker is closed before the files are looked at, even when the list is
                    // empty or null.
                    activity.finishFragment();

                    if (files == null)
                        return;

                    if (files.isEmpty())
                        return;

                    for (String fileName : files) {

                        CMMessage broadcastMessages = new CMMessage(to, messageType);
                        File documentFile = new File(fileName);

                        if (!documentFile.exists())
                            continue;
                        broadcastMessages.setContactName(name);
                        broadcastMessages.setMessageMine(true);
                        broadcastMessages.setMediaLocalURL(fileName);
                        // Size is the byte length as a string, for example "20480" for a 20 KiB
                        // file.
                        broadcastMessages.setMediaSize("" + documentFile.length());
                        broadcastMessages.setMessageStatus("0");
                        broadcastMessages.setMessageContent(documentFile.getName());
                        broadcastMessages.setMessageFrom(UserConfig.getJid());
                        broadcastMessages.setMessageTime(CMTimeStamp.getCurrentTime());
                        broadcastMessages.setMessageMediaType(CMMessage.MessageType.fl);

                        // Stored as message and media row before upload, so the row exists when
                        // upload events refer to it.
                        MessageDatabase.getInstance().addMessages(broadcastMessages);
                        MessageDatabase.getInstance().addMediaMessage(broadcastMessages);

                        FileUtils.getInstance().uploadFile(broadcastMessages);

                        RosterController.getInstance().updateRoster(broadcastMessages, jid);
                        RosterController.getInstance().updateRosterActive(broadcastMessages, jid);
                        addNewRow(broadcastMessages, jid);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }

            }
        });

        presentFragment(fragment);

    }

    /**
     * Opens LocationActivity; the chosen place becomes an lc message whose location field is the
     * location and raster joined by "|". The packet body carries the encoded map picture when a
     * bitmap came back, while the stored row keeps the location text.
     */
    private void sendLocation()
    {
        LocationActivity fragment = new LocationActivity();
        fragment.setDelegate(new LocationActivity.LocationDelegate()
        {
            @Override
            public void didLocationSelect(String location, String raster, Bitmap bitmap)
            {

                // Both strings are required; a choice without raster sends nothing.
                if (location == null || raster == null)
                    return;

                try
                {
                    if (location != null) {
                        // raster is non-null here, so location always gains a "|" and the raster:
                        // "12.97|77.59" with raster "R" gives "12.97|77.59|R".
                        location += raster == null ? "" : "|" + raster;
                    }


                    if (location != null) {

                        String attach = "";
                        CMMessage broadcastMessages = new CMMessage(to, messageType);
                        broadcastMessages.setMediaUserName(jid);
                        broadcastMessages.setMessageMediaType(CMMessage.MessageType.lc);
                        broadcastMessages.setMessageFrom(UserConfig.getJid());
                        broadcastMessages.setMessageTime(CMTimeStamp.getCurrentTime());

                        broadcastMessages.setMessageMine(true);
                        broadcastMessages.setMessageContent(location);

                        // The bitmap is encoded with ImageResizer.fromBitmapRaster; a null result
                        // leaves the raster unset, and the body set below is then null.
                        if (bitmap != null) {
                            attach = ImageResizer.fromBitmapRaster(bitmap);
                            if (attach != null)
                                broadcastMessages.setRaster(attach);
                        }

                        // The body is switched to the encoded picture for the outgoing packet.
                        broadcastMessages.setMessageContent(null);
                        broadcastMessages.setMessageContent(broadcastMessages.getRaster());
                        broadcastMessages.setLocation(location);


                        // Broadcast: the list's own copy is stored only as a media row with status
                        // "1", and sendBroadCastLocation sends one copy per member.
                        if (jid.startsWith("br_")) {
                            broadcastMessages.setMessageStatus("1");
                            MessageDatabase.getInstance().addMediaMessage(broadcastMessages);
                            sendBroadCastLocation(location, attach);
                        } else {
                            // The packet goes out only when authenticated; offline the rows are
                            // still stored.
                            if (ConnectionManager.getInstance().isAuthenticated()) {
                                ConnectionManager.getInstance().sendPacket(broadcastMessages);
                            }
                            // The chat table keeps "lat|lng|address" as the text, as its readers
                            // take it; the map picture went out as the packet's body.
                            broadcastMessages.setMessageContent(null);
                            broadcastMessages.setMessageContent(location);
                            MessageDatabase.getInstance().addMessages(broadcastMessages);
                            MessageDatabase.getInstance().addMediaMessage(broadcastMessages);
                        }

                        // Roster preview and active state follow the place for both kinds of chat.
                        RosterController.getInstance().updateRoster(broadcastMessages, jid);
                        RosterController.getInstance().updateRosterActive(broadcastMessages, jid);
                        addNewRow(broadcastMessages, jid);
                        // Jumps to the newest row, with the same large negative offset as
                        // onMessageSend.
                        chatListView.setSelectionFromTop(cmMessages.size() - 1, -100000 - chatListView.getPaddingTop());
                        if (jid.startsWith("br_"))
                            RosterController.getInstance().updateBroadcastRoster(broadcastMessages, jid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });

        presentFragment(fragment);

    }

    /**
     * Sends the contact from the launch arguments as a cn message, deriving messageType and to
     * itself because it runs before createView sets them. It is stored before sending, sent only
     * when authenticated, and both fields are emptied so it goes out once.
     */
    private void sendContactInfo()
    {

        try {


            messageType = StringUtils.isindivisualJid(jid) ? CMMessage.Type.g : CMMessage.Type.f;
            to = StringUtils.isindivisualJid(jid) ? jid + UserConfig.getDomainName() : jid
                    + UserConfig.getConference();


            CMMessage broadcastMessages = new CMMessage(to, messageType);
            broadcastMessages.setContactName(contactName);
            broadcastMessages.setMessageMine(true);
            // The number goes into both the mobile numbers and the media URL, as in the
            // picked-contact path of onActivityResultFragment.
            broadcastMessages.setMobileNumbers(contactJid);
            broadcastMessages.setMediaLocalURL(contactJid);
            broadcastMessages.setMessageStatus("0");
            broadcastMessages.setMessageContent(contactName);
            broadcastMessages.setMessageFrom(UserConfig.getJid());
            broadcastMessages.setMessageTime(CMTimeStamp.getCurrentTime());
            broadcastMessages.setMessageMediaType(CMMessage.MessageType.cn);

            MessageDatabase.getInstance().addMessages(broadcastMessages);
            MessageDatabase.getInstance().addMediaMessage(broadcastMessages);

            if (ConnectionManager.getInstance().isAuthenticated())
                ConnectionManager.getInstance().sendPacket(broadcastMessages);

            contactName="";
            contactJid="";


        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }


    }

    /**
     * Swaps the header for the search controls and opens the field; a non-null text is filled in
     * with the cursor at its end. The one caller in this class passes null.
     */
    private void openSearchWithText(String text) {
        avatarContainer.setVisibility(View.GONE);
        headerItem.setVisibility(View.GONE);
        searchItem.setVisibility(View.VISIBLE);
        searchUpItem.setVisibility(View.VISIBLE);
        searchDownItem.setVisibility(View.VISIBLE);


        searchItem.openSearch();

        if (text != null) {
            searchItem.getSearchField().setText(text);
            searchItem.getSearchField().setSelection(searchItem.getSearchField().length());
        }
    }

    /**
     * Each return to the screen checks group membership and block lists again, marks this chat as
     * current in UserConfig, reloads messages, restores avatar and draft, clears notifications and
     * reconnects when credentials exist.
     */
    @Override
    public void onResume()
    {

        super.onResume();
        try
        {
            Log.e("ChatActivity", "onResume");
            // Runs first so the banner and input bar match the stored membership before messages
            // reload.
            checkValidGroupUser();

            // This pass only raises the block flags, never clears them; clearing is left to the
            // unblock dialogs and onBlockedUser.
            ArrayList<String> myBlockList = new ArrayList<>();
            ArrayList<String> youBlockList = new ArrayList<>();

            myBlockList.addAll(ApplicationLoader.getTinyDB().getListString("myblock"));
            youBlockList.addAll(ApplicationLoader.getTinyDB().getListString("youblock"));

            if (StringUtils.isindivisualJid(jid)) {
                temp = jid;
                if (temp.contains(UserConfig.getDomainName()))
                    temp = StringUtils.parseName(jid);

                if (myBlockList.contains(temp))
                    iBlocked = true;

                if (youBlockList.contains(temp))
                    heBlocked = true;
            }




            if (!TextUtils.isEmpty(jid)) {
                // Marks this chat as the open one until onPause clears it.
                UserConfig.setCurrentUserJid(jid);

                totalMessageCount = MessageDatabase.getInstance().getTotalMessageCount(jid);

                Log.e("totalMessageCount", "cmMessages.isEmpty()" + cmMessages.isEmpty() +
                        "chatListView != null" + (chatListView != null) + "cmMessages.size() <= 0" + (cmMessages.size() <= 0));

                // With stored messages, an empty in-memory list is refilled with a 25-row page and
                // a non-empty one goes through readRemainingMessages, which picks up unread
                // messages; with none stored, readRemainingMessages runs as well.
                if (totalMessageCount !=0) {

                    // Search starts again from the current bottom of the list.
                    listViewCurrentPosition = cmMessages.size();

                    if (cmMessages.isEmpty() && chatListView != null && cmMessages.size() <= 0) {

                        cmMessages = MessageDatabase.getInstance().readAllMessages(jid, 25, 1, unreadMessageCount);
                        chatListView.setAdapter(chatAdapter = new ChatAdapter(getParentActivity(), cmMessages));
                        chatAdapter.notifyDataSetChanged();
                        updateTitle();
                        addLoadMoreRow();

                    } else {
                        Log.e("readReessages333", "totalMessageCount" + totalMessageCount);
                        // Clearing the guard lets readRemainingMessages add a fresh load-more row
                        // to the list it rebuilds.
                        isLoadMoreAdded = false;
                        readRemainingMessages();

                    }
                } else {
                    Log.e("readRemainingMessages", "totalMessageCount" + totalMessageCount);
                    readRemainingMessages();
                }




                // Header layout is adjusted before the next draw.
                fixLayout(true);
                // Again after the reload, so that the last message tells why a left group is closed.
                if (ApplicationLoader.getTinyDB().getListString("left").contains(jid))
                    checkValidGroupUser();

                if (chatAdapter != null)
                    chatAdapter.notifyDataSetChanged();

                // A video captured while paused opens in the editor now.
                if (startVideoEdit != null) {
                    openVideoEditor(startVideoEdit);
                    startVideoEdit = null;
                }

                // Avatar: broadcast lists get the broadcast icon and then the image loader;
                // individual chats and groups decode the stored profile bytes, falling back to the
                // avatar or group icon, and groups with no stored bytes go to ImageLoader instead.
                if (avatarImageView != null) {
                    if (jid.startsWith("br_")) {
                        avatarImageView.setImageResource(R.drawable.ic_abd_broadcast);
                        ImageLoader.getInstance().loadImage(jid, R.drawable.ic_abd_broadcast, 1, avatarImageView);

                    } else {

                        if (StringUtils.isindivisualJid(jid)) {
                            try {
                                byte[] buffer = ContactDatabase.getInstance().getProfile(jid);
                                if (buffer != null) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                                    if (bitmap != null)
                                        avatarImageView.setImageBitmap(bitmap);
                                    else
                                        avatarImageView.setImageResource(R.drawable.avatar);
                                } else
                                    avatarImageView.setImageResource(R.drawable.avatar);


                            } catch (Exception e) {
                                avatarImageView.setImageResource(R.drawable.avatar);
                                e.printStackTrace();
                            }
                        } else {

                            try {
                                byte[] buffer = ContactDatabase.getInstance().getProfile(jid);
                                if (buffer != null) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                                    if (bitmap != null)
                                        avatarImageView.setImageBitmap(bitmap);
                                    else
                                        avatarImageView.setImageResource(R.drawable.group_icon);
                                } else {
                                    ImageLoader.getInstance().loadImage(jid, R.drawable.group_icon, 1, avatarImageView);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                avatarImageView.setImageResource(R.drawable.group_icon);
                            }
                        }
                    }
                }

                // Jumps to the newest row after the reload.
                if (cmMessages.size() > 0) {
                    chatListView.setSelection(cmMessages.size() - 1);
                }


                SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
                // An empty field restores the saved draft and deletes it so it is restored once; a
                // field with text keeps it and discards the saved draft. The cursor goes after the
                // first newline: "hi" puts it at -1 + 1 = 0, and "a", newline, "b" puts it at 2.
                if (chatActivityEnterView.getFieldText() == null) {

                    // restore the draft saved in onPause
                    String string = preferences.getString("chat_" + jid, null);
                    if (string != null) {
                        preferences.edit().remove("chat_" + jid).commit();
                        chatActivityEnterView.setFieldText(string);
                        chatActivityEnterView.setSelection(string.indexOf('\n') + 1);
                    }
                } else {
                    preferences.edit().remove("chat_" + jid).commit();
                }
                // Opening the chat clears stored and shown notifications and zeroes the unread
                // counter.
                MessageDatabase.getInstance().deleteNotificationMessage();
                TextMessageNotification.cancel(getParentActivity());
                count="0";
                ContactDatabase.getInstance().clearRosterMessageCounter(jid);
                // The click listeners and long-click flag are set again on each resume.
                if (chatListView != null) {
                    chatListView.setOnItemLongClickListener(onItemLongClickListener);
                    chatListView.setOnItemClickListener(onItemClickListener);
                    chatListView.setLongClickable(true);
                }

                // Group titles are read again from the group-name table.
                if(!StringUtils.isindivisualJid(jid)){
                    updateGroupName();
                }




            }


            // Adjust-resize is requested on the UI thread with tag 1; onFragmentDestroy removes it
            // with the same tag.
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    AndroidUtilities.requestAdjustResize(getParentActivity(), 1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }



        // Marks the app as in the foreground and starts a push connection when not authenticated
        // but a stored user and password exist.
        ApplicationLoader.mainInterfacePaused = false;
        ConnectionManager.getInstance().setAppPaused(false);
        if(!ConnectionManager.getInstance().isAuthenticated()){
            if(UserConfig.getJid()!=null && UserConfig.getPassword()!=null){
                new ApplicationLoader.InitPushconnection().execute();
            }
        }


    }

    /**
     * Saves the draft under "chat_" plus jid, clears the current-chat marker, stops audio, hides
     * the attachment bar and sends a typing close one second later.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {

            Log.e("ChatActivity", "onPause");
            ContactDatabase.getInstance().clearRosterMessageCounter(jid);
            if (chatActivityEnterView != null) {

                // The input bar gets its own pause call before its text is read.
                chatActivityEnterView.onPause();
                // A null field text leaves any earlier draft in place.
                String text = chatActivityEnterView.getFieldText();
                if (text != null) {
                    SharedPreferences.Editor editor = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE).edit();
                    editor.putString("chat_" + jid, text);
                    // commit writes synchronously, so the draft is saved before the screen goes
                    // away.
                    editor.commit();
                }
                // Clears the marker set in onResume.
                UserConfig.setCurrentUserJid(null);
                chatActivityEnterView.setFieldFocused(false);
                MediaController.getInstance().stopAudioPlaying();

                // The bar is hidden directly, and showBottomMediBar then removes the list padding
                // without animating.
                if (bottomMediaBar.getVisibility() == View.VISIBLE) {
                    bottomMediaBar.setVisibility(View.GONE);
                    showBottomMediBar(false, false);
                }
            }

            // Posting the close 1 s after leaving ends any typing state this chat started.
            AndroidUtilities.cancelRunOnUIThread(typingRunnable);
            AndroidUtilities.runOnUIThread(typingRunnable, 1000);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }


    }

    /**
     * Reads the roster's unread count. With unread messages the list is cleared in place, receipts
     * are sent and a page is read with 0 as the third argument; without them a fresh list is read
     * with 1 and the list jumps to its end. A new adapter is set in both cases, and a missing
     * roster row changes nothing.
     */
    private void readRemainingMessages() {
        try {
            RosterDetails rosterDetails = ContactDatabase.getInstance().getRosterInfo(jid);
            if (rosterDetails != null) {
                count = rosterDetails.getCount();
                    Log.e("count", "count" + count);
                    if(count!=null && !count.equals("0"))
                    {


                        cmMessages.clear();
                        Log.e("readRemainingMessages", "readRemainingMessages");
                        MessageDatabase.getInstance().sendReadStatus(jid,count);


                        ArrayList<CMMessage> cmMessageArrayList = MessageDatabase.getInstance().readAllMessages(jid, 25, 0, unreadMessageCount);
                        if (cmMessageArrayList != null && !cmMessageArrayList.isEmpty()) {
                            cmMessages.addAll(cmMessageArrayList);
                        }
                        chatListView.setAdapter(chatAdapter = new ChatAdapter(getParentActivity(), cmMessages));
                        addLoadMoreRow();
                        // The counter is zeroed once the receipts have gone out.
                        ContactDatabase.getInstance().clearRosterMessageCounter(jid);
                    } else {

                        cmMessages = MessageDatabase.getInstance().readAllMessages(jid, 25, 1, unreadMessageCount);
                        chatListView.setAdapter(chatAdapter = new ChatAdapter(getParentActivity(), cmMessages));
                        chatAdapter.notifyDataSetChanged();
                        addLoadMoreRow();
                        if (cmMessages.size() > 0) {
                            chatListView.setSelection(cmMessages.size() - 1);
                        }

                    }

            }
        }catch (Exception e)
        {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Only the header layout is redone on a configuration change; the view tree is kept.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        fixLayout(false);
    }

    /**
     * Adjusts the header just before the next draw through a one-shot pre-draw listener: counter
     * text 18 on landscape phones and 20 otherwise, the avatar block centred vertically, and a
     * status-bar top margin on API 21 and later.
     */
    private void fixLayout(final boolean resume) {
        if (avatarContainer != null) {
            avatarContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (avatarContainer != null) {
                        // Removed first so the listener runs once per fixLayout call.
                        avatarContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    if (!AndroidUtilities.isTablet() && ApplicationLoader.applicationContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        selectedMessagesCountTextView.setTextSize(18);
                    } else {
                        selectedMessagesCountTextView.setTextSize(20);
                    }
                    // Vertical padding centres a 48 dp block in the bar: a 56 dp bar gives (56 -
                    // 48) / 2 = 4 dp above and below.
                    int padding = (AndroidUtilities.getCurrentActionBarHeight() - AndroidUtilities.dp(48)) / 2;
                    if (avatarContainer.getPaddingTop() != padding) {
                        avatarContainer.setPadding(avatarContainer.getPaddingLeft(), padding, avatarContainer.getPaddingRight(), padding);
                    }

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) avatarContainer.getLayoutParams();
                    // The margin is only written when it differs, avoiding a layout pass on every
                    // call.
                    if (layoutParams.topMargin != (Build.VERSION.SDK_INT >= 21 ? AndroidUtilities.statusBarHeight : 0)) {
                        layoutParams.topMargin = (Build.VERSION.SDK_INT >= 21 ? AndroidUtilities.statusBarHeight : 0);
                        avatarContainer.setLayoutParams(layoutParams);
                    }

                    // Tablets pick a back drawable by size and orientation and return false, which
                    // cancels that one draw so the change shows on the next; phones return true
                    // and draw at once.
                    if (AndroidUtilities.isTablet()) {
                        if (AndroidUtilities.isSmallTablet() && ApplicationLoader.applicationContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            actionBar.setBackButtonDrawable(new BackDrawable(false));
                        } else {
                            actionBar.setBackButtonDrawable(new BackDrawable(true));
                        }
                    } else {
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Puts the load-more placeholder at the top when fewer rows are loaded than stored: with 25
     * loaded of 60 stored one is added. isLoadMoreAdded keeps a second call from adding another,
     * and a null jid returns at once.
     */
    private void addLoadMoreRow() {
        try {

            Log.e("addLoadMoreRow", "addLoadMoreRow");

            if (jid == null)
                return;
            totalMessageCount = MessageDatabase.getInstance().getTotalMessageCount(jid);

            Log.e("totalMessageCount", "totalMessageCount" + totalMessageCount +
                    "cmMessages.size()" + cmMessages.size() + "isLoadMoreAdded" + isLoadMoreAdded);

            if (cmMessages.size() < totalMessageCount && !isLoadMoreAdded) {
                Log.e("totalMessageCount22", "totalMessageCount" + totalMessageCount);
                // placeholder row at the top that offers loading older messages
                CMMessage dummyMessage = new CMMessage();
                dummyMessage.setMessageMediaType(CMMessage.MessageType.lm);
                cmMessages.add(0, dummyMessage);
                isLoadMoreAdded = true;
            }
        } catch (Exception e) {

            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

/*
 * Selecting chat messages, the action mode that goes with the selection,
 * and refreshing the visible rows so they show their selected state.
 */

    public void createMenu(View v, boolean single) {
        // Starts action mode from a long-pressed cell. The message comes from whichever cell type
        // the view is, and any other view ends the call; with single false the action bar switches
        // to action mode, and on API 11 and later the action views animate in over 250 ms.
        if (actionBar.isActionModeShowed()) {
            return;
        }
        CMMessage message = null;

        if (v instanceof ChatTextCell) {
            ChatTextCell cell = (ChatTextCell) v;
            message = cell.getCmMessage();
        } else if (v instanceof ChatMediaCell) {
            ChatMediaCell cell = (ChatMediaCell) v;
            message = cell.getCmMessage();
        } else if (v instanceof ChatAudioCell) {
            ChatAudioCell cell = (ChatAudioCell) v;
            message = cell.getCmMessage();
        } else if (v instanceof ContactCell) {
            ContactCell cell = (ContactCell) v;
            message = cell.getCmMessage();
        } else if (v instanceof ChatLocationCell) {
            ChatLocationCell cell = (ChatLocationCell) v;
            message = cell.getCmMessage();
        } else if (v instanceof ChatDocumentCell) {
            ChatDocumentCell cell = (ChatDocumentCell) v;
            message = cell.getCmMessage();
        }
        if (message == null) {
            return;
        }
        if (!single) {
            actionBar.showActionMode();
        }
        if (Build.VERSION.SDK_INT >= 11) {
            AnimatorSetProxy animatorSet = new AnimatorSetProxy();
            ArrayList<Object> animators = new ArrayList<Object>();
            for (int a = 0; a < actionModeViews.size(); a++) {
                View view = actionModeViews.get(a);
                AndroidUtilities.clearDrawableAnimation(view);
                // The first action view slides in from 56 dp to the left; the others grow from a
                // tenth of their height to full height.
                if (a < 1) {
                    animators.add(ObjectAnimatorProxy.ofFloat(view, "translationX", -AndroidUtilities.dp(56), 0));
                } else {
                    animators.add(ObjectAnimatorProxy.ofFloat(view, "scaleY", 0.1f, 1.0f));
                }
            }
            animatorSet.playTogether(animators);
            animatorSet.setDuration(250);
            animatorSet.start();
        }
        // Records the first message's type; later taps only select rows of this type.
        initialMessageType = message.getMediaType().name();
        addToSelectedMessages(message);
        updateActionModeTitle();
        updateVisibleRow();
    }
    
    /**
     * Toggles a tapped row in action mode when its media type matches the one that opened it;
     * other types and unknown views are ignored.
     */
    private void processRowSelect(View view) {
        CMMessage message = null;

        if (view instanceof ChatTextCell) {
            ChatTextCell cell = (ChatTextCell) view;
            String messageType = cell.getCmMessage().getMediaType().name();
            if (!initialMessageType.equals(messageType)) {
                return;
            }
            message = cell.getCmMessage();
        } else if (view instanceof ChatMediaCell) {
            ChatMediaCell cell = (ChatMediaCell) view;
            String messageType = cell.getCmMessage().getMediaType().name();
            if (!initialMessageType.equals(messageType)) {
                return;
            }
            message = cell.getCmMessage();
        } else if (view instanceof ChatAudioCell) {
            ChatAudioCell cell = (ChatAudioCell) view;
            String messageType = cell.getCmMessage().getMediaType().name();
            if (!initialMessageType.equals(messageType)) {
                return;
            }
            message = cell.getCmMessage();
        } else if (view instanceof ChatLocationCell) {
            ChatLocationCell cell = (ChatLocationCell) view;
            String messageType = cell.getCmMessage().getMediaType().name();
            if (!initialMessageType.equals(messageType)) {
                return;
            }
            message = cell.getCmMessage();
        } else if (view instanceof ContactCell) {
            ContactCell cell = (ContactCell) view;
            String messageType = cell.getCmMessage().getMediaType().name();
            if (!initialMessageType.equals(messageType)) {
                return;
            }
            message = cell.getCmMessage();
        } else if (view instanceof ChatDocumentCell) {
            ChatDocumentCell cell = (ChatDocumentCell) view;
            String messageType = cell.getCmMessage().getMediaType().name();
            if (!initialMessageType.equals(messageType)) {
                return;
            }
            message = cell.getCmMessage();
        }

        if (message == null) {
            return;
        }

        addToSelectedMessages(message);

        updateActionModeTitle();
        updateVisibleRow();
        // With exactly one message left in tempInfoList, the info item shows when it was sent by
        // the user, with its id as target whatever its status, and hides otherwise.
        if(!tempInfoList.isEmpty()){
    		if(tempInfoList.size() == 1){
    			if( tempInfoList.get(0).getMessageFrom().equals(UserConfig.getJid())){
    				messageInfoPacketId = tempInfoList.get(0).getMessageID();
    				actionBar.createActionMode().getItem(5).setVisibility(View.VISIBLE);
    			}
    			else{
    				actionBar.createActionMode().getItem(5).setVisibility(View.GONE);
    			}
    		}
    	}
    }
    
    /**
     * Toggles one message in all three collections. Adding a non-text message empties the copyable
     * map, so copy is offered only for all-text selections.
     */
    private void addToSelectedMessages(CMMessage message) {
        if (selectedMessagesIds.containsKey(message.getMessageID())) {
        	tempInfoList.remove(message);
            selectedMessagesIds.remove(message.getMessageID());
            if (message.getMediaType() == CMMessage.MessageType.t) {
                selectedMessagesCanCopyIds.remove(message.getMessageID());
            }
        } else {
            selectedMessagesIds.put(message.getMessageID(), message);
            tempInfoList.add(message);
            if (message.getMediaType() == CMMessage.MessageType.t) {
                selectedMessagesCanCopyIds.put(message.getMessageID(), message);
            } else {
                selectedMessagesCanCopyIds.clear();
            }
        }
        // In action mode an empty selection closes it. The info item shows only when the toggled
        // message is from the user and exactly one message is selected, and its id is kept as
        // target only when the status is not "0".
        if (actionBar.isActionModeShowed()) {
            if (selectedMessagesIds.isEmpty()) {
                actionBar.hideActionMode();
            }
            // Copy, item 1, shows only while at least one text message is selected.
            actionBar.createActionMode().getItem(1).setVisibility(selectedMessagesCanCopyIds.size() != 0 ? View.VISIBLE : View.GONE);
            messageInfoPacketId = null;
            if(message.getMessageFrom() != null){
            	if ( message.getMessageFrom().equals(UserConfig.getJid()) && selectedMessagesIds.size() == 1 ) {
	            	if (message.getMessageStatus() != null && !message.getMessageStatus().equals("0")) {
	            		messageInfoPacketId = message.getMessageID();
	            	}
	            	actionBar.createActionMode().getItem(5).setVisibility(View.VISIBLE);
            	}
            	else {
                    actionBar.createActionMode().getItem(5).setVisibility(View.GONE);
                }
            }else{
            	actionBar.createActionMode().getItem(5).setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Shows the selection count while action mode is up; an empty selection leaves the last number
     * in place.
     */
    private void updateActionModeTitle() {
        if (!actionBar.isActionModeShowed()) {
            return;
        }
        if (!selectedMessagesIds.isEmpty()) {
            selectedMessagesCountTextView.setNumber(selectedMessagesIds.size(), false);
        }
    }
    
    /**
     * Repaints the visible rows to match the selection: selected rows get a translucent highlight
     * and their message is flagged as selected, others are cleared, and outside action mode every
     * row is cleared. A cell with no message in action mode ends the whole pass, leaving later
     * rows as they were.
     */
    private void updateVisibleRow() {
        if (chatListView == null) {
            return;
        }
        try {
            int count = chatListView.getChildCount();
            for (int a = 0; a < count; a++) {
                View view = chatListView.getChildAt(a);
                if (view instanceof ChatTextCell) {
                    ChatTextCell cell = (ChatTextCell) view;

                    if (actionBar.isActionModeShowed()) {
                        if (cell.getCmMessage() == null) {
							return;
						}
						if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                            // 0x6633b5e5 is the translucent highlight colour for a selected row; 0
                            // clears the background.
                            view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                            view.setBackgroundColor(0);
                            cell.setSelectedVisible(false);
                            cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                        view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
            		}
        		} else if(view instanceof ChatAudioCell){
            		ChatAudioCell cell = (ChatAudioCell) view;
            		if (actionBar.isActionModeShowed()) {
            			if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                        	cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                    	cell.setSelectedVisible(false);
                    	cell.getCmMessage().setIsRowSelected(false);
                    }
        		}else if (view instanceof ChatMediaCell){
            		ChatMediaCell cell = (ChatMediaCell) view;
            		if(cell == null) {
						return;
					}
        			// Media cells also take their local file path from the media table and load
        			// the image when the file exists, so a finished download shows without a
        			// reload.
        			if(cell.getCmMessage() == null || cell.getCmMessage().getMediaLocalURL() == null){
        				try {
	            			CMMessage cmM = MessageDatabase.getInstance().getSingleMediaRow(cell.getCmMessage().getMessageID());
	            			if(cmM.getMediaLocalURL() != null) {
	            				cell.getCmMessage().setMediaLocalURL(cmM.getMediaLocalURL());
	            				if (cell.getCmMessage().getMediaType() == CMMessage.MessageType.i) {
		                    		if(new File(cell.getCmMessage().getMediaLocalURL()).exists()){
		                    			ImageLoader.getInstance().loadImage(cell.getCmMessage().getMediaLocalURL(), R.drawable.empty_photo, 3, cell.photoImage);
		                    		}
		                    	}
	            			}
	            		}catch (Exception e) {
	            			e.printStackTrace();
	            		}
        			}else if(cell.getCmMessage().getMessageID() != null && cell.getCmMessage().getMediaLocalURL() != null && cell.getCmMessage().getMediaType() == CMMessage.MessageType.i && cell.photoImage != null){
        				CMMessage cmM = MessageDatabase.getInstance().getSingleMediaRow(cell.getCmMessage().getMessageID());
        				cell.getCmMessage().setMediaLocalURL(cmM.getMediaLocalURL());
            			if(cell.getCmMessage().getMediaLocalURL() == null){
                            if(cmM != null) {
                            	if(cmM.getMediaLocalURL() != null) {
                            		cell.getCmMessage().setMediaLocalURL(cmM.getMediaLocalURL());
                            		if (cell.getCmMessage().getMediaType() == CMMessage.MessageType.i) {
    		                    		if(new File(cmM.getMediaLocalURL()).exists()){
    		                    			ImageLoader.getInstance().loadImage(cell.getCmMessage().getMediaLocalURL(), R.drawable.empty_photo, 3, cell.photoImage);
    		                    		}
    		                    	}
                            	}
                            }
            			}else{
                			if (cell.getCmMessage().getMediaType() == CMMessage.MessageType.i) {
	                    		if(new File(cell.getCmMessage().getMediaLocalURL()).exists()){
	                    			ImageLoader.getInstance().loadImage(cell.getCmMessage().getMediaLocalURL(), R.drawable.empty_photo, 3, cell.photoImage);
	                    		}
	                    	}
            			}
        			}
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                        	cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                        	cell.getCmMessage().setIsRowSelected(false);
            			}
                    } else {
                    	view.setBackgroundColor(0);
                    	cell.getCmMessage().setIsRowSelected(false);
            		}
                    MessageDatabase.getInstance().getSingleMediaRow(cell.getCmMessage().getMessageID());
                } else if (view instanceof ChatLocationCell) {
                    ChatLocationCell cell = (ChatLocationCell) view;
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                            cell.setSelectedVisible(false);
                            cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
                    }
                } else if (view instanceof ContactCell) {
                    ContactCell cell = (ContactCell) view;
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                            cell.setSelectedVisible(false);
                            cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
                    }
                } else if (view instanceof ChatDocumentCell) {
                    ChatDocumentCell cell = (ChatDocumentCell) view;
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                        	cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
                    }
                }
            }
        }catch (Exception e) {
        	e.printStackTrace();
        	ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }
    
    /**
     * The same repaint as updateVisibleRow without the media-path work; it runs on every onScroll
     * callback.
     */
    private void updateRow() {
        if (chatListView == null) {
            return;
        }
        try {
            int count = chatListView.getChildCount();
            for (int a = 0; a < count; a++) {
                View view = chatListView.getChildAt(a);
                if (view instanceof ChatTextCell) {
                    ChatTextCell cell = (ChatTextCell) view;

                    if (actionBar.isActionModeShowed()) {
                        if (cell.getCmMessage() == null) {
							return;
						}
						if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                            view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                            view.setBackgroundColor(0);
                            cell.setSelectedVisible(false);
                            cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                        view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
                    }
                } else if(view instanceof ChatAudioCell){
            		ChatAudioCell cell = (ChatAudioCell) view;
            		if (actionBar.isActionModeShowed()) {
            			if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                        	cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                    	cell.setSelectedVisible(false);
                    	cell.getCmMessage().setIsRowSelected(false);
                    }
        		}else if (view instanceof ChatMediaCell){
            		ChatMediaCell cell = (ChatMediaCell) view;
            		if(cell == null) {
						return;
					}
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                        	cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                        	cell.getCmMessage().setIsRowSelected(false);
            			}
                    } else {
                    	view.setBackgroundColor(0);
                    	cell.getCmMessage().setIsRowSelected(false);
            		}
                } else if (view instanceof ChatLocationCell) {
                    ChatLocationCell cell = (ChatLocationCell) view;
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                            cell.setSelectedVisible(false);
                            cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
                    }
                } else if (view instanceof ContactCell) {
                    ContactCell cell = (ContactCell) view;
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                            cell.setSelectedVisible(false);
                            cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
                    }
                } else if (view instanceof ChatDocumentCell) {
                    ChatDocumentCell cell = (ChatDocumentCell) view;
                    if (actionBar.isActionModeShowed()) {
                    	if(cell.getCmMessage() == null) {
							return;
						}
                        if (selectedMessagesIds.containsKey(cell.getCmMessage().getMessageID())) {
                        	view.setBackgroundColor(0x6633b5e5);
                            cell.setSelectedVisible(true);
                            cell.getCmMessage().setIsRowSelected(true);
                        } else {
                        	view.setBackgroundColor(0);
                        	cell.getCmMessage().setIsRowSelected(false);
                        }
                    } else {
                    	view.setBackgroundColor(0);
                        cell.setSelectedVisible(false);
                        cell.getCmMessage().setIsRowSelected(false);
                    }
                }
            }
        }catch (Exception e) {
        	e.printStackTrace();
        	ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Handles results only with RESULT_OK. Code 13 is a camera photo shown for confirmation, 2 a
     * recorded video sent to the editor, 31 a picked contact sent as cn messages; other codes do
     * nothing.
     */
    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == 13) {
                    // The photo is added to the gallery and shown in CapturedPhotoViewerActivity;
                    // confirming sends it through sendCapturedImage and cancelling calls
                    // removeSelfFromStack.
                    Utilities.addMediaToGallery(currentPicturePath);
                    MediaController.PhotoEntry entry = new MediaController.PhotoEntry(1111, 1111, System.currentTimeMillis(), currentPicturePath, 4);
                    CapturedPhotoViewerActivity captured = new CapturedPhotoViewerActivity(entry);
                    captured.setDelegate(new CapturedPhotoViewerActivity.CapturedPhotoViewerDelegate() {
                        @Override
                        public void actionButtonPressed(boolean canceled) {
                            if (canceled) {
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
                    // A file-scheme URI or no URI means the recorder wrote where it was told, so
                    // the path comes from the URI or from currentPicturePath; other URIs go
                    // through Utilities.getPath, whose failure is ignored. A path still missing
                    // falls back to currentPicturePath when that file exists.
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
                        if (videoPath == null) {
                            if (currentPicturePath != null) {
                                File file = new File(currentPicturePath);
                                if (file.exists()) {
                                    videoPath = currentPicturePath;
                                }
                            }
                        }
                        // The editor is only used from API 16; on earlier devices nothing further
                        // happens.
                        if (Build.VERSION.SDK_INT >= 16) {
                            if (paused) {
                                startVideoEdit = videoPath;
                            } else {
                                openVideoEditor(videoPath);
                            }
                        }
                    } else if (requestCode == 31) {
                        // The contact URI is queried for display name and number; every returned
                        // row becomes its own cn message, with the name as content and the number
                        // as media URL.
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
                                        // Broadcast lists store the message with status "1" or "0"
                                        // by connection and fan it out through
                                        // sendBroadCastContact; other chats send it when
                                        // authenticated and store it.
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
                            // The cursor is closed in finally, so a failure while reading still
                            // releases it.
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

    /**
     * Compresses a confirmed camera photo on a background task, preferring imagePath over path;
     * the task's three result strings go to sendCompressedImage in the order received.
     */
    private void sendCapturedImage(MediaController.PhotoEntry photoEntry) {
        try {
            ImageCopmresserTask imageCopmresserTask = new ImageCopmresserTask();
            imageCopmresserTask.setDelegateCompression(new ImageCopmresserTask.ImageCompression() {
                @Override
                public void onImageCompression(String fullImagePath, String thumbnailImagePath, String caption) {
                    sendCompressedImage(fullImagePath, thumbnailImagePath, caption);
                }
            });
            if (photoEntry.imagePath != null) {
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

    /**
     * Builds an i message for a compressed image, stores it as message and media row, then sends
     * or uploads it. A missing thumbnail, an empty path or a missing file stops it before anything
     * is stored.
     */
    private void sendCompressedImage(String fullImagePath, String thumbnailImagePath, String caption) {
        try {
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
                // setMediaUserName ties the row to this chat, and setGroupUserName records the
                // user as sender.
                cmMessage.setMediaUserName(jid);
                cmMessage.setGroupUserName(UserConfig.getJid());
                cmMessage.setRaster(thumbnailImagePath);
                if (caption != null) {
                    cmMessage.setMediaCapt(caption);
                }
                    cmMessage.setMediaUDStatus(true);
                if (jid.startsWith("br_")) {
                    // For broadcast lists the status records whether the user was online at send
                    // time.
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
                // The file check comes after the fields are set but before storage, so a vanished
                // file leaves no row behind.
                File f = new File(cmMessage.getMediaLocalURL());
                if (!f.exists()) {
                    return;
                }
                MessageDatabase.getInstance().addMessages(cmMessage);
                MessageDatabase.getInstance().addMediaMessage(cmMessage);
                // After storing, the body is set to the thumbnail path for sending.
                cmMessage.setMessageContent(thumbnailImagePath);
                long filesize = f.length();

                // Small images are sent inline as base64, larger ones are uploaded
                if (filesize < 1000) {
                    String raster = null;
                    // A file under 1000 bytes, say 900, is encoded by ImageResizer.convertIntoBase
                    // into the raster; broadcast lists fan it out and other chats send it with a
                    // sender address that includes the domain. Nothing is sent offline or when
                    // encoding fails, but the row is still shown.
                    raster = ImageResizer.convertIntoBase(cmMessage.getMediaLocalURL());
                    if (raster != null) {
                        cmMessage.setRaster(raster);
                        if (ConnectionManager.getInstance().isAuthenticated()) {
                            if(jid.startsWith("br_")){
                                sendBroadCastMessage(cmMessage);
                            }
                            else{
                                cmMessage.setMessageFrom(UserConfig.getJid() + UserConfig.getDomainName());
                                ConnectionManager.getInstance().sendPacket(cmMessage);
                            }
                        }
                    }
                } else
                    FileUtils.getInstance().uploadFile(cmMessage);
                // The row is appended and the list jumps to its end whichever way the image went
                // out.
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
        // The fan-out runs on stageQueue, off the UI thread. Each member the user has not blocked
        // gets its own group-type message addressed to memberJid plus the domain, carrying what a
        // one-to-one place carries. An empty or null member list sends nothing.
        Utilities.stageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    LoadGroupMember loadBroadCastMember = RosterController.getInstance().getLoadGroupMember();
                    if (loadBroadCastMember != null && loadBroadCastMember.getMemberItems() != null && !loadBroadCastMember.getMemberItems().isEmpty()) {
                        for (LoadGroupMember.Item item : loadBroadCastMember.getMemberItems()) {
                            if (!Utilities.ownBlockedUsers(item.getMemberJid())) {
                                CMMessage cmMessage = new CMMessage(item.getMemberJid() + UserConfig.getDomainName(), CMMessage.Type.g);
                                cmMessage.setMediaUserName(jid);
                                cmMessage.setMessageMediaType(CMMessage.MessageType.lc);
                                cmMessage.setMessageFrom(UserConfig.getJid());
                                cmMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                                cmMessage.setMessageMine(true);
                                cmMessage.setRaster(raster);
                                cmMessage.setLocation(location);
                                cmMessage.setMessageContent(raster);
                                // Status "1" is set only after a send; an offline copy keeps the
                                // status a new CMMessage starts with.
                                if (ConnectionManager.getInstance().isAuthenticated()) {
                                    ConnectionManager.getInstance().sendPacket(cmMessage);
                                    cmMessage.setMessageStatus("1");
                                }
                                // The stored row keeps "lat|lng|address" as its text.
                                cmMessage.setMessageContent(null);
                                cmMessage.setMessageContent(location);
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

    /**
     * Fan-out of a shared contact on stageQueue: each member the user has not blocked gets a
     * type-g cn message at memberJid plus domain, status "1" when sent and "0" otherwise, stored
     * as message and media row. An empty or null member list sends nothing.
     */
    private void sendBroadCastContact(String name, String phone) {
        Utilities.stageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    LoadGroupMember loadBroadCastMember = RosterController.getInstance().getLoadGroupMember();
                    if (loadBroadCastMember != null && loadBroadCastMember.getMemberItems() != null && !loadBroadCastMember.getMemberItems().isEmpty()) {
                        for (LoadGroupMember.Item item : loadBroadCastMember.getMemberItems()) {
                            if (!Utilities.ownBlockedUsers(item.getMemberJid())) {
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

    /**
     * Fan-out of a small inline image on stageQueue: each member the user has not blocked gets a
     * type-i copy with the same local file, raster and caption, addressed to memberJid plus domain
     * with a sender that includes the domain; the body is the raster. Copies are stored whether or
     * not they were sent.
     */
    private void sendBroadCastMessage(CMMessage m) {
        Utilities.stageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    LoadGroupMember loadBroadCastMember = RosterController.getInstance().getLoadGroupMember();
                    if (loadBroadCastMember != null && loadBroadCastMember.getMemberItems() != null && !loadBroadCastMember.getMemberItems().isEmpty()) {
                        for (LoadGroupMember.Item item : loadBroadCastMember.getMemberItems()) {
                            if (!Utilities.ownBlockedUsers(item.getMemberJid())) {
                                CMMessage cmMessage = new CMMessage(item.getMemberJid() + UserConfig.getDomainName(), CMMessage.Type.g);
                                cmMessage.setMediaLocalURL(m.getMediaLocalURL());
                                cmMessage.setMessageStatus("0");
                                cmMessage.setMessageMine(true);
                                cmMessage.setMessageFrom(UserConfig.getJid() + UserConfig.getDomainName());
                                cmMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                                cmMessage.setMessageMediaType(CMMessage.MessageType.i);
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

    /**
     * Appends a message to the open list. The roster preview and active state update first; an
     * empty list takes the message directly, otherwise the unread divider is dropped, the message
     * added, receipts sent for any unread count and the counter cleared.
     */
    public void addNewRow(CMMessage msg, String user) {
        Log.e("addNewRow","addNewRow");
        int size = cmMessages.size();
        try {
            RosterController.getInstance().updateRoster(msg, user);
            RosterController.getInstance().updateRosterActive(msg,user);
            if (cmMessages.isEmpty()) {
                cmMessages.add(0, msg);
                if(chatAdapter != null) {
                    chatAdapter.notifyDataSetChanged();
                }
            } else {
                // The unread-divider row, if any, sits just before the last unreadMessageCount
                // messages. With size 8 and unreadMessageCount 3 it is at index 8 - 4 = 4. It is
                // removed before the new message is appended. The check is skipped when
                // unreadMessageCount is not below size.
                if (size > unreadMessageCount && cmMessages.get(size - (unreadMessageCount + 1)).getMediaType() == CMMessage.MessageType.un) {
                    cmMessages.remove(cmMessages.size() - (unreadMessageCount + 1));

                }
                cmMessages.add(msg);
                // The roster row's count decides whether read receipts go out for messages that
                // arrived while the chat is open.
                RosterDetails[] rosterDetails = new RosterDetails[1];
                rosterDetails[0] = new RosterDetails();
                rosterDetails[0] = ContactDatabase.getInstance().getRosterInfo(user);
                count = rosterDetails[0].getCount();

                    if(!TextUtils.isEmpty(user) && !TextUtils.isEmpty(count) && !count.equals("0")){
                        if(!Utilities.otheresBlockedUsers(user)){
                            Log.e("addNewRow","addNewRow");
                        }
                        MessageDatabase.getInstance().sendReadStatus(user, count);
                    }


                ContactDatabase.getInstance().clearRosterMessageCounter(user);
                if(chatAdapter != null) {
                    chatAdapter.notifyDataSetChanged();
                }
            }
            // The list follows the new row only when fewer than 10 rows are below the visible
            // window.
            if (cursorPosition<10) {
                chatListView.setSelectionFromTop(cmMessages.size() - 1, -100000 - chatListView.getPaddingTop());
            }

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }
    /**
     * Opens VideoEditorActivity on the path; when presentFragment refuses, a toast says the video
     * cannot be read.
     */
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
            if (!presentFragment(fragment)) {
                Toast.makeText(getParentActivity(), "This video can not be read.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);

        }
    }
    /**
     * May be called off the UI thread; heBlocked and the header change on it.
     */
    @Override
    public void onBlockedUser(final boolean blocked) {
        Log.e("ChatActivity","onBlockedUser");
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                heBlocked = blocked;
                updateProfile();
            }
        });
    }
    /**
     * Last-seen reply. When both sides block each other the line is blanked; otherwise a reply for
     * this jid sets isClosed from a "closed" status in any letter case and, for individual chats,
     * shows the time formatted by DateUtil. With isCooeeUser true a fixed label is shown instead.
     */
    @Override
    public void onLastSeen(final Long timeStamp, String from, String status) {
        try {
            if(!isCooeeUser) {
                if(Utilities.otheresBlockedUsers(jid) && Utilities.ownBlockedUsers(jid)) {
                    lastSeenTextView.setText("");
                }
                else {
                    try {
                        if (from.equals(jid)) {
                            if (status.equalsIgnoreCase("closed")) {
                                isClosed = true;
                            } else {
                                isClosed = false;
                            }
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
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
    /**
     * A member-added event for this chat runs 100 ms later on the UI thread: if jid is still in
     * the stored "left" list the membership check runs, otherwise the banner goes away and the
     * input bar opens and resumes.
     */
    @Override
    public void onMemberAdded(String memberJid) {
        try {
            Log.e("onMemberAdded","onMemberAdded");
            if (jid.equals(memberJid)) {
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {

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


	/**
	 * Shows or hides the attachment bar, with a 500 ms fade when animate is set. Nothing happens
	 * for users no longer in the group.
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
                // Showing pads the list bottom by 52 dp and, on API 21 and later, scrolls the last
                // row into view after layout.
                chatListView.setPadding(0, 0, 0, AndroidUtilities.dp(52));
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
                        ViewProxy.setAlpha(bottomMediaBar, 0.0f);
                        ObjectAnimatorProxy.ofFloatProxy(bottomMediaBar, "alpha", 1.0f).setDuration(500).start();
                    } else {
                        bottomMediaBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Asking to show a bar that is already visible hides it instead, so show works
                    // as a toggle.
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
            } else {
                // Hiding removes the list padding; the bar is set GONE after the fade ends.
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
	 * Reports whether the maps app package is installed. When it is missing and an activity is
	 * attached, a dialog offers its store listing; the method returns false in that case whichever
	 * button is chosen.
	 */
	public boolean isGoogleMapsInstalled() {
        try {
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
	 * Notification-centre twin of the on_ packet callbacks; each id changes the same state as its
	 * on_ counterpart. For messageState and the file events, args[0] is read as the message id and
	 * args[1] as the chat jid.
	 */
	@Override
	public void didReceivedNotification(int id, Object... args) {
        try {
            // Presence, typing and typing-close events for this jid only redraw the header.
            if (id == MessageNotificationCenter.didReceiveNewPresence) {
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
                String chatJid = args[1].toString();
                String messageId = args[0].toString();
                Log.e("messageState", "messageState " + messageId + "messageState2" + chatJid);
                updateMessageList(messageId, chatJid);
                updateMessageState(messageId, chatJid, 0);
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
                ContactDatabase.getInstance().clearRosterMessageCounter(jid);
                CMMessage cModel = (CMMessage) args[0];
                if (jid.equals(cModel.getMessageFrom())) {
                    if (!tempIddd.equals(cModel.getMessageID())) {
                        addNewRow(cModel, jid);
                        tempIddd = cModel.getMessageID();
                    }
                }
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
                // A group-info message for this group reloads the stored member list into
                // RosterController.
                try {
                    CMMessage cModel = (CMMessage) args[0];
                    if (cModel == null) {
                        return;
                    }
                    if (!StringUtils.isindivisualJid(jid)) {
                        if (jid.equals(cModel.getMessageFrom())) {
                            RosterController.getInstance().setLoadGroupMember(ContactDatabase.getInstance().loadGroupMembers(jid));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            } else if (id == MessageNotificationCenter.didGroupContact) {
                final String currentJid = args[0].toString();
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(currentJid) && !TextUtils.equals(jid, currentJid)) {
                            removeSelfFromStack();
                        }
                    }
                }, 500);
            } else if (id == MessageNotificationCenter.recordStopped) {
                if (to == null) {
                    return;
                }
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
                cmMessages.add(message);

                if (jid.startsWith("br_")) {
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
                            chatListView.setSelectionFromTop(cmMessages.size() - 1, -100000 - chatListView.getPaddingTop());
                        }
                    });
                }
            } else if (id == MessageNotificationCenter.didNotificationSettingChanged) {
                // Flips the mute label and reads the mute record again when this chat's setting
                // changes elsewhere.
                if (muteItemTextView == null) {
                    return;
                }
                if (args[0].toString().equals(jid)) {
                    rosterNotificationDetails = ContactDatabase.getInstance().checkMuted(jid);
                    if (muteItemTextView.getText().toString().equals("Mute")) {
                        muteItemTextView.setText("Cancel mute");
                    } else {
                        muteItemTextView.setText("Mute");
                    }
                }
            } else if (id == MessageNotificationCenter.VideoFileDidLoaded) {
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
                            MediaPlayer mp = MediaPlayer.create(getParentActivity(), Uri.fromFile(cacheFile));
                            // MediaPlayer reports milliseconds, so a 95,400 ms clip is stored as
                            // "95".
                            emojiModel.setMediaDuration(mp.getDuration() / 1000 + "");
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
                ContactDatabase.getInstance().deleteGroupMember(groupDetails);
            } else if (id == MessageNotificationCenter.didReceivedNewMessages) {
                Log.e("didReceivedNewMessages", "didReceivedNewMessages");
                RosterDetails rosterDetails = new RosterDetails();
                rosterDetails = ContactDatabase.getInstance().getRosterInfo(jid);
                ContactDatabase.getInstance().clearRosterMessageCounter(jid);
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
	 * Redraws the header: title, status line and avatar. Individual chats take the title through
	 * updateGroupName, others use name or, when it is empty, the jid.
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
                // The status line is blanked when the other side blocks this user; otherwise any
                // non-empty roster state other than "Online" is shown, and the text turns white
                // unless it mentions typing. An "Online" state leaves whatever text the line
                // already had.
                if (Utilities.otheresBlockedUsers(jid)) {
                    lastSeenTextView.setText("");
                } else {
                    if (onlineStatus != null && !onlineStatus.isEmpty()) {
                        if (!onlineStatus.equals("Online")) {
                            lastSeenTextView.setText(onlineStatus);
                        }
                        if (!onlineStatus.contains("typing")) {
                            lastSeenTextView.setTextColor(Color.parseColor("#ffffff"));
                        }
                    }
                }
                // For type-f chats with no roster state the status line names the creator.
                if (messageType == CMMessage.Type.f) {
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
                // Avatar choice follows onResume, except that individual chats go through
                // ImageLoader unless the other side blocks this user.
                if (avatarImageView != null) {
                    if (jid.startsWith("br_")) {
                        avatarImageView.setImageResource(R.drawable.ic_abd_broadcast);
                        ImageLoader.getInstance().loadImage(jid, R.drawable.ic_abd_broadcast, 1, avatarImageView);
                    } else if (StringUtils.isindivisualJid(jid)) {
                        if (Utilities.otheresBlockedUsers(jid)) {
                            avatarImageView.setImageResource(R.drawable.avatar);
                        } else {
                            avatarImageView.setImageResource(R.drawable.avatar);
                            ImageLoader.getInstance().loadImage(jid, R.drawable.avatar, 1, avatarImageView);
                        }
                    } else {
                        try {
                            byte[] existAvatar = ContactDatabase.getInstance().getProfile(jid);
                            if (existAvatar != null) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(existAvatar, 0, existAvatar.length);
                                if (bitmap != null) {
                                    avatarImageView.setImageBitmap(bitmap);
                                } else {
                                    avatarImageView.setImageResource(R.drawable.group_icon);
                                }
                            } else {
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
	 * Uses the name stored for jid in the group-name table when there is one, else the name field.
	 */
	private void updateGroupName() {
        String cachedName = ContactDatabase.getInstance().loadGroupName(jid);
        if (!TextUtils.isEmpty(cachedName)) {
            nameTextView.setText(cachedName);
        } else {
            nameTextView.setText(name);
        }
	}

    /**
     * Offers delivery choices in a popup anchored at the send button. Internet stores the message
     * with status "0" and sends it when connected; SMS sends it, stores status "5" and texts it
     * through Utilities.sendSMSMessage; the third choice stores it as type st and sends a copy
     * while credits remain.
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
                        // The item title's hash picks a case and equals confirms the exact title:
                        // "Internet" maps to 0, "SMS" to 1, the third title to 2, and any other
                        // title to 65535, which no case handles.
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
                            case 0:
                                cmMessage.setMessageMine(true);
                                cmMessage.setMessageStatus("0");
                                cmMessage.setMessageMediaType(CMMessage.MessageType.t);
                                cmMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                                // The row is appended on the UI thread while storing and sending
                                // go on here.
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
                                // After a choice the send button is reset and the input emptied.
                                ChatActivity.this.chatActivityEnterView.checkSendButton(true, true);
                                ChatActivity.this.chatActivityEnterView.clearMessageEditText();
                                break;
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
                                // With no credits only a toast is shown. With credits and a
                                // connection a fresh st packet with the same id and text is sent
                                // and the count drops by one, so 3 stored credits become 2. With
                                // credits but no connection the menu closes and the input keeps
                                // its text.
                                if (limits <= 0) {
                                    Toast.makeText(ChatActivity.this.getParentActivity(), "Credit messages not available", 0).show();
                                    ChatActivity.this.chatActivityEnterView.checkSendButton(true, true);
                                    ChatActivity.this.chatActivityEnterView.clearMessageEditText();
                                } else if (limits > 0 && ConnectionManager.getInstance().isConnected()) {
                                    CMMessage cMMessage = new CMMessage(ChatActivity.this.to, ChatActivity.this.messageType);
                                    cMMessage.setMessageFrom(UserConfig.getJid());
                                    cMMessage.setMessageID(cmMessage.getMessageID());
                                    cMMessage.setMessageMediaType(CMMessage.MessageType.st);
                                    cMMessage.setMessageContent(cmMessage.getMessageContent());
                                    ConnectionManager.getInstance().sendPacket(cMMessage);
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
                try {
                    // Force the popup to show item icons via the hidden helper.
                    Field declaredField = PopupMenu.class.getDeclaredField("mPopup");
                    declaredField.setAccessible(true);
                    Object obj = declaredField.get(menu);
                    Class[] clsArr = {Boolean.TYPE};
                    obj.getClass().getDeclaredMethod("setForceShowIcon", clsArr).invoke(obj, true);
                } catch (Exception unused) {
                }
                // The menu shows whether or not the icon reflection above worked; a failure there
                // only loses the icons.
                menu.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Finds the adapter row with the same message id, compared without letter case, copies the
     * translated text in and refreshes that row; it stops at the first match.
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
     * Applies a state change to the adapter row whose id matches the first argument. Broadcast
     * rows become "1"; group and individual rows take the second argument as status, and
     * individual image or video rows first take their upload flag and local path from the media
     * table. Only the first match changes.
     */
    private void updateMessageList(String str, String str2) {
        try {
            int count = this.chatListView.getCount();
            for (int i = 0; i < count; i++) {
                CMMessage cMMessage = (CMMessage) this.chatAdapter.getItem(i);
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
     * Pushes a state to the visible cells. With i equal to 0 each cell gets it through its own
     * update method. Otherwise media, audio and document cells get progress: a second argument of
     * "c" for the matching message sets its media flag and, for images, loads the local file.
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
                    // The sender may carry more after "@"; parseName reduces it before comparing
                    // with the user's jid.
                    String jid = chatMediaCell.getCmMessage().getMessageFrom();
                    if (jid.contains("@")) {
                        jid = StringUtils.parseName(chatMediaCell.getCmMessage().getMessageFrom());
                    }
                    // The user's own media gets upload progress; media from others gets a list
                    // refresh and download progress.
                    if (UserConfig.getJid().equals(jid)) {
                        if (str2 == null && TextUtils.isEmpty(str2)) {
                            return;
                        }
                        chatMediaCell.updateFileUploadProgress(str, str2);
                    } else {
                        if (str2 == null && TextUtils.isEmpty(str2)) {
                            return;
                        }
                        this.chatAdapter.notifyDataSetChanged();
                        chatMediaCell.updateFileDownloadProgress(str, str2);
                    }
                } else if (childAt instanceof ChatAudioCell) {
                    ChatAudioCell chatAudioCell = (ChatAudioCell) childAt;
                    if (str2 != null && str2.equals("c") && str != null && chatAudioCell != null && chatAudioCell.getCmMessage() != null && chatAudioCell.getCmMessage().getMessageID().equals(str)) {
                        chatAudioCell.getCmMessage().setMediaUDStatus(true);
                        chatAudioCell.setAudioMessage(chatAudioCell.getCmMessage());
                    }
                    // Audio and document cells follow the same rule: own messages get upload
                    // progress, others get download progress when the state is non-empty.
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

    /**
     * Mute-duration dialog: four choices and a show-notification checkbox that starts checked. OK
     * turns the choice into an end time, stores it with the checkbox as "1" or "0", and sets the
     * label to Cancel mute.
     */
    private void changeNotificationSetting() {
        try {
            String[] strArr = {"8 hours", "1 week", "3 weeks", "until I turn it off"};
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setTitle("Mute duration");
            // Item 1 is shown pre-checked, and pos starts at 1 to match it. Tapping an item
            // changes pos.
            ChatActivity.this.pos = 1;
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
                        // Offsets added to the current UTC time: 28,800,000 ms is 8 hours,
                        // 604,800,000 ms one week and 1,814,400,000 ms three weeks; the last
                        // choice stores Long.MAX_VALUE, a time that never passes.
                        int i2 = ChatActivity.this.pos;
                        if (i2 != 0) {
                            if (i2 != 1) {
                                if (i2 != 2) {
                                    if (i2 == 3) {
                                        this.time = Long.MAX_VALUE;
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
                        // With no jid nothing is stored, though the end time was already computed.
                        if (ChatActivity.this.jid == null) {
                            return;
                        }
                        String str = checkBox.isChecked() ? "1" : "0";
                        if (ChatActivity.this.muteItemTextView != null) {
                            ChatActivity.this.muteItemTextView.setText("Cancel mute");
                        }
                        RosterNotificationDetails rosterNotificationDetails = new RosterNotificationDetails();
                        rosterNotificationDetails.setJid(ChatActivity.this.jid);
                        rosterNotificationDetails.setShowNotification(str);
                        rosterNotificationDetails.setMuteTime(this.time);
                        ContactDatabase.getInstance().changeNotificationMute(rosterNotificationDetails);
                        // The stored record becomes the one the mute menu reads next.
                        ChatActivity.this.rosterNotificationDetails = rosterNotificationDetails;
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

    /**
     * Confirms and deletes the selected messages. Text rows go through deleteParticularMessage and
     * others through deleteImageFromMessageDB, each is removed from the list, and the roster
     * preview moves to the last remaining row, or the one before it when the last is a date row.
     */
    private void deleteSelectedRows() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setTitle("Cooee");
            builder.setMessage("Delete " + this.selectedMessagesIds.size() + " messages?");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Iterator it = ChatActivity.this.selectedMessagesIds.entrySet().iterator();
                    try {
                        while (it.hasNext()) {
                            CMMessage cMMessage = (CMMessage) ((Map.Entry) it.next()).getValue();
                            if (cMMessage != null) {
                                if (cMMessage.getMediaType() != CMMessage.MessageType.t) {
                                    MessageDatabase.getInstance().deleteImageFromMessageDB(cMMessage.getMessageID());
                                } else {
                                    MessageDatabase.getInstance().deleteParticularMessage(cMMessage.getMessageID());
                                }
                                ChatActivity.this.cmMessages.remove(cMMessage);
                            }
                            // Removing through the iterator keeps the walk over the map valid
                            // while it shrinks.
                            it.remove();
                            ChatActivity.this.chatAdapter.notifyDataSetChanged();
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
                                cMMessage.setMessageContent("");
                                cMMessage.setMessageTime(0L);
                                RosterController.getInstance().updateRoster(cMMessage, ChatActivity.this.jid);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                    // Selection and action mode are reset even when a deletion failed.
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
     * Shows the input bar when jid is not in the stored "left" list. Otherwise the banner explains
     * why from the last row: an ml row from the user reads as leaving, any other row as removal;
     * an empty list changes nothing. 8 and 0 are View.GONE and View.VISIBLE.
     */
    private void checkValidGroupUser() {
        try {
            if (!ApplicationLoader.getTinyDB().getListString("left").contains(this.jid)) {
                this.bottomOverlayChat.setVisibility(8);
                this.chatActivityEnterView.openKeyboard();
                this.chatActivityEnterView.setVisibility(0);
            } else if (this.cmMessages != null && !this.cmMessages.isEmpty()) {
                CMMessage cMMessage = this.cmMessages.get(this.cmMessages.size() - 1);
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


    /**
     * Opens a tapped message by type: lc in the maps app, fl in an outside viewer, v in a video
     * player, i in ChatImageActivity, cn in the save-contact dialog, and lm loads 25 more
     * messages.
     */
    private void rowClickEvent(final CMMessage cmMessage, View v) {
        try {
            switch (cmMessage.getMediaType()) {
                case lc:
                    showLocation(cmMessage);
                    break;

                // The MIME type comes from the lower-cased extension, so "report.PDF" gives "pdf"
                // and application/pdf. No extension or an unknown one falls back to text/plain,
                // and a known type with no handler is tried again as text/plain.
                case fl:
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (!TextUtils.isEmpty(cmMessage.getMediaLocalURL())) {
                            File sourceFile = new File(cmMessage.getMediaLocalURL());
                            if (sourceFile.exists()) {
                                String myMime = null;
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

                // Videos play only when the media row says the transfer finished and the file
                // exists.
                case v:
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
                    // Images open only when the local file exists and the media row says the
                    // transfer finished.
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

                // Load more: currentMessages grows by 25 and the list is refilled in place. While
                // totalMessageCount still reaches the new size the placeholder stays and 50 rows
                // read give (50 % 25) + 1 = 1 and selection 26; otherwise the last page is read
                // without a placeholder, and with 60 stored, 60 % 25 = 10 gives selection 9.
                case lm: {
                    currentMessages = currentMessages + 25;
                    if (totalMessageCount >= currentMessages) {
                        ArrayList<CMMessage> tempList = MessageDatabase.getInstance().readAllMessages(jid, currentMessages, 1, unreadMessageCount);
                        cmMessages.clear();
                        int addPosition = (tempList.size() % 25) + 1;
                        cmMessages.addAll(tempList);
                        CMMessage cmMessageNew = new CMMessage();
                        cmMessageNew.setMessageMediaType(CMMessage.MessageType.lm);
                        cmMessages.add(0, cmMessageNew);
                        chatAdapter.notifyDataSetChanged();
                        chatListView.setSelection(addPosition + 25);
                        System.gc();

                    } else {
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
     * Copies each listed packet into this chat through MessageDatabase.sendForwardMessage, stores
     * it, adds media rows for non-text copies, with locations taking their location text as
     * content, and appends it. The caller's list is emptied in finally.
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

    /**
     * Parses the content and starts navigation in the maps app. One "|" gives the numbers on
     * either side; more than one takes the number before the first and the one between the first
     * and second, so "12.97|77.59|R" gives 12.97 and 77.59. Content without "|" or with
     * non-numeric parts ends in the catch.
     */
    private void showLocation(CMMessage params) {
        try {
            if (params.getMessageContent() == null) {
                return;
            }
            Double longitude;
            Double latitude;
            int charCount = 0;
            int index = 0;

            // Counts "|" characters by searching again from just past each hit.
            while (index != -1) {
                index = params.getMessageContent().indexOf("|", index);

                if (index != -1) {
                    charCount += 1;
                    index += 1;

                }
            }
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
            // Restricting the intent to the maps package keeps the navigation URI from going to
            // another app.
            i.setPackage("com.google.android.apps.maps");
            getParentActivity().startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Back closes, in this order, action mode, the input popup, then the attachment bar, returning
     * false after closing one; it returns true when none was open.
     */
    @Override
    public boolean onBackPressed() {
        try {
            Log.e("ChatonBackPressed", "onBackPressed");
            if (actionBar.isActionModeShowed()) {
                selectedMessagesIds.clear();
                tempInfoList.clear();
                selectedMessagesCanCopyIds.clear();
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
     * Removes listeners, stops polling, releases the input bar and the list, and arms a typing
     * close for 30 s later.
     */
    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        try {
            EventDispatcher.removeListeners(this);
            MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.contactsDidLoaded);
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
     * Sends a last-seen query on stageQueue for jid, adding the domain when missing. When the
     * other side blocks this user it blanks the line on the UI thread instead, and without
     * authentication it restarts the push connection and sends nothing.
     */
    private void getLastSeen() {
        Utilities.stageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (Utilities.otheresBlockedUsers(jid)) {
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            lastSeenTextView.setText("");
                        }
                    });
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

    /**
     * Packet twin of didReceivedChatNewMessages, run on the UI thread; an ma event here also
     * reloads the list under a fresh adapter.
     */
    @Override
    public void on_didReceivedChatNewMessages(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("on_didReceivedChatNewMessages", "on_didReceivedChatNewMessages");
                    // set the unread value to zero in database since the chat is open
                    ContactDatabase.getInstance().clearRosterMessageCounter(jid);

                    final CMMessage cmmessage = (CMMessage) args[0];
                    if (jid.equals(cmmessage.getMessageFrom())) {
                        if (!tempIddd.equals(cmmessage.getMessageID())) {
                            addNewRow(cmmessage, jid);
                            tempIddd = cmmessage.getMessageID();
                        }
                    }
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

    /**
     * Typing events for this jid redraw the header on the UI thread.
     */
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

    /**
     * Renames the header when this group's name arrives.
     */
    @Override
    public void on_didLoadGroupName(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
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

    /**
     * A flag of 1 closes this screen.
     */
    @Override
    public void on_closeChats(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args != null && args.length > 0) {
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

    /**
     * args[0] goes in as the id that updateMessageList and updateMessageState match, and args[1]
     * as the state.
     */
    @Override
    public void on_messageState(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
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

    /**
     * Reloads the list under a fresh adapter on the UI thread.
     */
    @Override
    public void on_chatDidCreated(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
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

    /**
     * A finished file updates the stored row and the visible cells' progress, then redraws the
     * list.
     */
    @Override
    public void on_fileDidLoaded(final Object... args) {
        Log.e("on_fileDidLoaded", "on_fileDidLoaded");
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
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

    /**
     * Presence for this jid redraws the header.
     */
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

    /**
     * Upload failure only refreshes the visible cells' progress.
     */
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

    /**
     * Upload progress only refreshes the visible cells.
     */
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
    /**
     * Translated text replaces the matching row's content on the UI thread.
     */
    @Override
    public void on_onTranslation(Object... args) {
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

    /**
     * Runs on the calling thread, unlike its neighbours: a group-info message for this group
     * reloads the stored member list.
     */
    @Override
    public void on_didGroupInfoMessage(Object... args) {
        try {
            CMMessage groupInfoMessage = (CMMessage) args[0];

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

    /**
     * Removes the departed member from the stored group; args[1] is passed to GroupDetails first,
     * as in didReceivedNotification.
     */
    @Override
    public void on_didLeftGroup(Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                String leftMember = args[0].toString();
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

    /**
     * Closes this screen 500 ms later when the event names another chat.
     */
    @Override
    public void on_didGroupContact(Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                final String currentJid = args[0].toString();
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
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

    /**
     * Recorded audio: args[0] becomes the media URL and args[1] the duration. A chat the user
     * blocked sends only after a confirmed unblock while online. Otherwise the row is appended,
     * stored, passed to the roster and uploaded, and the list scrolls to its end after layout.
     */
    @Override
    public void on_recordStopped(Object... args){
        Log.e("Here in record stopped","d stopped");

        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try{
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
                                            // The send inside the Yes handler takes the same steps
                                            // as the unblocked branch below.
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
                                                    RosterController.getInstance().updateBroadcastRoster(chatMessage, jid);
                                                    if (ConnectionManager.getInstance().isAuthenticated()) {
                                                        chatMessage.setMessageStatus("1");
                                                    } else {
                                                        chatMessage.setMessageStatus("0");
                                                    }
                                                }
                                                RosterController.getInstance().updateRoster(chatMessage, jid);
                                                RosterController.getInstance().updateRosterActive(chatMessage, jid);
                                                MessageDatabase.getInstance().addMessages(chatMessage);
                                                MessageDatabase.getInstance().addMediaMessage(chatMessage);
                                                FileUtils.getInstance().uploadFile(chatMessage);

                                                chatListView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        chatListView.setSelectionFromTop(cmMessages.size() - 1, -100000 - chatListView.getPaddingTop());
                                                    }
                                                });
                                            } else {
                                                ConnectionManager.getInstance().initPushConnection();
                                                Toast.makeText(ApplicationLoader.applicationContext, "Failed try again", Toast.LENGTH_SHORT).show();
                                                iBlocked = true;
                                            }
                                        }
                                    });
                            builder.show();
                        } else {
                            // Without an address nothing is built, since to is set in createView.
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
                    if (muteItemTextView==null) {
                        return;
                    }
                    String jid = args[0].toString();
                    if (jid.toString().equals(ChatActivity.this.jid)) {
                        RosterNotificationDetails rosterNotificationDetails = ContactDatabase.getInstance().checkMuted(ChatActivity.this.jid);
                        ChatActivity.this.rosterNotificationDetails = rosterNotificationDetails;
                        String text = muteItemTextView.getText().toString();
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

    /**
     * A prepared video becomes a v message 12 ms later on the UI thread. Duration is MediaPlayer's
     * milliseconds divided by 1000, so 61,000 ms becomes "61"; a failure reading it leaves
     * duration and size unset but the video is still stored and uploaded.
     */
    @Override
    public void on_videoFileDidLoaded(Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String thumbnailPath = args[0].toString();
                    String filePath = args[1].toString();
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
                    try {
                        File file = new File(filePath);
                        MediaPlayer mp = MediaPlayer.create(getParentActivity(), Uri.fromFile(file));
                        int duration = mp.getDuration();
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
                    addNewRow(chatMessage, jid);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);

                }
            }
        }, 12);
    }

    /**
     * Confirms unblocking. On Yes while online, jid leaves the stored list, iBlocked is cleared
     * and an unb packet with a random four-character id goes to blockjid; offline the push
     * connection restarts and the chat stays blocked. The returned iBlocked is read when the
     * dialog opens, before the user answers.
     */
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
                            iBlocked = true;
                            dialog.dismiss();
                        }
                    });
            builder.show();

        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);

        }
        return iBlocked;
    }

    /**
     * Confirms blocking. On Yes while online, jid is added to the stored "myblock" list once, a
     * blck packet with a random four-character id goes to blockjid, iBlocked is set and the label
     * becomes Unblock user; offline only a toast and a push-connection restart follow.
     */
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
                                if (!myBlockedJids.contains(jid)) {
                                    myBlockedJids.add(jid);
                                }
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

    /**
     * Redraws the avatar as onResume does, except that an undecodable individual picture also asks
     * ImageLoader, then refreshes the status line: blank when the other side blocks this user, a
     * new last-seen query otherwise.
     */
    public void updateProfile() {
        if(avatarImageView != null) {
            if (jid.startsWith("br_")) {
                avatarImageView.setImageResource(R.drawable.ic_abd_broadcast);
                ImageLoader.getInstance().loadImage(jid, R.drawable.ic_abd_broadcast, 1, avatarImageView);
            } else {
                if (StringUtils.isindivisualJid(jid)) {
                    try {
                        byte[] profileData = ContactDatabase.getInstance().getProfile(jid);
                        if (profileData != null) {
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
                            ImageLoader.getInstance().loadImage(jid, R.drawable.group_icon, 1, avatarImageView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        avatarImageView.setImageResource(R.drawable.group_icon);
                    }

                }
            }
        }

        if (Utilities.otheresBlockedUsers(jid)) {
            lastSeenTextView.setText("");
        } else {
            getLastSeen();
        }
    }

    /**
     * Reads flings on the list. A vertical fling of more than 120 px at over 200 px/s counts, and
     * one drifting more than 250 px sideways is ignored. An upward fling with the last row visible
     * and action mode closed opens the attachment bar; other flings close it.
     */
    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {

                final int SWIPE_MIN_DISTANCE = 120;
                final int SWIPE_MAX_OFF_PATH = 250;
                final int SWIPE_THRESHOLD_VELOCITY = 200;

                if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // upward swipe
                if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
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
            return false;
        }
    }
}
