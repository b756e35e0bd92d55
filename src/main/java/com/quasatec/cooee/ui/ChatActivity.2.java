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
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.ActionBarMenu;
import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ActionBar.FrameLayoutFixed;
import com.quasatec.cooee.Adapter.ChatAdapter;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.AvatarEventListener;
import com.quasatec.cooee.Model.ImageCopmresserTask;
import com.quasatec.cooee.Model.RosterNotificationDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MediaController;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.RosterController;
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
import java.util.ArrayList;
import java.util.HashMap;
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
 * Chat screen for a single contact, a group, or a broadcast list ("br_" jids). It builds the
 * action bar, the message list, the input field and the attachment bar, and sends messages over
 * the connection.
 */
public class ChatActivity extends BaseFragment implements AvatarEventListener, PacketsRecieverCenter {

    /**
     * Menu ids for the search arrows. They share one id space with the other items handled in
     * onItemClick (-1, 1 to 5, 101 to 106, 404, 500), so they must not clash with those.
     */
    private static final int searchDown = 6;
    private static final int searchUp = 7;

    private String to;
    private String contactJid = "";
    private String contactName = "";
    private String jid;
    private String name;
    private CMMessage.Type messageType;
    /**
     * Page size passed to readAllMessages when loading the conversation.
     */
    private int currentMessages = 25;

    private String blockjid;

    private ChatAdapter chatAdapter;
    private ArrayList<CMMessage> cmMessages = new ArrayList<CMMessage>();
    private LayoutListView chatListView;
    /**
     * Number of rows below the last visible one, recomputed on every scroll.
     */
    private int cursorPosition = 0;

    private EmojiTextView nameTextView;
    private TextView lastSeenTextView;

    private TextView muteItemTextView;

    private RosterNotificationDetails rosterNotificationDetails;

    private CircularImageView avatarImageView;
    private FrameLayout avatarContainer;

    private TextView muteItemBlocked;

    private boolean iBlocked = false;
    private boolean heBlocked = false;
    private long lastTypingTimeSend;
    private MediaController.PhotoEntry photoEntry;
    private int unreadMessageCount = 0;
    private String messageInfoPacketId = null;

    private int listViewCurrentPosition;
    private ActionBarMenuItem searchUpItem;
    private ActionBarMenuItem searchDownItem;
    private ActionBarMenuItem searchItem;
    private ActionBarMenuItem headerItem;
    private NumberTextView selectedMessagesCountTextView;
    private ArrayList<View> actionModeViews = new ArrayList<View>();

    private FrameLayout bottomMediaBar;
    private FrameLayout bottomOverlayChat;
    private TextView bottomOverlayChatText;
    private TempChatActivityEnterView chatActivityEnterView;
    private FrameLayout emptyViewContainer;
    private String currentPicturePath;
    private String forwardMessage;
    private int postitionChat;
    private ArrayList<String> selectedMessagesPacket;
    private ArrayList<CMMessage> tempInfoList = new ArrayList<CMMessage>();
    private HashMap<String, CMMessage> selectedMessagesIds = new HashMap<String, CMMessage>();
    private HashMap<String, CMMessage> selectedMessagesCanCopyIds = new HashMap<String, CMMessage>();
    /**
     * Last popup height seen for popup type 1. It is the media bar margin whenever the keyboard
     * height is 0.
     */
    private int defaultSizeLineCount1 = 0;

    private boolean endReached = false;
    private boolean loading = false;
    private boolean forward_end_reached = true;
    private boolean loadingForward = false;
    private boolean isValidUser = false;
    private boolean isClosed = false;

    LastSeenTask myTimerTask;
    Timer timer;
    Dialog transDialog;
    Boolean isCooeeUser = false;
    AlertDialog.Builder builder = null;
    String isOnOff = "";

