/*
 * Shows the list of conversations (single chats, groups and rows whose jid starts with "br_") in a
 * LayoutListView backed by MessagesAdapter, with a search field in the action bar that filters the
 * adapter. Tapping a row opens ChatActivity for that row; a long press opens an options dialog
 * whose labels are kept in the field list and later read by addContactOrInfo and deleteChat. The
 * fragment registers with EventDispatcher and MessageNotificationCenter in onFragmentCreate and
 * removes the same registrations in onFragmentDestroy. Most callbacks hop to the UI thread, call
 * ContactDatabase.getAllContacts and/or getAllRosters, and then call notifyDataSetChanged. Rows
 * are looked up by position in the shared RosterController.rosterDetailsArrayList, so that list
 * and the adapter rows must stay in the same order.
 */
package com.quasatec.cooee.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ActionBar.MenuDrawable;
import com.quasatec.cooee.Adapter.MessagesAdapter;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.AvatarEventListener;
import com.quasatec.cooee.Model.EventDispatcher;
import com.quasatec.cooee.Model.GroupDetails;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.LayoutListView;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.LeftGroup;
import com.quasatec.cooee.messenger.UserConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.LoadGroupMember;
import org.jivesoftware.smack.util.StringUtils;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Receives events through four callback interfaces. Many of the interface methods are left empty
 * because only roster, presence, typing, message, avatar and connection events change this screen.
 */
public class MessagesActivity extends BaseFragment implements AvatarEventListener, PacketsRecieverCenter, MessageNotificationCenter.NotificationCenterDelegate, ActivityCompat.OnRequestPermissionsResultCallback {


    /**
     * Null until createView builds the view tree. updateVisibleRow checks for null, but onPause
     * reads it directly, so onPause relies on createView having run first.
     */
    private LayoutListView listView;
    /**
     * Registered as the list's empty view, so it shows "No chats available" whenever the adapter
     * reports no rows.
     */
    private TextView emptyTextView;
    /**
     * Null until createView runs. Most callbacks check it before notifying; the typing handlers
     * call notifyData on it inside a try block, so a null adapter there ends in the catch and is
     * reported.
     */
    private MessagesAdapter mAdapter;
    private ActionBarMenuItem searchItem;
    /**
     * contactName and contactJid are copied from the fragment arguments in createView. A row tap
     * forwards them to ChatActivity, and onPause resets both to "".
     */
    private String contactName = "";
    private String contactJid = "";
    /**
     * Jid of the row whose "Add to contacts" option launched the contacts editor.
     * onActivityResultFragment reads it and sets it back to null on every path, so each editor
     * launch pairs with one result.
     */
    private String currentJid = null;
    /**
     * Option labels of the most recent long-press dialog. addContactOrInfo and deleteChat compare
     * entries of this array by text ("Add to contacts", "View info", "Exit Group" and so on), so
     * renaming a label here means renaming it in those methods too.
     */
    private String[] list = null;
    /**
     * Set when the "sms" argument is true. While set, avatar events skip the roster reload.
     * onResume always clears it.
     */
    private boolean fromssms = false;
    /**
     * Row index of the last tap or long press. A tap passes it to ChatActivity as "position".
     */
    private int positionMessageActivty = 0;

    /**
     * Scroll state of the list, saved in onPause and restored in onResume so returning to the
     * screen keeps the scroll position.
     */
    private Parcelable state;
    /**
     * Per-instance guard so that on_contactsDidLoaded calls Utilities.refreshContacts only on the
     * first delivery.
     */
    private boolean isContactLoaded = false;

    /**
     * Built by sortMemberList: named members first, number-only names next, the user's own entry
     * last. deleteChat passes the jid of its first element to LeftGroup.
     */
    private ArrayList<LoadGroupMember.Item> memberList;

    /**
     * Used by both permission requests. onRequestPermissionsResultFragment does not compare
     * requestCode against it.
     */
    private static final int PERMISSION_REQUEST_CODE = 5;


    public interface MessagesActivityDelegate {
        void didSelectDialog(MessagesActivity fragment, long dialog_id, boolean param);
    }

    /**
     * The Bundle is kept by BaseFragment and read through getArguments in createView, which looks
     * for the keys "sms", "contactName" and "contactJid".
     */
    public MessagesActivity(android.os.Bundle args) {
        super(args);
    }


    /**
     * The jid and image bytes are not used. Any avatar arrival triggers a full roster reload and
     * adapter refresh on the UI thread, unless the screen was opened with the sms flag.
     */
    @Override
    public void onAvatarloaded(final String jid, final byte[] bytes) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (!fromssms) {
                    ContactDatabase.getInstance().getAllRosters();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }


    /**
     * The blockRequest flag is ignored. Contacts and rosters are reloaded only when the adapter
     * already exists, and any failure is printed and passed to ExceptionHandlers instead of
     * propagating to the caller.
     */
    @Override
    public void onBlockedUser(boolean blockRequest) {
        Log.e("MessaageACtivity", "onBlockedUser");
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (mAdapter != null) {
                        ContactDatabase.getInstance().getAllContacts(false);
                        ContactDatabase.getInstance().getAllRosters();
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }

            }
        });
    }

    /**
     * This and the other empty handlers in this class override interface methods and deliberately
     * do nothing on this screen.
     */
    @Override
    public void onLastSeen(Long lastTime, final String jid, final String lastSeentime) {

    }

    @Override
    public void onMembersloaded(final LoadGroupMember members) {

    }

    @Override
    public void onMemberAdded(String memberJid) {

    }


    /**
     * A changed group name only needs the roster rows reloaded; contacts are not reloaded here.
     */
    @Override
    public void on_didLoadGroupName(Object... args) {

        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAdapter != null) {
                        ContactDatabase.getInstance().getAllRosters();
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });


    }

    @Override
    public void on_contactsDidLoaded(Object... args) {

        // The contacts reload runs on the calling thread; the conversation list that the adapter
        // shows is reloaded on the UI thread, with notifyDataSetChanged.
        try {
            ContactDatabase.getInstance().getAllContacts(false);
            // Only the first delivery to this instance triggers Utilities.refreshContacts; later
            // deliveries only reload contacts and rosters.
            if (!isContactLoaded) {
                Utilities.refreshContacts();
                isContactLoaded = true;
            }

            // Posted to the UI thread because the adapter must be notified there, while the
            // contacts reload above runs on whatever thread delivered the event.
            if (mAdapter != null) {

                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        ContactDatabase.getInstance().getAllRosters();
                        mAdapter.notifyDataSetChanged();
                    }
                });

            }
        } catch (Exception e) {
            // Failures here are only printed, not passed to ExceptionHandlers as in the other
            // handlers.
            e.printStackTrace();
        }
    }


    @Override
    public void on_closeChats(Object... args) {

    }

    @Override
    public void on_mainUserInfoChanged(Object... args) {

    }

    @Override
    public void on_didLoadGroupMembers(Object... args) {

    }

    @Override
    public void on_recordStopped(Object... args) {

    }

    @Override
    public void on_fileDidLoaded(Object... args) {

    }

    @Override
    public void on_onTranslation(Object... args) {

    }

    @Override
    public void on_hideEmojiKeyboard(Object... args) {

    }

    @Override
    public void on_emojiDidLoaded(Object... args) {

    }

    @Override
    public void on_restoreCompleted(Object... args) {

    }


    @Override
    public void on_recentImagesDidLoaded(Object... args) {

    }

    @Override
    public void onVcardLoaded(String jid) {

    }

    @Override
    public void on_filePreparingStarted(Object... args) {

    }

    @Override
    public void on_videoFileDidLoaded(Object... args) {

    }

    @Override
    public void on_filePreparingFailed(Object... args) {

    }

    @Override
    public void on_offlineMessage(Object... args) {

    }

    @Override
    public void on_didGroupInfoMessage(Object... args) {

    }

    @Override
    public void on_didNotificationSettingChanged(Object... args) {

    }

    @Override
    public void on_chatDidCreated(Object... args) {

    }

    @Override
    public void on_onContactSelect(Object... args) {

    }

    @Override
    public void on_didGroupCreate(Object... args) {

    }


    @Override
    public void on_didLeftGroup(Object... args) {

    }

    @Override
    public void on_didGroupContact(Object... args) {

    }

    @Override
    public void on_fileUploadProgressChanged(Object... args) {

    }

    @Override
    public void on_fileDidFailUpload(Object... args) {

    }

    @Override
    public void on_albumsDidLoaded(Object... args) {

    }

    @Override
    public void on_chatBackgroundChanged(Object... args) {

    }

    @Override
    public void on_stopEncodingService(Object... args) {

    }

    @Override
    public void on_fileNewChunkAvailable(Object... args) {

    }

    @Override
    public void on_messageState(Object... args) {

    }

    @Override
    public void on_didReceiveSmsCode(Object... args) {

    }

    /**
     * Unlike on_didReceivedChatNewMessages, the reload runs even when the adapter is still null,
     * and only the notify step waits for the adapter.
     */
    @Override
    public void on_didReceivedNewMessages(Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                try {
                    ContactDatabase.getInstance().getAllContacts(false);
                    ContactDatabase.getInstance().getAllRosters();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_didReceivedChatNewMessages(Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (mAdapter != null) {
                        ContactDatabase.getInstance().getAllContacts(false);
                        ContactDatabase.getInstance().getAllRosters();
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    /**
     * args[0] is the sender jid and args[1] an Integer unboxed to int. A missing or wrongly typed
     * argument throws inside the try and is reported. The row is updated only when
     * Utilities.otheresBlockedUsers returns true for the sender.
     */
    @Override
    public void on_typing(Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                try {
                    String fromJid = (String) args[0];
                    int isTyping = (int) args[1];
                    if (Utilities.otheresBlockedUsers(fromJid)) {
                        updateVisibleRow(fromJid, isTyping);
                        mAdapter.notifyData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }

            }
        });
    }

    /**
     * Same argument layout as on_typing, but without the blocked-user check, so every sender's row
     * is updated.
     */
    @Override
    public void on_typingClose(Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                try {
                    String fromJid = (String) args[0];
                    int isTypingClose = (int) args[1];
                    updateVisibleRow(fromJid, isTypingClose);
                    mAdapter.notifyData();
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    /**
     * updateConnectionState posts its own title change. The data reload below runs only once the
     * connection reports authenticated, so an unauthenticated state changes the title alone.
     */
    @Override
    public void on_didUpdatedConnectionState(Object... args) {
        updateConnectionState();
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                if (ConnectionManager.getInstance().isAuthenticated()) {

                    ContactDatabase.getInstance().getAllContacts(false);
                    ContactDatabase.getInstance().getAllRosters();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Presence updates touch only the visible row for that jid through updateVisibleRow. No full
     * adapter refresh happens here.
     */
    @Override
    public void on_didReceiveNewPresence(Object... args) {

        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                try {
                    String fromJid = (String) args[0];
                    int status = (int) args[1];
                    updateVisibleRow(fromJid, status);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }

            }
        });
    }

    /**
     * Same reload as onAvatarloaded, but wrapped in a try so failures are reported instead of
     * thrown on the UI thread.
     */
    @Override
    public void on_didAvatarLoaded(Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (!fromssms) {
                        ContactDatabase.getInstance().getAllRosters();
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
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
     * Each of the seven observer ids added here is removed again in onFragmentDestroy. Adding an
     * id here without removing it there would leave this fragment registered after it is
     * destroyed.
     */
    @Override
    public boolean onFragmentCreate() {

        EventDispatcher.addListeners(this);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.didAvatarLoaded);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.didUpdatedConnectionState);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.typing);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.didReceiveNewPresence);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.typingClose);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.didReceivedNewMessages);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.didLoadGroupName);
        // Posted after registration, so other observers of mainUserInfoChanged are told when this
        // screen is created.
        MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.mainUserInfoChanged);



        return super.onFragmentCreate();
    }

    @Override
    public void on_updateInterfaces(Object... args) {

    }

    /**
     * Unregisters everything onFragmentCreate registered, then drops the contact keys from the
     * arguments so they are not reused if the same Bundle is passed on.
     */
    @Override
    public void onFragmentDestroy() {

        EventDispatcher.removeListeners(this);
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.didAvatarLoaded);
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.didUpdatedConnectionState);
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.didReceiveNewPresence);
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.typing);
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.typingClose);
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.didReceivedNewMessages);
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.didLoadGroupName);

        clearContactInfoArguments();
        super.onFragmentDestroy();

    }

    /**
     * Builds the view tree only on the first call; later calls return the same fragmentView after
     * detaching it from its old parent. The contact-info and sms arguments are read on every call.
     */
    @Override
    public View createView(LayoutInflater inflater, final ViewGroup container) {

        // Makes this fragment the receiver for CMPacketListener callbacks, then immediately calls
        // on_mainUserInfoChanged through the listener's interface field.
        CMPacketListener.getInstance().setInterface(this);
        CMPacketListener.getInstance().packetsRecieverCenterInterface.on_mainUserInfoChanged();

        // The sms flag is only ever switched on here. Switching it off is left to onResume.
        if (getArguments().containsKey("sms")) {
            boolean sms = getArguments().getBoolean("sms");
            if (sms) {
                fromssms = true;
            }
        }

        // Contact info is taken only when a non-empty name is present, and the keys are then
        // removed. For example, arguments {contactName "Ann", contactJid "x"} set both fields; a
        // second createView finds no name and keeps the fields until onPause clears them.
        if (!TextUtils.isEmpty(getArguments().getString("contactName"))) {
            contactName = getArguments().getString("contactName");
            contactJid = getArguments().getString("contactJid");
            clearContactInfoArguments();
        }

        // First build: configure the action bar and create the list, the search item and the empty
        // view.
        if (fragmentView == null) {

            actionBar.setBackButtonDrawable(new MenuDrawable());
            actionBar.setBackgroundColor(0xFF4DB6AC);
            actionBar.setAllowOverlayTitle(true);

            actionBar.setTitle("Messages");

            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Id -1 is the back button, drawn here as a menu icon, so it opens the
                    // navigation drawer instead of going back.
                    if (id == -1) {
                        if (parentLayout != null) {
                            parentLayout.getDrawerLayoutContainer().openDrawer(false);
                        }
                    }

                }
            });

            // Menu item 0 is turned into a search field. Expanding it scrolls the list to the top,
            // typing filters the adapter, and collapsing clears the filter.
            searchItem = actionBar.createMenu().addItem(0, R.drawable.ic_search).setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                @Override
                public void onSearchExpand() {

                    listView.setSelection(0);
                }

                @Override
                public void onSearchCollapse() {
                    if (mAdapter != null) {

                        // An empty filter string brings back the unfiltered rows. filterText is
                        // cleared alongside so the adapter's stored text matches the active
                        // filter.
                        mAdapter.getFilter().filter("");
                        mAdapter.filterText = "";
                        AndroidUtilities.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });

                    }
                }

                @Override
                public void onTextChanged(EditText editText) {
                    // Filters with the current field text and stores the same text in the
                    // adapter's filterText field before asking the adapter to redraw.
                    mAdapter.getFilter().filter(editText.getText().toString());
                    mAdapter.filterText = editText.getText().toString();

                    if (mAdapter != null) {
                        AndroidUtilities.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

            });
            searchItem.getSearchField().setHint("Search");

            // A horizontal LinearLayout that holds the list view and the empty-text view side by
            // side. Only one of them is visible at a time because of setEmptyView.
            fragmentView = new LinearLayout(getParentActivity());
            fragmentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout linearLayout = (LinearLayout) fragmentView;
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            listView = new LayoutListView(getParentActivity());
            listView.setVerticalScrollBarEnabled(false);

            // Rows are drawn without dividers; a null divider plus zero height removes the
            // separator line completely.
            listView.setDivider(null);
            listView.setDividerHeight(0);

            listView.setLongClickable(true);
            // Empty scroll listener. Neither callback does anything.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // Position i is used directly as an index into the shared
            // RosterController.rosterDetailsArrayList, so the adapter rows must be in the same
            // order as that list. An out-of-range index throws and is reported by the catch.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {

                        positionMessageActivty = i;
                        RosterDetails rosterDetails = RosterController.rosterDetailsArrayList.get(i);
                        // The chosen jid is stored as the current user jid before ChatActivity is
                        // created.
                        UserConfig.setCurrentUserJid(rosterDetails.getJid());
                        Bundle args = new Bundle();
                        args.putString("jid", rosterDetails.getJid());
                        args.putString("name", rosterDetails.getName());
                        args.putInt("state", rosterDetails.getPresenceStatus());
                        args.putString("count", rosterDetails.getCount());
                        args.putInt("position", positionMessageActivty);

                        // True when either the name or the jid is non-empty. For example, with
                        // contactName "" and contactJid "" nothing is added. Short-circuit
                        // evaluation stops at the first check whenever contactName is non-empty,
                        // so a null contactJid is never dereferenced in that case.
                        if (!TextUtils.isEmpty(contactName) || !TextUtils.isEmpty(contactJid) || !contactName.equals("") || !contactJid.equals("")) {
                            args.putString("contactName", contactName);
                            args.putString("contactJid", contactJid);
                        }

                        presentFragment(new ChatActivity(args));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }

                }
            });

            // Builds the option labels for the pressed row according to its kind, then shows them
            // in a dialog. Index 0 opens info or adds a contact, index 1 deletes or exits, and
            // index 2 emails the chat.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                    try {

                        ApplicationLoader.getTinyDB().getListString("left");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                        builder.setCancelable(true);

                        positionMessageActivty = i;
                        final RosterDetails rosterDetails = RosterController.rosterDetailsArrayList.get(i);
                        String groupJid = rosterDetails.getJid();
                        // Group members are looked up for every row, including single chats. A
                        // null result sends a group row to the "left" list check further down.
                        LoadGroupMember loadGroupMember = ContactDatabase.getInstance().loadGroupMembers(groupJid);
                        if (rosterDetails != null) {
                            if (StringUtils.isindivisualJid(rosterDetails.getJid())) {
                                // Drops spaces and the first character of the display name and
                                // compares the rest with the jid. For example, the name "+12 345"
                                // becomes "12345", and the row offers "Add to contacts" only when
                                // its jid is exactly "12345". An empty name makes substring throw,
                                // and the catch reports it.
                                String name = rosterDetails.getName().replace(" ", "").substring(1);
                                if (rosterDetails.getJid().equals(name)) {
                                    list = new String[]{"Add to contacts", "Delete Chat", "Email Chat"};
                                } else {
                                    list = new String[]{"View info", "Delete Chat", "Email Chat"};
                                }
                            } else if (rosterDetails.getJid().startsWith("br_")) {
                                list = new String[]{"View info", "Delete Chat", "Email Chat"};
                            } else if (loadGroupMember != null) {

                                // the own entry is skipped; the first other member decides the options
                                for (LoadGroupMember.Item item : loadGroupMember.getMemberItems()) {
                                    if (item.getMemberJid().equals(UserConfig.getJid())) {
                                        list = new String[]{"View info", "Delete Group", "Email Chat"};
                                        continue;
                                    } else if ((loadGroupMember.getGroupJid().contains(UserConfig.getJid())) && (loadGroupMember.getMemberItemCount() == 0)) {
                                        list = new String[]{"View info", "Delete Group", "Email Chat"};
                                        break;
                                    } else {
                                        list = new String[]{"View info", "Exit Group", "Email Chat"};
                                        break;
                                    }
                                }

                            } else {
                                // With no member data for the group, the TinyDB list under "left"
                                // decides: a group recorded there as already left offers "Delete
                                // Group", any other group offers "Exit Group".
                                ArrayList<String> leftedGroupJids = ApplicationLoader.getTinyDB().getListString("left");
                                if ((leftedGroupJids != null) && (leftedGroupJids.size() > 0) && (leftedGroupJids.contains(groupJid))) {
                                    list = new String[]{"View info", "Delete Group", "Email Chat"};
                                } else {
                                    list = new String[]{"View info", "Exit Group", "Email Chat"};
                                }
                            }

                            // The dialog's i shadows the row position. Case 0 passes index 0 into
                            // list and case 1 passes index 1, so deleteChat reads the label at
                            // index 1.
                            builder.setItems(list, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    switch (i) {
                                        case 0:
                                            addContactOrInfo(0, rosterDetails.getJid(), rosterDetails.getName());
                                            break;
                                        case 1:
                                            // Deleting or exiting needs a live connection. When
                                            // offline only a toast is shown and nothing is
                                            // removed.
                                            if (!ConnectionManager.getInstance().isConnected()) {
                                                Toast.makeText(ApplicationLoader.applicationContext, "No internet connection!", Toast.LENGTH_SHORT).show();
                                            } else
                                                deleteChat(rosterDetails.getJid(), rosterDetails.getName(), 1);
                                            break;
                                        case 2:
                                            MessageDatabase.getInstance().emailChat(rosterDetails.getJid(), rosterDetails.getName(), getParentActivity());
                                            break;
                                    }

                                }
                            });
                        }
                        showAlertDialog(builder);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                    // Returning true consumes the long press, so the normal item-click handler
                    // does not also open the chat.
                    return true;
                }
            });

            // The adapter is created after the listeners are attached, so a listener that fires
            // before this point finds mAdapter still null.
            mAdapter = new MessagesAdapter(getParentActivity());
            listView.setAdapter(mAdapter);
            linearLayout.addView(listView);

            // addView gave the list view LinearLayout.LayoutParams, which is why the cast
            // succeeds. The list view is then made to fill the layout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            listView.setLayoutParams(layoutParams);

            emptyTextView = new TextView(getParentActivity());
            emptyTextView.setVerticalScrollBarEnabled(false);
            emptyTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Medium.ttf"));
            emptyTextView.setTextSize(18);
            linearLayout.addView(emptyTextView);
            layoutParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.CENTER;
            emptyTextView.setGravity(Gravity.CENTER);
            emptyTextView.setLayoutParams(layoutParams);
            emptyTextView.setText("No chats available");

            // ListView hides itself and shows emptyTextView whenever the adapter reports zero
            // items.
            listView.setEmptyView(emptyTextView);

            // Permissions are checked only on the first build of the view, not each time the view
            // is reused.
            if (!checkPermission()) {
                requestPermission();
            }
        } else {
            // A reused view may still be attached to the container of an earlier createView call.
            // It must be detached, because adding a view that already has a parent throws.
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

    /**
     * Removes the contact keys from the shared argument Bundle so later createView calls do not
     * pick up the same contact again.
     */
    private void clearContactInfoArguments() {
        getArguments().remove("contactName");
        getArguments().remove("contactJid");
    }

    /**
     * Returns true only when all four permissions are granted; a single denial makes it false.
     */
    private boolean checkPermission() {
        int permissionGPS = ContextCompat.checkSelfPermission(getParentActivity(), ACCESS_FINE_LOCATION);
        int permissionAudio = ContextCompat.checkSelfPermission(getParentActivity(), RECORD_AUDIO);
        int permissionContacts = ContextCompat.checkSelfPermission(getParentActivity(), READ_CONTACTS);
        int permissionStorage = ContextCompat.checkSelfPermission(getParentActivity(), READ_EXTERNAL_STORAGE);

        return permissionGPS == PackageManager.PERMISSION_GRANTED && permissionAudio == PackageManager.PERMISSION_GRANTED &&
                permissionContacts == PackageManager.PERMISSION_GRANTED && permissionStorage == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runtime requests exist only from Android M on. Below M nothing is requested here.
     */
    private void requestPermission() {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(getParentActivity(), new String[]{ACCESS_FINE_LOCATION, RECORD_AUDIO, READ_CONTACTS, WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Results are read by position: location, audio, contacts, storage, the order used in
     * requestPermission. Fewer than four results, for example an empty array, ends the method
     * without any action.
     */
    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String permissions[], int[] grantResults) {
        if (grantResults.length < 4) {
            return;
        }
        boolean locationAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        boolean audioAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
        boolean contactsAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
        boolean storageAccepted = grantResults[3] == PackageManager.PERMISSION_GRANTED;

        // With all four granted, contacts are refreshed at once. Otherwise the rationale dialog
        // may be offered.
        if (locationAccepted && audioAccepted && contactsAccepted && storageAccepted) {
            Utilities.refreshContacts();

        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The explanation dialog appears only when the platform reports that a rationale
                // should be shown for all four permissions. If any one returns false, nothing is
                // shown.
                if (getParentActivity().shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION) && getParentActivity().shouldShowRequestPermissionRationale(READ_CONTACTS) && getParentActivity().shouldShowRequestPermissionRationale(RECORD_AUDIO) && getParentActivity().shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE)) {
                    showMessageOKCancel("You need to allow access to all the permissions",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Pressing OK asks for the permissions again with the same
                                        // request code, so the result comes back through this
                                        // method.
                                        getParentActivity().requestPermissions(new String[]{ACCESS_FINE_LOCATION, READ_CONTACTS, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE},
                                                PERMISSION_REQUEST_CODE);
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Acts on the label at list[pos] from the last long-press dialog. Single chats either add a
     * contact or open info; every other jid always opens RosterInfoActivity whatever the label
     * says. A null list returns at once, and a bad index is caught and reported.
     */
    private void addContactOrInfo(int pos, String currentJid, String contactName) {
        try {
            if (list == null)
                return;

            if (StringUtils.isindivisualJid(currentJid)) {

                if (list[pos].equals("Add to contacts")) {
                    try {
                        // Kept so onActivityResultFragment knows which jid the saved contact
                        // belongs to.
                        this.currentJid = currentJid;
                        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                        // The jid is placed in the phone field of the new contact form.
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, currentJid);
                        if (Build.VERSION.SDK_INT > 14) {
                            // This extra asks the contacts editor to finish after saving, so the
                            // result returns here instead of the user staying in the contacts app.
                            intent.putExtra("finishActivityOnSaveCompleted", true);
                        }
                        // Request code 455 is matched in onActivityResultFragment.
                        startActivityForResult(intent, 455);

                        // This reload is posted right after the editor is launched, whether or not
                        // the contact is later saved. The saved name is applied in
                        // onActivityResultFragment.
                        AndroidUtilities.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ContactDatabase.getInstance().getAllContacts(true);
                                    ContactDatabase.getInstance().getAllRosters();
                                    if (mAdapter != null)
                                        mAdapter.notifyDataSetChanged();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ExceptionHandlers.ServerExceptionNotifier(e);
                                }

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                } else if (list[pos].equals("View info")) {

                    // "View info" for a single chat opens the same info screen as group and
                    // broadcast rows.
                    Bundle args = new Bundle();
                    args.putString("jid", currentJid);
                    args.putString("name", contactName);
                    presentFragment(new RosterInfoActivity(args));

                }

            } else {
                Bundle args = new Bundle();
                args.putString("jid", currentJid);
                args.putString("name", contactName);
                presentFragment(new RosterInfoActivity(args));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    /**
     * Rows whose jid contains "br_" are deleted at once without confirmation. For every other row
     * a confirmation dialog is shown first, and the label at list[position] chooses between Delete
     * Chat, Exit Group and Delete Group.
     */
    private void deleteChat(final String fromJid, final String contactName, final int position) {

        if (fromJid == null)
            return;

        try {
            if (fromJid.contains("br_")) {
                ContactDatabase.getInstance().deleteSingleRoster(fromJid);
                ContactDatabase.getInstance().getAllRosters();
                if (mAdapter != null) {
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                }
            } else {

                if (contactName == null)
                    return;
                if (list == null)
                    return;
                // The long-press dialog calls this with position 1, so the three-label arrays
                // built there pass this check.
                if (list.length < position)
                    return;

                AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                // The prompt names the group only when exiting; both delete labels share the
                // generic question.
                builder.setMessage((list[position].equals("Exit Group")) ? "Exit '" + contactName + "'?" : "Do you want to delete chat?");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            // Delete Chat removes the roster entry locally, reloads rosters and
                            // refreshes the list.
                            if (list[position].equals("Delete Chat")) {

                                ContactDatabase.getInstance().deleteSingleRoster(fromJid);
                                ContactDatabase.getInstance().getAllRosters();
                                if (mAdapter != null) {
                                    AndroidUtilities.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });

                                }

                            } else if (list[position].equals("Exit Group")) {

                                // Asks the database about the user's own membership in this group.
                                // The boolean chooses which LeftGroup constructor is used and is
                                // also passed into it.
                                boolean isLeftedGroup = ContactDatabase.getInstance().loadSingleGroupMembers(fromJid, UserConfig.getJid());
                                if (!isLeftedGroup) {

                                    // Without a member jid the task is built from the flag and the
                                    // group jid alone. On success the local state is updated in
                                    // the delegate callback.
                                    LeftGroup leftGroup = new LeftGroup(getParentActivity(), isLeftedGroup, fromJid);
                                    leftGroup.setDelegate(new LeftGroup.MemberLeftDelegate() {
                                        @Override
                                        public void didMemberLeft(Boolean isSuccess) {
                                            if (isSuccess) {
                                                ContactDatabase.getInstance().deleteGroupMember(new GroupDetails(fromJid, UserConfig.getJid(), ""));
                                                ContactDatabase.getInstance().getAllRosters();
                                                if (mAdapter != null) {
                                                    AndroidUtilities.runOnUIThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mAdapter.notifyDataSetChanged();
                                                        }
                                                    });

                                                }
                                                // The group jid is appended to the TinyDB "left"
                                                // list, which the long-press dialog reads to offer
                                                // "Delete Group" next time. A repeated exit can add
                                                // the same jid twice; contains still matches either
                                                // way.
                                                ArrayList<String> leftGroupJids = ApplicationLoader.getTinyDB().getListString("left");
                                                leftGroupJids.add(fromJid);
                                                ApplicationLoader.getTinyDB().putListString("left", leftGroupJids);

                                            }
                                        }
                                    });
                                    leftGroup.execute();
                                } else {

                                    // sortMemberList fills memberList, and its first entry, the
                                    // first named member in name order, goes to LeftGroup. If
                                    // memberList is empty, get(0) throws and the catch below
                                    // reports it without starting the task.
                                    sortMemberList(fromJid);
                                    LeftGroup leftGroup = new LeftGroup(getParentActivity(), isLeftedGroup, fromJid, memberList.get(0).getMemberJid());
                                    leftGroup.setDelegate(new LeftGroup.MemberLeftDelegate() {
                                        @Override
                                        public void didMemberLeft(Boolean isSuccess) {
                                            if (isSuccess) {
                                                ContactDatabase.getInstance().deleteGroupMember(new GroupDetails(fromJid, UserConfig.getJid(), ""));
                                                // Reloads the cached member set in RosterController
                                                // after removing the user, because sortMemberList
                                                // reuses that cache whenever its group jid matches.
                                                RosterController.getInstance().setLoadGroupMember(ContactDatabase.getInstance().loadGroupMembers(fromJid));
                                                ContactDatabase.getInstance().getAllRosters();
                                                if (mAdapter != null) {
                                                    AndroidUtilities.runOnUIThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mAdapter.notifyDataSetChanged();
                                                        }
                                                    });

                                                }
                                                ArrayList<String> leftGroupJids = ApplicationLoader.getTinyDB().getListString("left");
                                                leftGroupJids.add(fromJid);
                                                ApplicationLoader.getTinyDB().putListString("left", leftGroupJids);

                                            }
                                        }
                                    });
                                    leftGroup.execute();
                                }

                            } else if (list[position].equals("Delete Group")) {

                                ContactDatabase.getInstance().deleteSingleRoster(fromJid);
                                ContactDatabase.getInstance().getAllRosters();
                                if (mAdapter != null) {
                                    AndroidUtilities.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });

                                }
                            }

                            // Dismissed only when the chosen branch finishes without throwing. On
                            // an exception the catch reports it and the dialog stays up.
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }


                    }
                });
                // A null listener means Cancel simply closes the dialog.
                builder.setNegativeButton("Cancel", null);
                showAlertDialog(builder);

            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Builds memberList for one group. The RosterController cache is reused when it already holds
     * this group, otherwise it is reloaded from ContactDatabase. Sorting works on a copy, so the
     * cached item order stays the same, but renaming the user's item to "You" changes the shared
     * item object.
     */
    private void sortMemberList(String groupJID) {
        try {
            LoadGroupMember loadedMembers = RosterController.getInstance().getLoadGroupMember();
            if (loadedMembers == null || !groupJID.equals(loadedMembers.getGroupJid())) {
                RosterController.getInstance().setLoadGroupMember(ContactDatabase.getInstance().loadGroupMembers(groupJID));
            }
            if (RosterController.getInstance().getLoadGroupMember() != null) {
                ArrayList<LoadGroupMember.Item> memberItems = new ArrayList<>(RosterController.getInstance().getLoadGroupMember().getMemberItems());
                int index = 0;
                if (!memberItems.isEmpty()) {
                    // Case-insensitive name order. '+' sorts before letters, so number-only names
                    // come first in memberItems and are moved behind the named ones below.
                    Collections.sort(memberItems, new Comparator<LoadGroupMember.Item>() {
                        @Override
                        public int compare(LoadGroupMember.Item leftSide, LoadGroupMember.Item rightSide) {
                            return leftSide.getName().compareToIgnoreCase(rightSide.getName());
                        }
                    });
                }

                LoadGroupMember.Item youItem = null;

                // named members first, number-only members after them, own entry last
                memberList = new ArrayList<>();
                // Worked example: the sorted list [+44 1, Amy, Bob, Carl], with Carl as the user,
                // gives Amy at index 0, Bob at index 1, and +44 1 appended. The result is [Amy,
                // Bob, +44 1, You].
                for (LoadGroupMember.Item item : memberItems) {

                    if (item.getMemberJid().equals(UserConfig.getJid())) {
                        item.setName("You");
                        youItem = item;
                    } else if (item.getName().startsWith("+")) {
                        memberList.add(item);
                    } else {
                        // index counts the named members inserted so far. Each one goes in
                        // directly after the previous named member, ahead of every "+" entry, so
                        // their sorted order is kept.
                        memberList.add(index, item);

                        ++index;
                    }

                }

                if (youItem != null)
                    memberList.add(memberList.size(), youItem);

                // Clears only the local copy. The cached member set in RosterController is
                // untouched.
                memberItems.clear();


            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }


    /**
     * Handles the contacts editor started by addContactOrInfo. -1 is Activity.RESULT_OK and 455 is
     * that request code. Any other result, or a missing Intent, just resets currentJid.
     */
    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        if (resultCode == -1 && requestCode == 455) {
            if (data == null) {
                currentJid = null;
                return;
            }
            Cursor cursor = null;
            try {

                if (currentJid != null) {
                    Uri contactData = data.getData();
                    // The returned Uri points at the saved contact. Its DISPLAY_NAME becomes both
                    // the name and the nickname stored for currentJid.
                    cursor = getParentActivity().getContentResolver().query(contactData, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        RosterDetails details = new RosterDetails();
                        details.setJid(currentJid);
                        details.setName(name);
                        details.setNickName(name);
                        // The title shows the new contact name until updateConnectionState next
                        // sets "Messages" or "Connecting...".
                        actionBar.setTitle(name);
                        ContactDatabase.getInstance().addUserProfileData(details);
                        ContactDatabase.getInstance().getAllRosters();
                        if (mAdapter != null) {
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.notifyDataSetChanged();
                                }
                            });

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            } finally {
                currentJid = null;
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            currentJid = null;
        }
    }

    @Override
    public void onPause() {
        // Saves the scroll position before pausing; onResume restores it.
        state = listView.onSaveInstanceState();
        // Clears the contact info so a later row tap does not forward it to ChatActivity again.
        contactJid = "";
        contactName = "";
        super.onPause();
        if (actionBar != null) {
            // Leaving the screen closes any open search field.
            actionBar.closeSearchField();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back finishes the host activity instead of returning to an earlier fragment, then
        // returns whatever BaseFragment's handler returns.
        getParentActivity().finish();
        return super.onBackPressed();
    }

    @Override
    public void onResume() {
        // Clears the sms flag, refreshes contacts, reloads rosters and contacts for the adapter,
        // restores the saved scroll position, and sets the title from the connection state.
        AndroidUtilities.requestAdjustResize(getParentActivity(), 1);
        fromssms = false;
        Utilities.refreshContacts();
        if (mAdapter != null) {

            if (mAdapter != null) {
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {

                        ContactDatabase.getInstance().getAllRosters();
                        ContactDatabase.getInstance().getAllContacts(false);
                        mAdapter.notifyDataSetChanged();

                    }
                });
            }
        }

        if (state != null) {
            listView.onRestoreInstanceState(state);
        }

        super.onResume();
        updateConnectionState();

    }

    /**
     * Dispatches MessageNotificationCenter events by id on the UI thread, doing the same work as
     * the matching on_* handlers. Unlike on_typing, the typing branch here does not consult
     * Utilities.otheresBlockedUsers. The contactsDidLoaded branch only redraws the adapter; it
     * reloads nothing.
     */
    @Override
    public void didReceivedNotification(final int id, final Object... args) {

        try {
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {


                        if (id == MessageNotificationCenter.didAvatarLoaded) {
                            if (!fromssms) {
                                ContactDatabase.getInstance().getAllRosters();
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        } else if (id == MessageNotificationCenter.didReceiveNewPresence) {
                            // Presence arguments have the same layout as the typing ones: the jid
                            // as a String, then an Integer status.
                            String fromJid = (String) args[0];
                            int status = (int) args[1];
                            updateVisibleRow(fromJid, status);
                        } else if (id == MessageNotificationCenter.didUpdatedConnectionState) {
                            updateConnectionState();
                        } else if (id == MessageNotificationCenter.typing) {
                            String fromJid = (String) args[0];
                            int isTyping = (int) args[1];
                            updateVisibleRow(fromJid, isTyping);
                            mAdapter.notifyData();
                        } else if (id == MessageNotificationCenter.typingClose) {
                            String fromJid = (String) args[0];
                            int isTypingClose = (int) args[1];
                            updateVisibleRow(fromJid, isTypingClose);
                            mAdapter.notifyData();
                        } else if (id == MessageNotificationCenter.didLoadGroupName) {
                            try {
                                if (mAdapter != null) {
                                    ContactDatabase.getInstance().getAllRosters();
                                    if (mAdapter != null)
                                        mAdapter.notifyDataSetChanged();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                ExceptionHandlers.ServerExceptionNotifier(e);
                            }
                        } else if (id == MessageNotificationCenter.didReceivedNewMessages) {

                            ContactDatabase.getInstance().getAllContacts(false);
                            ContactDatabase.getInstance().getAllRosters();
                            if (mAdapter != null)
                                mAdapter.notifyDataSetChanged();
                        } else if (id == MessageNotificationCenter.contactsDidLoaded) {
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    /**
     * Posts the title change to the UI thread, so it may be called from any thread. The title is
     * "Messages" while authenticated and "Connecting..." otherwise.
     */
    private void updateConnectionState() {

        try {

            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {

                    if (ConnectionManager.getInstance().isAuthenticated()) {

                        actionBar.setTitle("Messages");

                    } else {
                        actionBar.setTitle("Connecting...");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    /**
     * Changes only the rows currently on screen, found by the RosterDetails tag on each row's name
     * view. Off-screen rows pick up changes when the adapter next binds them. A visible row
     * without a tag ends the whole scan, not just that row.
     */
    private void updateVisibleRow(String fromJid, int status) {

        try {
            if (listView == null)
                return;

            if (fromJid == null)
                return;

            int count = listView.getChildCount();

            for (int i = 0; i < count; i++) {

                View view = listView.getChildAt(i);

                TextView textView = (TextView) view.findViewById(R.id.rosterName);
                TextView textMessageView = (TextView) view.findViewById(R.id.rosterMessage);
                ImageView roster_imageView = (ImageView) view.findViewById(R.id.imageView);

                RosterDetails rosterDetails = (RosterDetails) textView.getTag();
                if (rosterDetails == null)
                    return;

                if (fromJid.equals(rosterDetails.getJid())) {

                    // RosterController's state text for the jid decides what the message line
                    // shows: "Online" only recolours it, text containing "typing..." replaces it,
                    // and anything else shows the last message.
                    String after_update = RosterController.getInstance().getRosterState(fromJid);

                    if ((after_update != null) && !TextUtils.isEmpty(after_update)) {
                        if (after_update.equals("Online")) {
                            textMessageView.setTextColor(0xff888888);
                        } else if (after_update.contains("typing...")) {
                            textMessageView.setTextColor(0xff888888);
                            textMessageView.setText(after_update);
                            textMessageView.setVisibility(View.VISIBLE);

                        } else {
                            textMessageView.setTextColor(0xff888888);
                            textMessageView.setText(rosterDetails.getMessage());
                            textMessageView.setVisibility(TextUtils.isEmpty(rosterDetails.getMessage()) ? View.GONE : View.VISIBLE);
                        }
                    } else {
                        // With no state text, the avatar background is cleared and the last
                        // message is shown, or the line is hidden when that message is empty.
                        roster_imageView.setBackgroundResource(0);
                        textMessageView.setText(rosterDetails.getMessage());
                        textMessageView.setVisibility(TextUtils.isEmpty(rosterDetails.getMessage()) ? View.GONE : View.VISIBLE);
                    }


                    // For status 4 the avatar is reloaded, using the default avatar for single
                    // chats and the group icon otherwise, and the adapter is asked to redraw.
                    if (status == 4) {
                        if (roster_imageView != null) {
                            if (StringUtils.isindivisualJid(fromJid)) {
                                ImageLoader.getInstance().loadImage(fromJid, R.drawable.avatar, 1, roster_imageView);
                            } else {
                                ImageLoader.getInstance().loadImage(fromJid, R.drawable.group_icon, 1, roster_imageView);
                            }
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
                if (status == 4 && fromJid.equals(rosterDetails.getJid())) {
                    if (mAdapter != null) {
                        if (StringUtils.isindivisualJid(fromJid)) {
                            ImageLoader.getInstance().loadImage(fromJid, R.drawable.avatar, 1, roster_imageView);
                        } else {
                            ImageLoader.getInstance().loadImage(fromJid, R.drawable.group_icon, 1, roster_imageView);
                        }
                        AndroidUtilities.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Any permission result, granted or not, triggers a contacts refresh.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Utilities.refreshContacts();

    }

    /**
     * Shows a two-button dialog; OK runs okListener, and Cancel has no listener, so it only closes
     * the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new android.support.v7.app.AlertDialog.Builder(getParentActivity())
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}