    // Periodically refreshes the last-seen status shown under the name.
    class LastSeenTask extends TimerTask {
        @Override
        public void run() {
            getLastSeen();
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // Registered on every call, so this fragment receives packets whether or not the view is
        // new.
        CMPacketListener.getInstance().setInterface(this);
        if (fragmentView == null) {
            try {
                // ADJUST_RESIZE makes the window shrink for the soft keyboard, which the onMeasure
                // keyboard test below depends on.
                getParentActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
            // A contact to share is sent only when both its name and its jid were given.
            if (!TextUtils.isEmpty(contactName) && !TextUtils.isEmpty(contactJid)) {
                sendContactInfo();
            }
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // -1 is the back button. finishFragment is posted to the UI thread, not called
                    // inline.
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
                            // The search continues from the last match. -1 means no further match,
                            // and the position is then left unchanged.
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
                        // Info only opens for a selection with a known messageInfoPacketId. The
                        // selection and action mode are cleared either way.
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
                            // The text is joined in HashMap key order, not in chat order, with one
                            // message per line. With nothing copyable, the clipboard is left
                            // untouched.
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
                                // Below API 11 only the old text-only clipboard exists.
                                if (Build.VERSION.SDK_INT < 11) {
                                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(str);
                                } else {
                                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    android.content.ClipData clip = android.content.ClipData.newPlainText("label", str);
                                    clipboard.setPrimaryClip(clip);
                                }
                            }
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
                            // Packet ids go to the forward screen in HashMap key order.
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
                            // Clears the stored conversation, then reloads the page from the
                            // database and attaches a fresh adapter, so the list shows what is
                            // left.
                            MessageDatabase.getInstance().clearSingleUserConversation(jid);
                            // This empty text message is never stored or sent. It only updates the
                            // roster entry of a non-broadcast chat.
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
                        // The block jid always carries the domain exactly once. Example: "abc"
                        // becomes "abc" + domain, and a jid already containing the domain stays as
                        // it is.
                        if (!jid.contains(UserConfig.getDomainName())) {
                            blockjid = jid + UserConfig.getDomainName();
                        } else {
                            blockjid = jid;
                        }
                        // The list holds bare names, so the check uses parseName. Block is offered
                        // only when the list exists and the name is missing from it. Otherwise
                        // unblock is offered.
                        if (blockedList != null && !blockedList.contains(StringUtils.parseName(blockjid))) {
                            blockUserDialog();
                        } else {
                            unblockUserDialog();
                        }
                    } else if (id == 103) {
                        // The toggle is driven by the item's visible label. The labels set here
                        // and in the menu setup must stay exactly "Mute" and "Cancel mute".
                        if (muteItemTextView != null && muteItemTextView.getText().equals("Mute")) {
                            changeNotificationSetting();
                        } else {
                            try {
                                if (muteItemTextView != null) {
                                    if (rosterNotificationDetails != null) {
                                        if (rosterNotificationDetails.getTone() == null) {
                                            // With no custom tone stored, the whole mute row is
                                            // deleted. With a tone, the row is kept and only the
                                            // mute is cleared.
                                            ContactDatabase.getInstance().deleteMutedNoti(jid);
                                        } else {
                                            // Setting the mute time to 1 puts the expiry in the
                                            // past, so the muted check at menu creation reads it
                                            // as not muted.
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
                        // A contact that is not in the database, or has an empty state, counts as
                        // "off". Any stored value other than "off" counts as "on".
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

                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.x = AndroidUtilities.dp(0);
                        lp.y = AndroidUtilities.dp(80);
                        lp.gravity = Gravity.TOP;
                        // The dialog spans the full width, sits dp(80) below the top, and has a
                        // transparent background. It is placed from the top instead of centred.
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
                                    // Switching on is only acted on when the state is currently
                                    // off. It needs at least one credit.
                                    if (!isOnOff.equals("on")) {
                                        SharedPreferences paypalPreferences = ApplicationLoader.applicationContext
                                                .getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
                                        int cridtsUpdate = paypalPreferences.getInt("PayPalCredits", 0);
                                        if (cridtsUpdate > 0) {
                                            // "on" is saved before the language check. If no
                                            // translation language is stored yet, the language
                                            // picker opens in mode 0 for this jid.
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
                                // Switching off only writes "off" and shows the toast when the
                                // state was on. The dialog closes either way.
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

            avatarContainer = new FrameLayoutFixed(getParentActivity());
            avatarContainer.setBackgroundResource(R.drawable.bar_selector);


            avatarContainer.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), 0);
            // The avatar and title area fills the bar between the 56 dp back button and a 40 dp
            // right margin.
            actionBar.addView(avatarContainer, 0, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.FILL_PARENT, Gravity.LEFT | Gravity.TOP, 56, 0, 40, 0));
            avatarContainer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // No profile screen opens for a group in the "left" list.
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

            // jid decides both the message type and the address: the domain suffix for individual
            // jids, the conference suffix otherwise. The menu setup below reads jid without a null
            // check, so it must be set before this point.
            if (!TextUtils.isEmpty(jid)) {
                messageType = StringUtils.isindivisualJid(jid) ? CMMessage.Type.g : CMMessage.Type.f;
                to = jid + (StringUtils.isindivisualJid(jid) ? UserConfig.getDomainName() : UserConfig.getConference());
                updateTitle();
            }
            ActionBarMenu menu = actionBar.createMenu();

            searchItem = menu.addItem(0, R.drawable.ic_search).setIsChatSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem
                    .ActionBarMenuItemSearchListener() {
                @Override
                public void onSearchExpand() {
                    Log.e("onSearchExpand", "onSearchExpand");
                    // Delayed 300 ms so the search field has expanded before it takes focus and
                    // opens the keyboard.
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
                        // Collapsing the search clears the filter and hides the search arrows. The
                        // menu button comes back only when the input field is empty.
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
                        // Filters the adapter, and stores the same text so rows can mark the
                        // match.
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
            headerItem = menu.addItem(0, R.drawable.menu);
            // Items are added in display order. The ids must match the branches in onItemClick.
            if (searchItem != null) {
                headerItem.addSubItem(101, "Search", 0);
            }
            headerItem.addSubItem(102, "Send preset message", 0);
            // Translation and mute items are left out for broadcast chats.
            if (!jid.startsWith("br_")) {
                headerItem.addSubItem(105, "Translation", 0);
                headerItem.addSubItem(106, "Translation Language", 0);
                rosterNotificationDetails = ContactDatabase.getInstance().checkMuted(jid);
                // Muted while the stored mute time is still now or later. Example: a mute time of
                // 1000 with a current time of 900 gives -100, so the item reads "Cancel mute". A
                // mute time of 1 is always in the past.
                if (rosterNotificationDetails != null && rosterNotificationDetails.getMuteTime() != null &&
                        (CMTimeStamp.getUTCurrentTime(0L) - rosterNotificationDetails.getMuteTime() <= 0)) {
                    muteItemTextView = headerItem.addSubItem(103, "Cancel mute", 0);
                } else {
                    muteItemTextView = headerItem.addSubItem(103, "Mute", 0);
                }
            }
            // Block and unblock are only offered for individual chats. The label follows iBlocked
            // at build time.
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
            actionModeViews.clear();
            final ActionBarMenu actionMode = actionBar.createActionMode();
            actionModeViews.add(actionMode.addItem(4, R.drawable.ic_action_back, R.drawable.bar_selector, null, AndroidUtilities.dp(54)));
            selectedMessagesCountTextView = new NumberTextView(actionMode.getContext());
            selectedMessagesCountTextView.setTextSize(18);
            selectedMessagesCountTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Medium.ttf"));
            selectedMessagesCountTextView.setTextColor(0xffffffff);
            actionMode.addView(selectedMessagesCountTextView, LayoutHelper.createLinear(0, LayoutParams.FILL_PARENT, 1.0f, 35, 0, 0, 0));
            // Swallows touches so taps on the count do not reach the action mode bar.
            selectedMessagesCountTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Action mode ids: 4 exits, 5 info, 1 copy, 2 forward, 3 delete.
            actionModeViews.add(actionMode.addItem(5, R.drawable.ic_action_info, R.drawable.bar_selector, null, AndroidUtilities.dp(54)));
            actionModeViews.add(actionMode.addItem(1, R.drawable.ic_abd_copy, R.drawable.bar_selector, null, AndroidUtilities.dp(54)));
            actionModeViews.add(actionMode.addItem(2, R.drawable.ic_abd_forward, R.drawable.bar_selector, null, AndroidUtilities.dp(54)));
            actionModeViews.add(actionMode.addItem(3, R.drawable.ic_abd_trash, R.drawable.bar_selector, null, AndroidUtilities.dp(54)));


            // Custom root layout. It sizes the message list and the empty view around the input
            // field and any emoji/popup panel, which the stock FrameLayout measuring would not do.
            fragmentView = new SizeNotifierFrameLayout(getParentActivity()) {

                int inputFieldHeight = 0;

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    int heightSize = MeasureSpec
                            .getSize(heightMeasureSpec);
                    setMeasuredDimension(widthSize, heightSize);

                    // Height left for the content, in pixels. Everything in the chat area is
                    // measured against this, not against the raw height.
                    int keyboardSize = heightSize
                            - getPaddingTop();
                    // A keyboard height of dp(20) or less counts as "soft keyboard hidden". In
                    // that case the popup panel below the input field takes up space, so its emoji
                    // padding comes off the content height. With the soft keyboard up, the window
                    // has already been resized by SOFT_INPUT_ADJUST_RESIZE.
                    if (getKeyboardHeight() <= AndroidUtilities.dp(20)) {
                        keyboardSize -= chatActivityEnterView.getEmojiPadding();
                    }
                    int childCount = getChildCount();

                    // The input field is measured before the loop because the list's height
                    // depends on its measured height. The loop skips it so it is not measured
                    // twice.
                    measureChildWithMargins(chatActivityEnterView, widthMeasureSpec,
                            0, heightMeasureSpec, 0);
                    inputFieldHeight = chatActivityEnterView.getMeasuredHeight();
                    for (int i = 0; i < childCount; i++) {
                        View child = getChildAt(i);
                        if (child == null || child.getVisibility() == GONE || child == chatActivityEnterView) {
                            continue;
                        }
                        try {
                            // The list gets the content height minus the input field, plus dp(2)
                            // of overlap, and never less than dp(10). Example: heightSize 1000, no
                            // top padding, keyboard hidden, emoji padding 300, input field 120
                            // gives a list height of 1000 - 300 - 120 + dp(2).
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
                                // The empty view fills the whole content height. onLayout then
                                // moves it up by half the input height so its text looks centred
                                // above the field.
                                child.measure(MeasureSpec.makeMeasureSpec(
                                        widthSize, MeasureSpec.EXACTLY),
                                        MeasureSpec
                                                .makeMeasureSpec(keyboardSize,
                                                        MeasureSpec.EXACTLY)
                                );
                            } else if (chatActivityEnterView.isPopupView(child)) {
                                // Popup panels are measured at exactly the height in their own
                                // layout params, whatever the space left.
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
                    final int count = getChildCount();
                    // Same hidden-keyboard test as in onMeasure. Both places must agree, or
                    // children are measured for one space and placed in another.
                    int paddingBottom = getKeyboardHeight() <= AndroidUtilities.dp(20) ? chatActivityEnterView.getEmojiPadding() : 0;
                    // Clips drawing at the popup padding, so the bottom strip is kept for the
                    // popup panel.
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

                        int gravity = lp.gravity;
                        // -1 is FrameLayout's "unspecified gravity", which is treated as top-left
                        // as in a plain FrameLayout.
                        if (gravity == -1) {
                            gravity = Gravity.TOP | Gravity.LEFT;
                        }

                        final int absoluteGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                        final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

                        switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                            case Gravity.CENTER_HORIZONTAL:
                                // Horizontal centre example: r - l = 1080 and width 400 give
                                // childLeft = 340, then shifted by leftMargin - rightMargin.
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

                        switch (verticalGravity) {
                            case Gravity.TOP:
                                childTop = lp.topMargin + getPaddingTop();
                                break;
                            case Gravity.CENTER_VERTICAL:
                                // Vertical positions use b - paddingBottom as the bottom edge, so
                                // bottom- and centre-aligned children sit above the popup area,
                                // not behind it.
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
                        if (child == emptyViewContainer) {
                            // Raises the empty-state text by half the input field height so it
                            // centres in the visible chat area.
                            childTop -= inputFieldHeight / 2;
                        } else if (chatActivityEnterView.isPopupView(child)) {
                            // Popup panels always start right under the input field, whatever
                            // their gravity.
                            childTop = chatActivityEnterView.getBottom();
                        }
                        child.layout(childLeft, childTop, childLeft + width, childTop + height);
                    }

                    // Runs after every layout pass so listeners see the new height once the
                    // children are in place.
                    notifyHeightChanged();
                }
            };
            SizeNotifierFrameLayout contentView = (SizeNotifierFrameLayout) fragmentView;
            contentView.setBackgroundImage(ApplicationLoader.getCachedWallpaper());

            emptyViewContainer = new FrameLayout(getParentActivity());
            // Starts invisible. The list shows it through setEmptyView only when the adapter is
            // empty.
            emptyViewContainer.setVisibility(View.INVISIBLE);
            contentView.addView(emptyViewContainer, LayoutHelper.createFrame(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            emptyViewContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching the empty area hides the media bar on press and shows it on
                    // release. Both events are consumed.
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

            chatListView = new LayoutListView(getParentActivity());
            chatListView.setDivider(null);
            chatListView.setSelector(new ColorDrawable(0));
            chatListView.setEmptyView(emptyViewContainer);
            chatListView.setOnItemLongClickListener(onItemLongClickListener);
            chatListView.setOnItemClickListener(onItemClickListener);
            contentView.addView(chatListView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            cmMessages = MessageDatabase.getInstance().readAllMessages(jid, currentMessages, 1,
                    unreadMessageCount);
            chatListView.setAdapter(chatAdapter = new ChatAdapter(getParentActivity(), cmMessages));
            // The load-more row is added after the adapter is attached and before jumping to the
            // newest message.
            addLoadMoreRow();
            // Opens at the newest message. An empty conversation keeps the default position.
            if (cmMessages.size() > 0) {
                chatListView.setSelection(cmMessages.size() - 1);
            }
            chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    // Visible rows refresh when scrolling stops or a fling starts, not on every
                    // scroll step.
                    if (i == SCROLL_STATE_IDLE) {
                        updateVisibleRow();
                    } else if (i == SCROLL_STATE_FLING) {
                        updateVisibleRow();
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (visibleItemCount > 0) {
                        // Example: 50 rows, first visible 30, 15 visible gives cursorPosition 5.
                        cursorPosition = totalItemCount - (firstVisibleItem + visibleItemCount);
                        if (firstVisibleItem <= 10 && !endReached && !loading) {
                            loading = true;
                        }
                        loadingForward = false;
                        // loadingForward is true exactly when the last row is on screen.
                        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                            loadingForward = true;
                            if (!forward_end_reached && !loadingForward) {
                                loadingForward = true;
                            }
                        }


                    }
                    updateRow();
                }
            });

            MyGestureDetector myGestureDetector = new MyGestureDetector();
            final GestureDetector gestureDetector = new GestureDetector(getParentActivity(), myGestureDetector);
            chatListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (gestureDetector != null) {
                        gestureDetector.onTouchEvent(event);
                    }
                    // Returning false lets the list keep its own scrolling and item clicks after
                    // the gesture detector has seen the event.
                    return false;
                }
            });
            chatActivityEnterView = new TempChatActivityEnterView(getParentActivity(), contentView,
                    this);
            // Inserted one position before the current last child, not appended. Children added
            // later, such as the bottom overlay and the media bar, draw above it.
            contentView.addView(chatActivityEnterView, contentView.getChildCount() - 1, LayoutHelper.createFrame(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            chatActivityEnterView.setDelegate(new TempChatActivityEnterView.ChatActivityEnterViewDelegate() {
                CMMessage cmMessage;

                @Override
                public void onMessageSend(String message) {

                    try {
                        Log.e("onMessageSend", "" + message);
                        // A contact blocked by this user cannot be messaged. The unblock dialog is
                        // shown instead, and nothing is stored or sent.
                        if (Utilities.ownBlockedUsers(jid)) {
                            unblockUserDialog();
                            return;
                        }
                        // When connected, every send first sends a separate packet carrying a
                        // ChatClose extension to the same address. If offline, only the message
                        // itself is built.
                        if (ConnectionManager.getInstance().isAuthenticated()) {
                            CMMessage extensionMessage = new CMMessage(to, messageType);
                            extensionMessage.addExtension(new ChatClose());
                            ConnectionManager.getInstance().sendPacket(extensionMessage);
                        }
                        // Built for every chat type. The branches below decide whether it is sent,
                        // stored, or passed to offlineDialog.
                        cmMessage = new CMMessage(to, messageType);
                        cmMessage.setMessageContent(message);
                        cmMessage.setMessageMediaType(CMMessage.MessageType.t);
                        cmMessage.setMessageFrom(UserConfig.getJid());
                        // Broadcast chats (jid starting with "br_") store one local copy under the
                        // broadcast jid. The real sends go out on the stage queue, one per member.
                        if (jid.startsWith("br_")) {
                            cmMessage.setMessageMine(true);
                            if (ConnectionManager.getInstance().isAuthenticated()) {
                                // Status records whether the connection was authenticated at send
                                // time: "1" if it was, "0" if not. The same rule holds in every
                                // send branch below.
                                cmMessage.setMessageStatus("1");
                            } else {
                                cmMessage.setMessageStatus("0");
                            }
                            cmMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                            MessageDatabase.getInstance().addMessages(cmMessage);
                            // The per-member sends and database writes run on stageQueue, off the
                            // UI thread. The local row and the input field are updated at once,
                            // without waiting for them.
                            Utilities.stageQueue.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        LoadGroupMember loadGroupMember = RosterController.getInstance()
                                                .getLoadGroupMember();
                                        // With no member list, or an empty one, only the local
                                        // broadcast copy exists. Nothing goes out.
                                        if (loadGroupMember != null) {
                                            if (loadGroupMember.getMemberItems() != null && !loadGroupMember.getMemberItems().isEmpty()) {
                                                for (LoadGroupMember.Item item : loadGroupMember.getMemberItems()) {
                                                    // Each member gets its own message to member jid +
                                                    // domain. It is stored and added to that member's
                                                    // roster entry, so it also shows in the one-to-one
                                                    // chat.
                                                    cmMessage = new CMMessage(item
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

                            // Updates the roster entry of the broadcast itself, then shows the row
                            // and clears the input.
                            RosterController.getInstance().updateRoster(cmMessage, jid);
                            addNewRow(cmMessage, jid);
                            chatActivityEnterView.clearMessageEditText();
                            // The large negative offset pins the list to its bottom edge. The
                            // newest row is then fully shown even when it is taller than the list.
                            chatListView.setSelectionFromTop(cmMessages.size() - 1, -100000
                                    - chatListView.getPaddingTop());
                        } else {
                            // Stored credit count read from the "MyPrefs" preferences. Missing
                            // means 0.
                            SharedPreferences paypalPreferences = ApplicationLoader.applicationContext
                                    .getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
                            int cridtsUpdate = paypalPreferences.getInt("PayPalCredits", 0);
                            Log.e("isClosed 1", "isClosed 1" + isClosed);
                            // An individual chat marked closed always goes through offlineDialog,
                            // whatever the credit count.
                            if (isClosed && StringUtils.isindivisualJid(jid)) {
                                offlineDialog(cmMessage, cridtsUpdate);
                            } else if (TextUtils.isEmpty(RosterController.getInstance().getRosterState(jid))
                                    && TextUtils.isEmpty(RosterController.getInstance().getAwayRoster(jid))
                                    && StringUtils.isindivisualJid(jid)) {
                                // An individual contact with neither a roster state nor an away
                                // state is sent to plainly only when no credits remain. With
                                // credits left, offlineDialog decides.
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
                                // Every other case (groups, and contacts with a known state) sends
                                // right away when connected. Otherwise it stores the message as
                                // unsent.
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
                            // At most one typing notice per 3000 ms. The timestamp is updated
                            // before the jid checks, so a skipped notice also starts a new 3 s
                            // window.
                            if (lastTypingTimeSend < System.currentTimeMillis() - 3000) {
                                lastTypingTimeSend = System.currentTimeMillis();
                                if (!TextUtils.isEmpty(jid)) {
                                    // Broadcast chats never send typing notices.
                                    if (jid.startsWith("br_")) {
                                        return;
                                    } else if (StringUtils.isindivisualJid(jid)) {
                                        // In an individual chat, no typing notice goes to a
                                        // contact this user has blocked.
                                        if (!iBlocked) {
                                            CMMessage chat = new CMMessage(to, messageType);
                                            chat.addExtension(new Chat());
                                            ConnectionManager.getInstance().sendPacket(chat);
                                            // Cancel first, then repost, so only one
                                            // typingRunnable is ever pending. It fires 30 s after
                                            // the last notice sent.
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
                    // Keeps the media bar just above the open keyboard or popup for popup types 1
                    // to 4. Any other nonzero type leaves the margin as it is.
                    int keyboardSizeWithEmoji = keyboardSize;
                    if (keyboardSize != 0) {
                        if (PopupKeyboardType == 1) {
                            // Only a type-1 height is remembered. When the size drops to 0, this
                            // value comes back as the margin, so the bar stays where the type-1
                            // panel was. It is 0 until a type-1 height has been seen.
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

                        // Keyboard closed: restore the last type-1 height, not 0.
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
                        // Same margin rules as onHeightChanged, run on every text change of the
                        // input field.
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
                            // With no generated file, no output URI is passed and
                            // currentPicturePath keeps its earlier value.
                            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
                            currentPicturePath = image.getAbsolutePath();
                        }
                        // Request code 13 is what the camera result comes back with.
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
            // Hidden until a group turns out to be left. Then it replaces the input field with a
            // 48 dp notice.
            bottomOverlayChat = new FrameLayout(getParentActivity());
            bottomOverlayChat.setBackgroundColor(0xfffbfcfd);
            bottomOverlayChat.setVisibility(View.INVISIBLE);
            contentView.addView(bottomOverlayChat, LayoutHelper.createFrame(LayoutParams.FILL_PARENT, 48, Gravity.BOTTOM));
            bottomOverlayChatText = new TextView(getParentActivity());
            bottomOverlayChatText.setTextSize(1, 18);
            bottomOverlayChatText.setTextColor(0xff3e6fa1);
            bottomOverlayChat.addView(bottomOverlayChatText, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));


            bottomMediaBar = new FrameLayout(getParentActivity());
            bottomMediaBar.setBackgroundColor(Color.parseColor("#FF80CBC4"));
            bottomMediaBar.setVisibility(View.GONE);
            // Added at the end so the media bar draws above every other child. The 48 bottom
            // margin is only a start value. onHeightChanged and onTextChanged replace it with the
            // keyboard or popup height.
            contentView.addView(bottomMediaBar, contentView.getChildCount(), LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, 48, Gravity.BOTTOM, 0,
                    0, 0, 48));
            LinearLayout chatAttachButtons = new LinearLayout(getParentActivity());
            // Five buttons with weight 20 each fill the weight sum of 100 in equal shares.
            chatAttachButtons.setWeightSum(100);
            chatAttachButtons.setOrientation(LinearLayout.HORIZONTAL);
            bottomMediaBar.addView(chatAttachButtons, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            ImageButton videoButton = new ImageButton(getParentActivity());
            videoButton.setImageResource(R.drawable.ic_abd_video);
            chatAttachButtons.addView(videoButton, LayoutHelper.createLinear(0, LayoutParams.MATCH_PARENT, 20));
            videoButton.setBackgroundResource(R.drawable.bar_selector_style);

            videoButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Attaching to a contact this user has blocked first asks to unblock. The
                    // attachment flow only runs after a successful unblock.
                    if (Utilities.ownBlockedUsers(jid)) {
                        try {
                            final ArrayList<String> blockedList = ApplicationLoader.getTinyDB().getListString("myblock");
                            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                            builder.setCancelable(true);
                            builder.setMessage("Are you sure Unblock to " + ContactDatabase.getInstance()
                                    .contactName(jid) + " !");
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The unblock only happens while connected. It removes jid
                                    // from "myblock", saves the list, and sends an unblock packet
                                    // with a random 4-character id. Then the original attachment
                                    // action continues.
                                    if (ConnectionManager.getInstance().isAuthenticated()) {
                                        CMMessage message = new CMMessage(blockjid, CMMessage.Type.g);
                                        message.setMessageContent(blockjid);
                                        message.setMessageMediaType(CMMessage.MessageType.unb);
                                        if (blockedList.contains(jid)) {
                                            blockedList.remove(blockedList.indexOf(jid));
                                        }
                                        iBlocked = false;
                                        ApplicationLoader.getTinyDB().putListString("myblock", blockedList);
                                        // Every unblock packet gets a fresh random 4-character id.
                                        message.setMessageID(StringUtils.randomString(4));
                                        ConnectionManager.getInstance().sendPacket(message);
                                        muteItemBlocked.setText("Block user");

                                        try {
                                            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                            File video = Utilities.generateVideoPath();
                                            if (video != null) {
                                                // The output file is only passed on API 18 and
                                                // above. Below that the capture app picks its own
                                                // location, yet currentPicturePath still holds the
                                                // generated path.
                                                if (Build.VERSION.SDK_INT >= 18) {
                                                    takeVideoIntent
                                                            .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(video));
                                                }
                                                // 1024 * 1024 * 1536 bytes is 1,610,612,736 (1.5
                                                // GiB). The L suffix makes the extra a long, the
                                                // type this MediaStore key is read as.
                                                takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024 * 1536L);
                                                currentPicturePath = video.getAbsolutePath();
                                            }
                                            // Request code 2 is what the video capture result
                                            // comes back with.
                                            startActivityForResult(takeVideoIntent, 2);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ExceptionHandlers.ServerExceptionNotifier(e);
                                        }
                                    } else {
                                        // Offline: a reconnect is started, the contact stays
                                        // blocked, and the attachment is dropped.
                                        ConnectionManager.getInstance().initPushConnection();
                                        Toast.makeText(ApplicationLoader.applicationContext, "Failed try again",
                                                Toast.LENGTH_SHORT).show();
                                        iBlocked = true;
                                    }
                                    dialog.dismiss();
                                }
                            });
                            // Declining keeps the contact blocked.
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
                public void onClick(View v) {
                    try {
                        // On API 23 and above, a missing permission only triggers the request and
                        // returns. The user has to tap again after granting.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (getParentActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                    PackageManager.PERMISSION_GRANTED) {
                                // Request code 4 is also used by the location and document
                                // buttons. Their permission results cannot be told apart by code
                                // alone.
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
                                                            if (photos == null || photos.isEmpty()) {
                                                                return;
                                                            }
                                                            for (Map.Entry<Integer, MediaController.PhotoEntry> entry : photos
                                                                    .entrySet()) {
                                                                final MediaController.PhotoEntry photoEntry = entry
                                                                        .getValue();
                                                                // A new compressor task for every photo, because an
                                                                // AsyncTask instance can only be executed once.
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
                                                                // Starts after a 500 ms delay on the UI thread. On
                                                                // API 11 and above it uses the thread pool, so
                                                                // several photos compress in parallel instead of one
                                                                // by one on the default serial executor.
                                                                AndroidUtilities.runOnUIThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // imagePath wins over path. An entry with neither is
                                                                        // skipped without a message.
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
                                            Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                            pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                                            // Request code 31 is what the picked-contact result
                                            // comes back with.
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
                public void onClick(View v) {
                    // Returns silently when the maps check fails. There is no message and no
                    // permission request.
                    if (!isGoogleMapsInstalled()) {
                        return;
                    }
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (getParentActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                                    PackageManager.PERMISSION_GRANTED) {
                                // Requests fine and coarse location together under code 4. If the
                                // check itself throws, the code goes on to the block check and
                                // sends anyway.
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
                // Start-up arguments. With "if", the packet ids in "packetIdList" are forwarded at
                // once. With "ef", "type" 1 pre-fills the input with "text", and "type" 2
                // compresses and sends the image at "path" with no caption.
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
                            // A null path sends nothing.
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
            // On reuse the view may still be attached to its old parent. A view can have only one
            // parent, so it is detached before being returned.
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        // Last-seen polling only starts when isCooeeUser is false and the contact has not blocked
        // this user. Otherwise the label is fixed text, and for groups it is empty.
        if (!isCooeeUser) {
            if (!heBlocked) {
                getLastSeen();
                if (timer != null) {
                    timer.cancel();
                }
                // Any earlier timer is cancelled first, so recreating the view never leaves two
                // last-seen pollers running.
                timer = new Timer();
                myTimerTask = new LastSeenTask();
                // First refresh after 100 ms, then every 10 s. Timer tasks run on the timer's own
                // background thread, not the UI thread.
                timer.schedule(myTimerTask, 100, 10000);

            }
        } else {
            if (StringUtils.isindivisualJid(jid)) {
                lastSeenTextView.setText(" Non Cooee User ");
            } else {
                lastSeenTextView.setText("");
            }
        }

        // Individual chats always take their title from the contact database. This overrides any
        // name passed in, on every createView.
        if (StringUtils.isindivisualJid(jid)) {
            name = ContactDatabase.getInstance().contactName(jid);
            updateTitle();
        }
        if (!StringUtils.isindivisualJid(jid)) {
            // For a group this user has left, the bottom overlay replaces the input field.
            // isValidUser is set, which disables several menu actions.
            if (ApplicationLoader.getTinyDB().getListString("left").contains(jid)) {
                if (bottomOverlayChat != null) {
                    bottomOverlayChat.setVisibility(View.VISIBLE);
                    // isValidUser true means "chat closed for input". The preset message,
                    // wallpaper, clear chat and translation items all return early on it.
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
}
