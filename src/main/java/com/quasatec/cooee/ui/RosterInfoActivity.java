/*
 * Shows the profile screen for one jid. The jid can be a single contact, a group, or a jid
 * starting with br_, which gets the broadcast drawables. The screen has a collapsing header with
 * avatar, name and status, a floating button, an overflow menu, and a list of detail rows and
 * member rows. onFragmentCreate registers with MessageNotificationCenter, CMPacketListener and the
 * two event dispatchers, and onFragmentDestroy removes the notification-center and dispatcher
 * registrations. createView builds the views and the menu, and onResume refreshes counts and rows.
 * Member data moves from ContactDatabase or server LoadGroupMember requests into RosterController,
 * and sortMemberList copies it into memberList, from which the row indices, ListAdapter and the
 * admin checks all read.
 */
package com.quasatec.cooee.ui;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.ActionBarMenu;
import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.BaseFragmentAdapter;
import com.quasatec.cooee.Adapter.ChatAdapter;
import com.quasatec.cooee.AnimationCompat.ViewProxy;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Cells.DividerCell;
import com.quasatec.cooee.Cells.EmptyCell;
import com.quasatec.cooee.Cells.TextDetailCell;
import com.quasatec.cooee.Cells.UserCell;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.AvatarEventListener;
import com.quasatec.cooee.Model.EventDispatcher;
import com.quasatec.cooee.Model.GroupDetails;
import com.quasatec.cooee.Model.GroupEventDispatcher;
import com.quasatec.cooee.Model.GroupRventListener;
import com.quasatec.cooee.Model.Logs;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.Model.RosterNotificationDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.AvatarUpdater;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.ImageResizer;
import com.quasatec.cooee.android.MediaActivity;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.android.PhoneUtils;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.android.UploadProfile;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.CircularImageView;
import com.quasatec.cooee.component.EmojiTextView;
import com.quasatec.cooee.component.LayoutListView;
import com.quasatec.cooee.messenger.CMLoadHistory;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.GroupRemoveMember;
import com.quasatec.cooee.messenger.LeftGroup;
import com.quasatec.cooee.messenger.MakeAdmin;
import com.quasatec.cooee.messenger.NetworkUtil;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LoadGroupMember;
import org.jivesoftware.smack.packet.SetOwnProfile;
import org.jivesoftware.smack.packet.Vcard;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smack.util.StringUtils;

/**
 * RosterInfoActivity this class used for to display the particular info of the
 * roster
 * <p/>
 * methods used in this class which are using to present the view.
 */
public class RosterInfoActivity extends BaseFragment implements GroupRventListener, AvatarEventListener, MessageNotificationCenter.NotificationCenterDelegate,
        AvatarUpdater.AvatarUpdaterDelegate, PacketsRecieverCenter {
    /**
     * Sub-item ids given to addSubItem in createActionBarMenu and matched in the action bar click
     * dispatch in createView. An id of -1 is handled separately there and closes the screen, and
     * 1726 is the add-member item created only for br_ jids.
     */
    private final static int share_contact = 1;
    private final static int mute_contact = 2;
    private final static int block_contact = 3;
    private final static int delete_contact = 4;
    private final static int edit_group_name = 5;
    private final static int exit_group = 6;
    private final static int add_member = 7;
    private final static int add_contact = 8;
    private final static int load_history = 9;
    /**
     * Imageview
     */
    private CircularImageView avatarImage;
    /**
     * ImageView
     */
    private ImageView writeButton;
    /**
     * UI list view
     */
    private ListView listView;
    /**
     * UI List view
     */
    private LayoutListView chatListView;
    /**
     * String Name of the roster
     */
    private String name;
    /**
     * String Jid of the roster
     */
    private String jid;

    /**
     * Emoji text view
     */
    private EmojiTextView statusTextView;

    /**
     * Emoji text view
     */
    private EmojiTextView nameTextView;

    /**
     * Adapter used for to set the particular class name to the list view
     * through the BaseFragmentAdapter
     */
    private ListAdapter listAdapter;
    /**
     * Chat adapter
     */
    private ChatAdapter chatAdapter;
    /**
     * Row positions of the list
     */
    private int emptyRow, progressRow, emptyRowChat, phoneRow,
            emptyRowChat2, sectionRow, userMailRow;

    private int position;

    /**
     * Row positions for shared media, common groups and the end of the member list
     */
    private int sharedMediaRow, commonGroupRow, membersEndRow;

    /**
     * CMMessageType
     */
    private CMMessage.Type messageType;

    /**
     * AvatarUpdater
     */
    private AvatarUpdater avatarUpdater;

    /**
     * ProgressDialog
     */
    private ProgressDialog progressDialog;

    private String to;

    ArrayList<String> jidslist = new ArrayList<String>();

    /**
     * Selected mute duration index
     */
    private int pos;

    /**
     * ArrayList<LoadGroupMember.Item>
     */
    private ArrayList<LoadGroupMember.Item> memberList;

    /**
     * Last member item, checked for the current user's role
     */
    private LoadGroupMember.Item isAdmin;

    /**
     * Set to true by rosterDialog when this screen's jid is individual and no admin item is known.
     * In that case the dialog has just two entries, Message and View, so option index 1 must open
     * a profile rather than place a call.
     */
    boolean state = false;

    /**
     * Mute sub-item for individual contacts. Its label, "Mute" or "Cancel mute", is what the mute
     * click handler reads to choose between opening the duration dialog and clearing the stored
     * mute. Every path that changes the stored mute state must also update this label.
     */
    private TextView muteItemTextView = null;

    /**
     * Add-member sub-item for groups. createActionBarMenu creates it hidden, and isAdminOROwner
     * makes it visible once the last member item is the current user with an admin or owner role.
     */
    private TextView addMemberMenuItem = null;

    /**
     * File count shown in the Shared Media row. It stays -1 until createView reads
     * RosterController's media list, and onResume recounts it from MessageDatabase.
     */
    private int totalMediaCount = -1;

    /**
     * Number of rows ListAdapter.getCount reports. It is rebuilt from zero each time the row index
     * fields are reassigned.
     */
    private int rowCount = 0;
    /**
     * ActionBarMenuItem
     */
    private ActionBarMenuItem item;
    /**
     * whether the current user was found to be admin or owner
     */
    private boolean adminExist = false;
    /**
     * True when isAdminOROwner found the current user's item with role owner. It is passed to
     * LeftGroup when leaving the group.
     */
    private boolean isSelfOwner = false;
    /**
     * Taken from the FromChat argument. When true, the floating button on an individual or
     * broadcast screen closes this screen instead of opening a new ChatActivity.
     */
    private boolean isFromchat = false;
    /**
     * Latest cropped group icon. It is put into the header only after the server confirms the icon
     * change in updateProfile.
     */
    Bitmap bitMap;
    /**
     * Mute record for this jid from ContactDatabase.checkMuted. It is reloaded before each read,
     * in createActionBarMenu and when cancelling a mute.
     */
    private RosterNotificationDetails rosterNotificationDetails = null;

    private ArrayList<CMMessage> cmMessages = new ArrayList<>();
    public static Boolean isScrolling = true;

    /**
     * The Bundle is handed to BaseFragment. onFragmentCreate later reads the keys name, jid and
     * FromChat from it.
     */
    public RosterInfoActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        // Without arguments, name, jid and isFromchat keep their defaults. createView dereferences
        // jid, so a jid argument, or one restored by restoreSelfArgs, is required before the view
        // is built.
        if (getArguments() != null) {
            name = getArguments().getString("name");
            jid = getArguments().getString("jid");
            isFromchat = getArguments().getBoolean("FromChat");

        }

        // The AvatarUpdater is wired back to this fragment so that the picked group image comes
        // back through didCropImage. onActivityResultFragment forwards request code 455 to it.
        avatarUpdater = new AvatarUpdater();
        avatarUpdater.parentFragment = this;
        avatarUpdater.delegate = this;

        // Each of these five observer registrations has a matching removeObserver in
        // onFragmentDestroy. Adding a notification here without removing it there would leave this
        // fragment registered after it is gone.
        MessageNotificationCenter.getInstance().addObserver(this,
                MessageNotificationCenter.didLoadGroupMembers);
        MessageNotificationCenter.getInstance().addObserver(this,
                MessageNotificationCenter.didGroupInfoMessage);
        MessageNotificationCenter.getInstance().addObserver(this,
                MessageNotificationCenter.closeChats);

        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.chatDidCreated);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.contactsDidLoaded);
        // Makes this screen the packet interface of CMPacketListener, so the on_ callbacks further
        // down receive packet events. The dispatcher registrations on the next lines feed
        // onAvatarloaded, onMembersloaded and the other listener methods.
        CMPacketListener.getInstance().setInterface(this);
        EventDispatcher.addListeners(this);
        GroupEventDispatcher.addGroupListener(this);

        return super.onFragmentCreate();
    }

    /**
     * onFragmentDestroy() method for remove the notification centers and
     * listeners
     */
    @Override
    public void onFragmentDestroy() {
        // Media images are cleared first, so the next profile screen counts its own shared media
        // from an empty RosterController list.
        RosterController.getInstance().clearMediaImages();
        MessageNotificationCenter.getInstance().removeObserver(this,
                MessageNotificationCenter.didLoadGroupMembers);
        MessageNotificationCenter.getInstance().removeObserver(this,
                MessageNotificationCenter.didGroupInfoMessage);
        MessageNotificationCenter.getInstance().removeObserver(this,
                MessageNotificationCenter.closeChats);
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.chatDidCreated);
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.contactsDidLoaded);
        // Unregisters from both dispatchers before the superclass teardown. No avatar or member
        // callback then reaches this fragment's views after destruction.
        EventDispatcher.removeListeners(this);
        GroupEventDispatcher.removeGroupListener(this);
        super.onFragmentDestroy();

    }

    /**
     * createView(LayoutInflater inflater, ViewGroup container)
     * <p/>
     * Setting up the header, menu and the list of roster details
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // Views are built once per fragment instance. On later calls the else branch detaches the
        // existing fragmentView from its old parent so that it can be attached again.
        if (fragmentView == null) {
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            // Starts with 88 dp of extra header height, the fully expanded state.
            // checkListViewScroll shrinks this toward zero as the list scrolls, and needLayout
            // turns it into avatar and text positions.
            actionBar.setExtraHeight(AndroidUtilities.dp(88), false);

            if (AndroidUtilities.isTablet()) {
                actionBar.setOccupyStatusBar(false);
            }
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Every menu action needs the host activity for toasts, dialogs or presenting
                    // fragments, so clicks that arrive after detachment are ignored.
                    if (getParentActivity() == null) {
                        return;
                    }
                    // Closing the screen posts chatDidCreated and then calls on_chatDidCreated on
                    // whatever interface CMPacketListener currently holds. onFragmentCreate set
                    // that interface to this screen, and this screen's own on_chatDidCreated does
                    // nothing.
                    if (id == -1) {
                        MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.chatDidCreated);
                        CMPacketListener.getInstance().packetsRecieverCenterInterface.on_chatDidCreated();
                        finishFragment();
                    } else if (id == share_contact) {
                        // Share Contact opens MessagesActivity with the contact's name and jid
                        // under the keys contactName and contactJid. A failure is reported, and a
                        // failure while reporting is itself reported once more.
                        try {
                            Bundle args = new Bundle();
                            args.putString("contactName", name);
                            args.putString("contactJid", jid);
                            MessagesActivity fragment = new MessagesActivity(args);
                            presentFragment(fragment);

                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                                ExceptionHandlers.ServerExceptionNotifier(e);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                ExceptionHandlers.ServerExceptionNotifier(e2);
                            }

                        }

                    } else if (id == delete_contact) {
                    } else if (id == add_contact) {
                        try {
                            // Adding a contact opens the system contact editor with the jid as the
                            // phone number. It is refused with a toast while ConnectionManager
                            // reports no connection.
                            if (!ConnectionManager.getInstance().isConnected()) {
                                Toast.makeText(ApplicationLoader.applicationContext, "No internet connection!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
                            intent.putExtra(Intents.Insert.PHONE, jid);

                            // The finishActivityOnSaveCompleted extra is only added above API 14.
                            // It asks the contacts app to return to this screen after saving,
                            // which lets request code 8 reach onActivityResultFragment.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                intent.putExtra("finishActivityOnSaveCompleted", true);
                            }
                            // Request code 8 is the one onActivityResultFragment matches to read
                            // back the saved contact's display name.
                            startActivityForResult(intent, 8);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    } else if (id == mute_contact) {
                        try {

                            // The mute toggle works from the menu label alone. "Mute" opens the
                            // duration dialog, and any other label clears the stored mute.
                            if (muteItemTextView == null) return;
                            if (muteItemTextView.getText().toString().equals("Mute")) {
                                changeNotificationSetting();

                            } else {
                                // When cancelling a mute, a record without a custom tone is
                                // deleted outright. A record with a tone is kept but gets mute
                                // time 1 and showNotification "1", so the tone setting survives.
                                rosterNotificationDetails = ContactDatabase.getInstance().checkMuted(jid);
                                if (muteItemTextView != null && rosterNotificationDetails != null) {
                                    if (rosterNotificationDetails.getTone() == null) {
                                        ContactDatabase.getInstance().deleteMutedNoti(jid);
                                    } else {
                                        rosterNotificationDetails.setMuteTime(1L);
                                        rosterNotificationDetails.setShowNotification("1");
                                        ContactDatabase.getInstance().changeNotificationMute(rosterNotificationDetails);
                                    }
                                    muteItemTextView.setText("Mute");
                                }
                            }
                            // Both the notification center and the packet interface are told that
                            // this jid's notification setting changed. This also happens when
                            // "Mute" only opened the dialog and nothing has been saved yet.
                            MessageNotificationCenter.getInstance()
                                    .postNotificationName(MessageNotificationCenter.didNotificationSettingChanged, jid);
                            CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didNotificationSettingChanged(jid);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    } else if (id == edit_group_name) {
                        // Renaming a group needs a connection and a jid that
                        // StringUtils.isValidGroupUser accepts. Otherwise the click does nothing
                        // beyond the toast.
                        if (!ConnectionManager.getInstance().isConnected()) {
                            Toast.makeText(ApplicationLoader.applicationContext, "No internet connection!", Toast.LENGTH_SHORT).show();

                            return;
                        }
                        if (!StringUtils.isValidGroupUser(jid)) {
                            return;
                        }
                        // EmojiDialogActivity gets type 3, the group jid, and the current name
                        // under key c. Its delegate writes the accepted name into both
                        // nameTextView and the name field, which keeps later fallbacks such as
                        // updateGroupName in step.
                        Bundle args = new Bundle();
                        args.putInt("type", 3);
                        args.putString("jid", jid);
                        args.putString("c", name);
                        EmojiDialogActivity fragment = new EmojiDialogActivity(
                                args);
                        fragment.setDelegate(new EmojiDialogActivity.DialogActivityDelegate() {
                            @Override
                            public void didUpdateName(String upName) {
                                if (nameTextView != null) {
                                    if (upName != null) {
                                        nameTextView.setText(upName);
                                        name = upName;

                                    }
                                }
                            }
                        });
                        presentFragment(fragment);

                    } else if (id == exit_group) {
                        // Leaving needs a connection, a valid group jid and a loaded member list.
                        // The first member's jid is handed to LeftGroup together with isSelfOwner.
                        if (!ConnectionManager.getInstance().isConnected()) {
                            Toast.makeText(ApplicationLoader.applicationContext, "No internet connection!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!StringUtils.isValidGroupUser(jid)) {
                            return;
                        }
                        if (memberList == null || memberList.isEmpty()) {
                            return;
                        }
                        if (memberList.get(0).getMemberJid() != null) {
                            LeftGroup left = new LeftGroup(getParentActivity(), isSelfOwner, jid, memberList.get(0).getMemberJid());
                            left.setDelegate(new LeftGroup.MemberLeftDelegate() {
                                @Override
                                public void didMemberLeft(Boolean result) {
                                    // On a successful leave, the current user's membership row is
                                    // deleted locally and RosterController is reloaded from the
                                    // database. The group jid is appended to the TinyDB string
                                    // list "left", so other code can see which groups were left.
                                    if (result) {
                                        ContactDatabase.getInstance().deleteGroupMember(new GroupDetails(jid, UserConfig.getJid(), ""));
                                        RosterController.getInstance().setLoadGroupMember(
                                                ContactDatabase.getInstance().loadGroupMembers(jid));
                                        ArrayList<String> leftJid = ApplicationLoader.getTinyDB().getListString("left");
                                        leftJid.add(jid);
                                        ApplicationLoader.getTinyDB().putListString("left", leftJid);
                                    }
                                }
                            });
                            // LeftGroup runs asynchronously. The adapter refresh queued right
                            // after it can therefore run before the leave result arrives, and it
                            // redraws the rows as they were.
                            left.execute();
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (listAdapter != null) {
                                            listAdapter.notifyDataSetChanged();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    } else if (id == add_member) {
                        // Inviting members reads memberList without a null check, so the group's
                        // member list must already be loaded. With 256 members listed the invite
                        // screen still opens, and from 257 on the toast appears instead.
                        if (!ConnectionManager.getInstance().isConnected()) {
                            Toast.makeText(ApplicationLoader.applicationContext, "No internet connection!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (memberList.size() <= 256) {
                            // The jids of current members are passed as "exists", so
                            // GroupInviteActivity can mark people who are already in the group.
                            ArrayList<String> memberJids = new ArrayList<String>();
                            for (LoadGroupMember.Item item : memberList) {
                                memberJids.add(item.getMemberJid());
                            }
                            Bundle args = new Bundle();
                            args.putStringArrayList("exists", memberJids);
                            args.putString("groupJid", jid);
                            args.putString("groupName", name);
                            GroupInviteActivity fragment = new GroupInviteActivity(args);
                            fragment.setDelegate(new GroupInviteActivity.GroupInviteDelegate() {
                                @Override
                                public void didInviteSent(RosterDetails rosterDetails) {
                                    if (rosterDetails == null)
                                        return;
                                    try {
                                        if (listAdapter != null) {
                                            listAdapter.notifyDataSetChanged();
                                        }
                                        Toast.makeText(ApplicationLoader.applicationContext,
                                                "Member added successfully ", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ExceptionHandlers.ServerExceptionNotifier(e);
                                    }
                                }
                            });
                            presentFragment(fragment);
                        } else {
                            Toast.makeText(ApplicationLoader.applicationContext,
                                    " Can not add more than 256 members ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (id == load_history) {
                        // History loading asks CMLoadHistory for "100" entries for this jid. It is
                        // refused without a connection.
                        try {
                            if (!ConnectionManager.getInstance().isConnected()) {
                                Toast.makeText(ApplicationLoader.applicationContext, "No internet connection!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            CMLoadHistory loadHistory = new CMLoadHistory(getParentActivity(), "100", jid);
                            loadHistory.execute();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (id == 1726) {
                        // Broadcast add-member mirrors the group invite but passes isBroadcast 8
                        // and tolerates a null memberList. After an invite it reloads members from
                        // the database and rechecks the admin state before refreshing the list.
                        if (!ConnectionManager.getInstance().isConnected()) {
                            Toast.makeText(ApplicationLoader.applicationContext, "No internet connection!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ArrayList<String> memberJids = new ArrayList<>();
                        if (memberList != null) {
                            for (LoadGroupMember.Item item : memberList) {
                                memberJids.add(item.getMemberJid());
                            }
                        }

                        Bundle args = new Bundle();
                        args.putStringArrayList("exists", memberJids);
                        args.putString("groupJid", jid);
                        args.putString("groupName", name);
                        args.putInt("isBroadcast", 8);
                        GroupInviteActivity fragment = new GroupInviteActivity(args);
                        fragment.setDelegate(new GroupInviteActivity.GroupInviteDelegate() {
                            @Override
                            public void didInviteSent(RosterDetails rosterDetails) {
                                if (rosterDetails == null)
                                    return;
                                try {
                                    RosterController.getInstance().setLoadGroupMember(
                                            ContactDatabase.getInstance().loadGroupMembers(jid));
                                    isAdminOROwner();
                                    if (listAdapter != null) {
                                        listAdapter.notifyDataSetChanged();
                                    }
                                    Toast.makeText(ApplicationLoader.applicationContext,
                                            "Member added successfully .", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ExceptionHandlers.ServerExceptionNotifier(e);
                                }
                            }
                        });
                        presentFragment(fragment);
                    }
                }
            });
            // Media count comes from RosterController before the menu and adapter exist. The
            // Shared Media row shows this value until onResume recounts it.
            totalMediaCount = RosterController.getInstance().getMediaImages(jid).size();
            createActionBarMenu();
            listAdapter = new ListAdapter(getParentActivity());

            // Everything sits in one FrameLayout: the list first, then the action bar, then the
            // floating button. FrameLayout draws later children on top, so the header covers the
            // list and the button covers the header.
            fragmentView = new FrameLayout(getParentActivity());
            FrameLayout frameLayout = (FrameLayout) fragmentView;
            avatarImage = new CircularImageView(getParentActivity());
            avatarImage.setImageResource(R.drawable.avatar);
            actionBar.addView(avatarImage);

            // The cast relies on ActionBar producing FrameLayout.LayoutParams for added children.
            // The values 60 dp, 17 dp left and 22 dp bottom equal what needLayout computes at full
            // expansion, so the first frame matches the expanded header.
            FrameLayout.LayoutParams layoutParams = (LayoutParams) avatarImage.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            layoutParams.width = AndroidUtilities.dp(60);
            layoutParams.height = AndroidUtilities.dp(60);
            layoutParams.leftMargin = AndroidUtilities.dp(17);
            layoutParams.rightMargin = 0;
            layoutParams.bottomMargin = AndroidUtilities.dp(22);

            avatarImage.setLayoutParams(layoutParams);
            avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The full-size view opens only when the contact has a local image URL or
                        // stored profile bytes. Otherwise a "No profile photo" toast is shown.
                        RosterDetails exists = ContactDatabase.getInstance().loadUserProfile(jid);
                        byte[] bytes = ContactDatabase.getInstance().getProfile(jid);
                        if (exists.getLocalUrl() == null && bytes == null && exists.getLocalUrl() == null) {
                            Toast.makeText(getParentActivity(), "No profile photo", Toast.LENGTH_SHORT).show();
                        } else {
                            Bundle args = new Bundle();
                            args.putString("jid", jid);
                            UserActivity fragment = new UserActivity(args);
                            presentFragment(fragment);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Individual jids show decoded stored profile bytes, or the default avatar when there
            // are none or decoding fails. Group jids fall back to ImageLoader with the group icon
            // as placeholder when no bytes are stored.
            if (jid != null) {
                if (StringUtils.isindivisualJid(jid)) {
                    byte[] b = ContactDatabase.getInstance().getProfile(jid);
                    Bitmap d = null;
                    if (b != null) {
                        d = BitmapFactory.decodeByteArray(b, 0, b.length);

                    }
                    if (d != null) {
                        avatarImage.setImageBitmap(d);
                    } else {
                        avatarImage.setImageResource(R.drawable.avatar);
                    }
                } else {
                    try {
                        byte[] b = ContactDatabase.getInstance().getProfile(jid);
                        if (b != null) {
                            Bitmap d = BitmapFactory.decodeByteArray(b, 0, b.length);
                            if (d != null) {
                                avatarImage.setImageBitmap(d);
                            } else {
                                avatarImage.setImageResource(R.drawable.group_icon);
                            }
                        } else {
                            ImageLoader.getInstance().loadImage(jid, R.drawable.group_icon, 1, avatarImage);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        avatarImage.setImageResource(R.drawable.group_icon);
                    }

                }

            }

            // Name text starts at 20 dp, white, on a single line. needLayout later scales it
            // between 18 and 20 dp and allows two lines while the header is expanded.
            nameTextView = new EmojiTextView(getParentActivity());
            nameTextView.setTextColor(0xffffffff);
            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            nameTextView.setLines(1);
            nameTextView.setMaxLines(1);
            nameTextView.setSingleLine(false);
            nameTextView.setEllipsize(TextUtils.TruncateAt.END);
            nameTextView.setGravity(Gravity.LEFT);
            nameTextView.setText(name);
            nameTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
            actionBar.addView(nameTextView);

            layoutParams = (LayoutParams) nameTextView.getLayoutParams();
            layoutParams.width = LayoutParams.WRAP_CONTENT;
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            // A 97 dp left margin clears the 60 dp avatar placed 17 dp from the left. needLayout
            // widens it to 118 dp as the header collapses.
            layoutParams.leftMargin = AndroidUtilities.dp(97);
            layoutParams.rightMargin = AndroidUtilities.dp(16);
            layoutParams.bottomMargin = AndroidUtilities.dp(51);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            nameTextView.setLayoutParams(layoutParams);

            statusTextView = new EmojiTextView(getParentActivity());
            statusTextView.setTextColor(0xffd7e8f7);
            statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            statusTextView.setLines(1);
            statusTextView.setMaxLines(1);
            statusTextView.setSingleLine(false);
            statusTextView.setEllipsize(TextUtils.TruncateAt.END);
            statusTextView.setGravity(Gravity.LEFT);
            statusTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
            // For individual jids the status line is set twice. The text shown is the stored
            // status from ContactDatabase.loadStatus, because it is set after the roster state.
            if (StringUtils.isindivisualJid(jid)) {
                Log.e("statusTextView", " [3]" + RosterController.getInstance().getRosterState(jid));
                Log.e("statusTextView", " [4]" + ContactDatabase.getInstance().loadStatus(jid));
                statusTextView.setText(RosterController.getInstance().getRosterState(jid));
                statusTextView.setText(ContactDatabase.getInstance().loadStatus(jid));
            } else {
                // Groups show the member count only when the LoadGroupMember held by
                // RosterController belongs to this jid. A different group's data would give a
                // wrong count, so the text is blanked instead.
                if (RosterController.getInstance().getLoadGroupMember() != null) {
                    Log.e("statusTextView", " [6]" + RosterController.getInstance().getLoadGroupMember().getMemberItemCount());
                    Log.e("statusTextView", " [7]" + ContactDatabase.getInstance().loadStatus(jid));

                    String groupJid = RosterController.getInstance().getLoadGroupMember().getGroupJid();
                    if (groupJid != null && groupJid.equals(jid)) {
                        statusTextView.setText(RosterController.getInstance().getLoadGroupMember().getMemberItemCount()
                                + " Members");
                    } else {
                        statusTextView.setText("");

                    }
                }

            }
            actionBar.addView(statusTextView);
            layoutParams = (LayoutParams) statusTextView.getLayoutParams();
            layoutParams.width = LayoutParams.WRAP_CONTENT;
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            layoutParams.leftMargin = AndroidUtilities.dp(97);
            layoutParams.rightMargin = AndroidUtilities.dp(16);
            layoutParams.bottomMargin = AndroidUtilities.dp(30);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            statusTextView.setLayoutParams(layoutParams);

            // Dividers and the scrollbar are off because DividerCell rows and the collapsing
            // header supply the visual separation.
            listView = new ListView(getParentActivity());
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setVerticalScrollBarEnabled(false);
            frameLayout.addView(listView);
            layoutParams = (LayoutParams) listView.getLayoutParams();
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.TOP;
            listView.setLayoutParams(layoutParams);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // Row indices are compared one by one because they are fields reassigned by
                    // updateRowsIds. On group screens phoneRow keeps whatever value it last had.
                    if (position == phoneRow) {
                        try {
                            Intent call = new Intent(Intent.ACTION_CALL);
                            // ACTION_CALL dials the jid directly as a phone number. Any failure,
                            // such as a missing permission, is caught and reported.
                            call.setData(Uri.parse("tel:" + jid));
                            getParentActivity().startActivity(call);

                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }

                    } else if (position == sharedMediaRow) {
                        // Shared Media opens MediaActivity for this jid.
                        try {
                            Bundle args = new Bundle();
                            args.putString("jid", jid);
                            MediaActivity activity = new MediaActivity(args);
                            presentFragment(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    } else if (position > emptyRowChat2 && position < membersEndRow) {
                        // Member rows lie strictly between emptyRowChat2 and membersEndRow.
                        Log.e("TextNS",
                                "setOnItemClickListener emptyRowChat2" + emptyRowChat2
                                        + "membersEndRow" + membersEndRow);
                        try {
                            // The list position becomes a memberList index by subtracting
                            // emptyRowChat2 + 1. With emptyRowChat2 at 4, position 5 maps to index
                            // 0.
                            LoadGroupMember.Item item = listAdapter.getItem(position
                                    - emptyRowChat2 - 1);
                            if (item == null)
                                return;
                            if (item instanceof LoadGroupMember.Item) {
                                Log.e("TextNS", "Roster name found : " + item.getName());
                                rosterDialog(item);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    }

                }
            });
            // The action bar is added to this fragment's own layout, which is why needAddActionBar
            // returns false.
            frameLayout.addView(actionBar);

            writeButton = new ImageView(getParentActivity());
            writeButton.setScaleType(ImageView.ScaleType.CENTER);
            // The floating button icon depends on the jid kind: a broadcast icon for br_, a chat
            // icon for individual jids, and a camera icon for groups, where it picks a new group
            // icon.
            if (jid.startsWith("br_"))
                writeButton.setImageResource(R.drawable.floating_action_broadcast);
            else if (StringUtils.isindivisualJid(jid))
                writeButton.setImageResource(R.drawable.floating_action_chat);
            else
                writeButton.setImageResource(R.drawable.floating_action_camera);
            frameLayout.addView(writeButton);
            // On API 21 and later, pressing animates translationZ from 2 dp to 4 dp over 200 ms
            // and releasing animates it back. The oval outline makes the shadow follow a 56 dp
            // circle.
            if (Build.VERSION.SDK_INT >= 21) {
                StateListAnimator animator = new StateListAnimator();
                animator.addState(new int[]{android.R.attr.state_pressed}, ObjectAnimator.ofFloat(writeButton, "translationZ", AndroidUtilities.dp(2), AndroidUtilities.dp(4)).setDuration(200));
                animator.addState(new int[]{}, ObjectAnimator.ofFloat(writeButton, "translationZ", AndroidUtilities.dp(4), AndroidUtilities.dp(2)).setDuration(200));
                writeButton.setStateListAnimator(animator);
                writeButton.setOutlineProvider(new ViewOutlineProvider() {
                    @SuppressLint("NewApi")
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setOval(0, 0, AndroidUtilities.dp(56), AndroidUtilities.dp(56));
                    }
                });
            }

            // Only the horizontal placement is set here. needLayout sets topMargin from the
            // current header height.
            layoutParams = (LayoutParams) writeButton.getLayoutParams();
            layoutParams.width = LayoutParams.WRAP_CONTENT;
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            layoutParams.leftMargin = AndroidUtilities.dp(0);
            layoutParams.rightMargin = AndroidUtilities.dp(16);
            layoutParams.gravity = Gravity.RIGHT;
            writeButton.setLayoutParams(layoutParams);

            writeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getParentActivity() == null) {
                        return;
                    }
                    // For groups the button starts the image picker through AvatarUpdater, and the
                    // result comes back in didCropImage. It needs a connection and a valid group
                    // jid.
                    if (!StringUtils.isindivisualJid(jid)
                            && !jid.startsWith("br_")) {
                        if (!ConnectionManager.getInstance().isConnected()) {
                            Toast.makeText(ApplicationLoader.applicationContext, "No internet connection!", Toast.LENGTH_SHORT).show();

                            return;
                        }
                        if (!StringUtils.isValidGroupUser(jid)) {
                            return;
                        }

                        avatarUpdater.openImageIntent(getParentActivity(), "Choose group icon");

                    } else if (isFromchat) {
                        // When this screen was opened from a chat, closing it returns to that chat
                        // instead of stacking a new one.
                        finishFragment();

                    } else {
                        // Otherwise a ChatActivity is opened with the stored contact name, count
                        // "0" and position 0. This screen is then finished so that the chat
                        // replaces it.
                        Bundle args = new Bundle();
                        args.putString("jid", jid);
                        args.putString("name",
                                ContactDatabase.getInstance()
                                        .contactName(jid));
                        args.putString("count", String.valueOf("0"));
                        args.putInt("position", 0);
                        ChatActivity fragment = new ChatActivity(args);
                        presentFragment(fragment);
                        finishFragment();
                    }
                }
            });
            // While the list moves, the adapter's isScrolling flag is raised. Reaching idle state
            // 0 clears it and refreshes the rows once.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    if (i != 0) {
                        listAdapter.isScrolling = true;
                    } else {
                        listAdapter.isScrolling = false;
                        listAdapter.notifyDataSetChanged();
                    }

                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                    // Every scroll callback recomputes the header height from the first visible
                    // row.
                    checkListViewScroll();
                }
            });
        } else {
            // A reused fragmentView may still belong to an earlier container. It must be removed
            // from it before the caller attaches it again.
            ViewGroup p = (ViewGroup) fragmentView.getParent();
            if (p != null) {
                p.removeView(fragmentView);
            }
        }

        Logs.error("jid" + jid);
        // For individual jids a Vcard request is sent when authenticated, and onVcardLoaded
        // applies the answer. Without authentication, initPushConnection is started instead.
        if (StringUtils.isindivisualJid(jid)) {
            if (ConnectionManager.getInstance().isAuthenticated()) {
                Vcard vcard = new Vcard(jid);
                // The Vcard is addressed to the domain name minus its first character.
                vcard.setMessageTo(UserConfig.getDomainName().substring(1));
                if (ConnectionManager.getInstance().isAuthenticated()) {
                    ConnectionManager.getInstance().sendPacket(vcard);
                }
            } else ConnectionManager.getInstance().initPushConnection();

        } else if (!jid.startsWith("br_")) {
            // Non-broadcast groups load the avatar through ImageLoader and put the stored member
            // list into RosterController before the rows are computed on the next lines.
            ImageLoader.getInstance().loadImage(jid, R.drawable.group_icon, 1, avatarImage);
            RosterController.getInstance().setLoadGroupMember(ContactDatabase.getInstance().loadGroupMembers(jid));

        } else if (jid.startsWith("br_")) {
            // Broadcast jids show the fixed broadcast drawable and load no remote avatar.
            avatarImage.setImageResource(R.drawable.ic_abd_broadcast);

        } else {
            updateGroupName();
        }
        // Rows are computed last, after RosterController holds this jid's members, so that groups
        // can lay out member rows right away.
        updateRowsIds();

        return fragmentView;
    }

    /**
     * Create Actionbar Menu
     */
    private void createActionBarMenu() {
        // The menu is cleared first, so rebuilding the menu never duplicates sub-items.
        ActionBarMenu menu = actionBar.createMenu();
        menu.clearItems();

        item = menu.addItem(0, R.drawable.menu);
        // A br_ jid gets only the broadcast add-member item and returns early, so it also gets no
        // Load history item.
        if (jid.startsWith("br_")) {
            item.addSubItem(1726, "Add member", 0);
            return;
        } else {
            if (StringUtils.isindivisualJid(jid)) {
                // Add contact appears when the name, with spaces removed and its first character
                // dropped, is all digits. For example "+12 34" becomes "1234", so a number-only
                // name offers saving as a contact.
                if (TextUtils.isDigitsOnly(name.replace(" ", "").substring(1))) {
                    item.addSubItem(add_contact, "Add contact", 0);
                }
                item.addSubItem(share_contact, "Share Contact", 0);
                rosterNotificationDetails = ContactDatabase.getInstance().checkMuted(jid);
                // The label is "Cancel mute" when a stored mute time is not earlier than
                // CMTimeStamp.getUTCurrentTime(0L). A mute whose time has passed shows "Mute"
                // again.
                if (rosterNotificationDetails != null && rosterNotificationDetails.getMuteTime() != null
                        && (CMTimeStamp.getUTCurrentTime(0L) - rosterNotificationDetails.getMuteTime()) <= 0) {
                    muteItemTextView = item.addSubItem(mute_contact, "Cancel mute", 0);
                } else {
                    muteItemTextView = item.addSubItem(mute_contact, "Mute", 0);
                }
            } else {
                // Add member starts hidden. isAdminOROwner, called right after, reveals it only
                // for an admin or owner, though at first creation memberList is usually not loaded
                // yet, so it stays hidden until the members arrive.
                addMemberMenuItem = item.addSubItem(add_member, "Add member", 0);
                addMemberMenuItem.setVisibility(View.GONE);
                isAdminOROwner();
                item.addSubItem(edit_group_name, "Edit name", 0);
                item.addSubItem(exit_group, "Leave group", 0);

            }

        }
        // Load history is added for individual and group jids.
        item.addSubItem(load_history, "Load history", 0);

    }

    /**
     * Row Ids for the Particular positions using for the number of views
     */
    private void updateRowsIds() {
        try {
            Logs.error("updateRowsIds");
            // rowCount is reset before the null check. A missing jid therefore leaves an empty
            // list, while the other index fields keep their old values.
            rowCount = 0;
            if (jid == null)
                return;
            // Individual layout: emptyRow 0, emptyRowChat 1, phoneRow 2, sharedMediaRow 3,
            // sectionRow 4, emptyRowChat2 5. With three common groups they fill rows 6 to 8,
            // membersEndRow is 9 and rowCount is 10.
            if (StringUtils.isindivisualJid(jid)) {
                emptyRow = rowCount++;

                emptyRowChat = rowCount++;
                phoneRow = rowCount++;
                sharedMediaRow = rowCount++;
                sectionRow = rowCount++;
                emptyRowChat2 = rowCount++;
                // On individual screens memberList holds the groups shared with this contact, not
                // group members. rosterDialog and the member row mapping use it the same way.
                memberList = ContactDatabase.getInstance().loadcommonGroups(
                        jid);
                // With a null or empty common-group list, membersEndRow is not reassigned here.
                if (memberList == null)
                    return;
                if (memberList.size() != 0) {
                    rowCount += memberList.size();
                    membersEndRow = rowCount++;
                }

            } else {
                Logs.error("11111");

                // Group layout: emptyRow 0, emptyRowChat 1, sharedMediaRow 2, sectionRow 3,
                // emptyRowChat2 4, with member rows from 5. There is no phone row.
                if (RosterController.getInstance().getLoadGroupMember() != null) {
                    emptyRow = rowCount++;
                    emptyRowChat = rowCount++;
                    sharedMediaRow = rowCount++;
                    sectionRow = rowCount++;
                    emptyRowChat2 = rowCount++;
                    Logs.error("11222"
                            + RosterController.getInstance()
                            .getLoadGroupMember().getGroupJid());
                    // Members are listed only when RosterController's data belongs to this group.
                    // Otherwise a progress row is shown until a member-load callback rebuilds the
                    // rows.
                    if (RosterController.getInstance().getLoadGroupMember()
                            .getGroupJid().equals(jid)) {
                        Logs.error("22222");
                        sortMemberList();
                        // An empty sorted list gets a progress row instead of member rows. The
                        // early return also skips the background reload below.
                        if (memberList == null || memberList.size() == 0) {
                            Logs.error("3333");
                            progressRow = rowCount++;
                            return;
                        }
                        Logs.error("4444");
                        rowCount += memberList.size();
                        membersEndRow = rowCount++;
                    } else {
                        Logs.error("55555");
                        progressRow = rowCount++;
                    }
                } else {
                    // Without any RosterController data, whatever memberList already holds is laid
                    // out. The background step below is the one that fills RosterController.
                    if (memberList == null || memberList.size() == 0) {
                        Logs.error("532525");
                        progressRow = rowCount++;
                        return;
                    }
                    Logs.error("2352532");
                    rowCount += memberList.size();
                    membersEndRow = rowCount++;
                }
                // The reload runs on Utilities.stageQueue, off the UI thread. Stored members
                // replace RosterController's data; if none are stored, a LoadGroupMember request
                // for the jid plus the conference suffix is sent when connected and authenticated.
                // br_ jids never send that request.
                Utilities.stageQueue.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LoadGroupMember loadGroupMember = ContactDatabase.getInstance().loadGroupMembers(jid);

                            if (loadGroupMember != null) {
                                RosterController.getInstance()
                                        .setLoadGroupMember(loadGroupMember);
                            } else {
                                if (jid.startsWith("br_"))
                                    return;
                                LoadGroupMember groupMember = new LoadGroupMember();
                                groupMember.setGroupJid(jid + UserConfig.getConference());
                                if (ConnectionManager.getInstance().isConnected() && ConnectionManager.getInstance().isAuthenticated())
                                    ConnectionManager.getInstance().sendPacket(groupMember);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    }
                }, 10);

            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Sort member list: named members first, then numbers, the current user last
     */
    private void sortMemberList() {
        // Builds memberList from RosterController's group in three bands. Named members come first
        // in case-insensitive name order, then names starting with "+", then the current user
        // renamed "You".
        try {
            int position = 0;
            if (RosterController.getInstance().getLoadGroupMember() != null) {
                // The ArrayList copy lets sorting avoid reordering RosterController's own list.
                // The items are shared, not copied, so renaming the current user to "You" also
                // changes the objects getMemberItems returned.
                ArrayList<LoadGroupMember.Item> itemList = new ArrayList<>(RosterController.getInstance().getLoadGroupMember().getMemberItems());
                if (!itemList.isEmpty())
                    Collections.sort(itemList, new Comparator<LoadGroupMember.Item>() {
                        @Override
                        public int compare(LoadGroupMember.Item lhs,
                                           LoadGroupMember.Item rhs) {
                            String lsMember = lhs.getName();
                            String rsMember = rhs.getName();
                            return lsMember
                                    .compareToIgnoreCase(rsMember);
                        }
                    });
                // Example: sorted names "+1", "Amy", "bob", then the current user. "+1" is
                // appended, "Amy" is inserted at 0, "bob" at 1, and the user is added last, giving
                // Amy, bob, +1, You.
                Iterator<LoadGroupMember.Item> iterator = itemList.iterator();
                LoadGroupMember.Item isMe = null;
                memberList = new ArrayList<>();

                while (iterator.hasNext()) {
                    LoadGroupMember.Item member = iterator.next();
                    if (member.getMemberJid().equals(UserConfig.getJid())) {
                        member.setName("You");
                        isMe = member;
                    } else {
                        if (member.getName().startsWith("+")) {
                            memberList.add(member);
                        } else {
                            memberList.add(position, member);
                            position++;
                        }
                    }
                }
                // Putting the current user last is what isAdminOROwner relies on when it reads the
                // final item as the user's own role.
                if (isMe != null) memberList.add(memberList.size(), isMe);
                itemList.clear();
            }

        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadVcard(ArrayList<String> jidslist) {
        AndroidUtilities.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                try {

                    for (int i = 0; i < jidslist.size(); i++) {
                        Vcard vcard = new Vcard(jidslist.get(i));
                        vcard.setMessageTo(UserConfig.getDomainName().substring(1));
                        if (ConnectionManager.getInstance().isAuthenticated()) {
                            ConnectionManager.getInstance().sendPacket(vcard);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
    }

    /**
     * The layout is fixed on the next pre-draw pass, when view sizes are known. The listener
     * removes itself so it runs once, and returning false cancels that one frame so it is redrawn
     * with the new margins.
     */
    private void fixLayout() {
        if (fragmentView == null) {
            return;
        }
        fragmentView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (fragmentView != null) {
                            needLayout();
                            fragmentView.getViewTreeObserver()
                                    .removeOnPreDrawListener(this);
                        }
                        return false;
                    }
                });
    }

    @SuppressLint("NewApi")
    private void checkListViewScroll() {
        // The header height follows the top row. At position 0 it is 88 dp plus the row's negative
        // top, otherwise 0. At density 1, a top of -40 px gives 48, and needLayout then runs only
        // if this differs from the current height.
        if (listView.getChildCount() == 0) {
            return;
        }
        View child = listView.getChildAt(0);
        if (child != null) {
            int newOffset = 0;
            if (listView.getFirstVisiblePosition() == 0) {
                newOffset = AndroidUtilities.dp(88) + (child.getTop() < 0 ? child.getTop() : 0);
            }
            if (actionBar.getExtraHeight() != newOffset) {
                actionBar.setExtraHeight(newOffset, true);
                needLayout();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can alter the action bar height, so positions are recomputed
        // before the next draw.
        fixLayout();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();

        // The media count is refreshed from MessageDatabase on each resume, so files added in
        // MediaActivity or a chat show up on return.
        totalMediaCount = MessageDatabase.getInstance().getPUserImage(jid).size();
        try {
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
            if (!StringUtils.isindivisualJid(jid)) {

                // For groups, the stage queue refreshes the displayed name and asks the server for
                // members on every resume. The answer arrives through the member-load callbacks,
                // which rebuild the rows.
                Utilities.stageQueue.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (jid.startsWith("br_")) return;
                            updateGroupName();
                            LoadGroupMember groupMember = new LoadGroupMember();
                            groupMember.setGroupJid(jid + UserConfig.getConference());
                            if (ConnectionManager.getInstance().isAuthenticated())
                                ConnectionManager.getInstance().sendPacket(groupMember);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                });

            }

            // Individual screens recompute rows so the common-group list reflects changes made
            // while away. The status line ends on the stored status text.
            if (StringUtils.isindivisualJid(jid)) {
                updateRowsIds();
                Log.e("statusTextView", " [1]" + ContactDatabase.getInstance().loadStatus(jid));
                Log.e("statusTextView", " [2]" + RosterController.getInstance().getRosterState(jid));
                statusTextView.setText(RosterController.getInstance().getRosterState(jid));
                statusTextView.setText(ContactDatabase.getInstance().loadStatus(jid));
            } else {
                // The group member count is shown only when RosterController holds this group's
                // data, and is cleared otherwise. The rows are then rebuilt the same way.
                if (RosterController.getInstance().getLoadGroupMember() != null) {
                    String groupJid = RosterController.getInstance()
                            .getLoadGroupMember().getGroupJid();
                    if (groupJid != null && groupJid.equals(jid)) {
                        Log.e("statusTextView", " [8]" + RosterController.getInstance().getLoadGroupMember()
                                .getMemberItemCount());
                        statusTextView.setText(RosterController.getInstance()
                                .getLoadGroupMember().getMemberItemCount()
                                + " Members");
                    } else {
                        statusTextView.setText("");

                    }

                }
                updateRowsIds();
            }
            // The header is realigned after rows and texts change, because their sizes affect the
            // pre-draw layout.
            fixLayout();
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    private void updateGroupName() {
        // Runs on the UI thread because onResume calls it from the stage queue. The stored group
        // name wins, and the name argument is the fallback when none is stored.
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                String groupName = ContactDatabase.getInstance().loadGroupName(jid);
                if (!TextUtils.isEmpty(groupName)) {
                    nameTextView.setText(groupName);
                } else nameTextView.setText(name);
            }
        });

    }

    /**
     * changeNotificationSetting on above contact name is update the
     * notification setting with new timer to contact
     */
    private void changeNotificationSetting() {
        try {
            // The four choices map to the switch cases 0 to 3 further down. pos starts at 1 to
            // match the preselected "1 week" entry, so pressing OK without touching the list mutes
            // for a week.
            final String[] multiChoiceItems = {"8 hours", "1 week", "3 weeks", "until I turn it off"};
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setTitle("Mute duration");
            pos = 1;
            builder.setSingleChoiceItems(multiChoiceItems, 1,
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pos = which;
                        }
                    });
            LayoutInflater inflate = getParentActivity().getLayoutInflater();
            View v = inflate.inflate(R.layout.dailog_fragment, null);
            final CheckBox check = (CheckBox) v
                    .findViewById(R.id.notification_check);
            // The checkbox starts checked. Its state becomes showNotification "1" or "0" in the
            // saved record.
            check.setChecked(true);
            builder.setView(v);
            builder.setPositiveButton("OK", new OnClickListener() {
                Long muteTime;

                public void onClick(DialogInterface dialog, int whichButton) {

                    try {
                        // The offsets are milliseconds passed to CMTimeStamp.getUTCurrentTime.
                        // Case 0 gives 1000*3600*8 = 28,800,000 (8 h), case 1 gives 604,800,000 (7
                        // days), and case 2 gives 1,814,400,000 (21 days). The trailing L makes
                        // the final multiplication long, and the int products before it stay below
                        // the int limit.
                        switch (pos) {
                            case 0:
                                muteTime = CMTimeStamp.getUTCurrentTime(1000 * 3600 * 8L);
                                break;
                            case 1:
                                muteTime = CMTimeStamp.getUTCurrentTime(1000 * 3600 * 24 * 7L);
                                break;
                            case 2:
                                muteTime = CMTimeStamp.getUTCurrentTime(1000 * 3600 * 24 * 7 * 3L);
                                break;
                            case 3:
                                muteTime = Long.MAX_VALUE;
                                break;
                        }

                        if (jid == null)
                            return;
                        String rosterNotify = "";
                        if (check.isChecked())
                            rosterNotify = "1";
                        else
                            rosterNotify = "0";
                        // The label is switched before saving, so the next menu click takes the
                        // cancel path.
                        if (muteItemTextView != null)
                            muteItemTextView.setText("Cancel mute");

                        // A new record is saved with only jid, showNotification and mute time. Any
                        // tone stored earlier is not carried over by this object.
                        RosterNotificationDetails details = new RosterNotificationDetails();

                        details.setJid(jid);
                        details.setShowNotification(rosterNotify);
                        details.setMuteTime(muteTime);
                        ContactDatabase.getInstance().changeNotificationMute(details);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            showAlertDialog(builder);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);

        }
    }

    /**
     * isAdminOROwner() checks whether the current user is admin or owner of the group
     */
    private void isAdminOROwner() {

        // Decides menu rights from the last member item, which sortMemberList places as the
        // current user when the user is a member. If the last item is someone else, add member is
        // hidden.
        try {
            if (memberList == null || memberList.isEmpty()) return;

            isAdmin = memberList.get(memberList.size() - 1);
            if (isAdmin == null) {
                return;
            }

            if (isAdmin.getMemberJid().equals(UserConfig.getJid())) {
                // An admin role passes every time, while an owner role passes only while
                // adminExist is still false. In both cases item must exist for anything to change.
                if (isAdmin.getRole().equals("admin") || isAdmin.getRole().equals("owner") && !adminExist) {
                    if (item != null) {
                        adminExist = true;
                        if (addMemberMenuItem != null) addMemberMenuItem.setVisibility(View.VISIBLE);
                        // isSelfOwner is true only for role owner. It decides how LeftGroup treats
                        // the leave.
                        isSelfOwner = isAdmin.getRole().equals("owner") ? true : false;
                        // When the user is the only member, the stored role is set to admin, so
                        // rosterDialog then follows its admin branch.
                        if (memberList.size() == 1) {
                            isAdmin.setRole("admin");
                        }
                    }

                }
            } else {
                if (item != null) {
                    item.hideSubItem(add_member);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    /**
     * The list starts below the status bar, when the action bar occupies it, plus the action bar
     * height. The extra header height overlaps the list's top rows, which emptyRow and
     * emptyRowChat leave blank.
     */
    private void needLayout() {
        if (listView != null) {
            LayoutParams layoutParams = (LayoutParams) listView.getLayoutParams();
            layoutParams.topMargin = (actionBar.getOccupyStatusBar() ? AndroidUtilities.statusBarHeight : 0) + AndroidUtilities.getCurrentActionBarHeight();
            listView.setLayoutParams(layoutParams);
        }
        if (avatarImage != null) {
            // diff is 1 when the header is fully expanded, 0 when collapsed
            float diff = actionBar.getExtraHeight() / (float) AndroidUtilities.dp(88);
            float collapse = 1.0f - diff;
            int avatarSize = (int) (18 * diff) + 42;
            int avatarLeft = (int) (47 * collapse) + 17;
            // avatarBottom moves from 22 dp when expanded to half of the action bar height minus
            // 42 dp when collapsed, which centers the 42 dp avatar in the bar.
            int avatarBottom = AndroidUtilities.dp(22) - (int) ((AndroidUtilities.dp(22) - (AndroidUtilities.getCurrentActionBarHeight() - AndroidUtilities.dp(42)) / 2) * collapse);
            int textLeft = (int) (21 * collapse) + 97;
            int textRight = (int) (32 * collapse) + 16;
            float nameTextSize = 20 - 2 * collapse;
            int nameBottom = AndroidUtilities.dp(29 - 10 * collapse) + avatarBottom;
            int statusBottom = AndroidUtilities.dp(8 - collapse * 7) + avatarBottom;

            ImageView imageView = writeButton;
            if (imageView != null) {
                LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
                // The button's top sits 29.5 dp above the lower edge of the header, so the 56 dp
                // button overlaps the header and the list. It follows the header as it shrinks.
                layoutParams.topMargin = (actionBar.getOccupyStatusBar() ? AndroidUtilities.statusBarHeight : 0) + AndroidUtilities.getCurrentActionBarHeight() + actionBar.getExtraHeight() - AndroidUtilities.dp(29.5f);
                writeButton.setLayoutParams(layoutParams);
                // The button fades with diff and is removed at diff 0.02 or below, so a collapsed
                // header shows no button. The name gets two lines only while the button is
                // visible.
                ViewProxy.setAlpha(writeButton, diff);
                writeButton.setVisibility(diff <= 0.02 ? View.GONE : View.VISIBLE);
                nameTextView.setMaxLines(diff <= 0.02 ? 1 : 2);
                statusTextView.setMaxLines(1);
                if (writeButton.getVisibility() == View.GONE) {
                    writeButton.clearAnimation();
                }
            }

            FrameLayout.LayoutParams layoutParams = (LayoutParams) avatarImage.getLayoutParams();
            layoutParams.width = AndroidUtilities.dp(avatarSize);
            layoutParams.height = AndroidUtilities.dp(avatarSize);
            layoutParams.leftMargin = AndroidUtilities.dp(avatarLeft);
            layoutParams.rightMargin = 0;
            layoutParams.bottomMargin = avatarBottom;
            avatarImage.setLayoutParams(layoutParams);

            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, nameTextSize);
            layoutParams = (LayoutParams) nameTextView.getLayoutParams();
            layoutParams.leftMargin = AndroidUtilities.dp(textLeft);
            layoutParams.rightMargin = AndroidUtilities.dp(textRight);
            layoutParams.topMargin = AndroidUtilities.dp(0);
            layoutParams.bottomMargin = nameBottom;
            nameTextView.setLayoutParams(layoutParams);

            layoutParams = (LayoutParams) statusTextView.getLayoutParams();
            layoutParams.leftMargin = AndroidUtilities.dp(textLeft);
            layoutParams.rightMargin = AndroidUtilities.dp(textRight);
            layoutParams.bottomMargin = statusBottom;
            statusTextView.setLayoutParams(layoutParams);

        }
    }

    @Override
    public void saveSelfArgs(Bundle args) {
        // Nothing is saved without a jid. restoreSelfArgs reads the same three keys back.
        if (jid != null) {
            args.putString("jid", jid);
            args.putString("name", name);
            args.putInt("totalCount", totalMediaCount);
        }
    }

    @Override
    public void restoreSelfArgs(Bundle args) {
        jid = args.getString("jid");
        name = args.getString("name");
        // A restored count defaults to 0, not -1, when the key is missing.
        totalMediaCount = args.getInt("totalCount", 0);

    }

    /**
     * onActivityResultFragment(int requestCode, int resultCode, Intent data)
     * handles the picked group icon and the added contact
     */
    @Override
    public void onActivityResultFragment(int requestCode, int resultCode,
                                         Intent data) {
        // Only RESULT_OK results are handled. 455 goes to the AvatarUpdater that started the
        // picker, and 8 is the contact-editor request from the add-contact menu item.
        super.onActivityResultFragment(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == 455) {
                    if (avatarUpdater != null)
                        avatarUpdater.onActivityResult(requestCode, resultCode, data);
                } else if (requestCode == 8) {
                    if (data == null)
                        return;
                    Uri contactData = data.getData();
                    // The returned contact URI is queried for DISPLAY_NAME, which is saved as both
                    // name and nick for this jid and shown as the action bar title. The cursor is
                    // closed in finally even when reading fails.
                    Cursor c = getParentActivity().getContentResolver().query(contactData, null, null, null, null);
                    try {
                        if (c.moveToFirst()) {
                            String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            RosterDetails rosterDetails = new RosterDetails();
                            rosterDetails.setJid(jid);
                            rosterDetails.setName(name);
                            rosterDetails.setNickName(name);
                            actionBar.setTitle(name);
                            ContactDatabase.getInstance().addContacts(rosterDetails);
                            ContactDatabase.getInstance().addUserProfileData(rosterDetails);
                        }
                    } finally {
                        if (c != null) c.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        }
    }

    @Override
    public boolean needAddActionBar() {
        // False because createView adds actionBar to this fragment's own FrameLayout.
        return false;
    }

    /**
     * ListAdapter
     */
    private class ListAdapter extends BaseFragmentAdapter {
        /**
         * Set by the list's scroll listener: true while the list is moving, false at idle.
         */
        public Boolean isScrolling = true;
        private Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled per row, so spacer, divider and
            // progress rows cannot be clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            if (i == sharedMediaRow || i == userMailRow || i == phoneRow) {
                return true;
            }
            return i > emptyRowChat2
                    && i < membersEndRow;
        }

        @Override
        public int getCount() {
            // The count comes from the row index fields, not from memberList, so the adapter must
            // be notified whenever those fields are recomputed.
            return rowCount;
        }

        @Override
        public LoadGroupMember.Item getItem(int i) {
            // Takes a memberList index, not a list position. Callers subtract emptyRowChat2 + 1
            // first.
            return memberList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Views come from getItemViewType. Type 0 is a spacer EmptyCell, 1 a detail
         * TextDetailCell, 2 a member UserCell, 3 a ProgressBar, and 4 a DividerCell.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            int type = getItemViewType(i);

            if (type == 0) {
                if (view == null) {
                    view = new EmptyCell(mContext);
                }
                // Only emptyRow (68) and emptyRowChat (52) set a height. Other type-0 rows, such
                // as membersEndRow, keep the height of the EmptyCell they receive.
                if (i == emptyRow) {
                    ((EmptyCell) view).setHeight(68);
                } else if (i == emptyRowChat) {
                    ((EmptyCell) view)
                            .setHeight(52);
                }
            } else if (type == 1) {
                // Detail cells are created anew on each call, so a reused view is never given a
                // different kind of detail.
                if (i == phoneRow) {
                    view = new TextDetailCell(mContext);
                    ((TextDetailCell) view)
                            .setTextAndValueAndIcon(PhoneUtils
                                            .numberFormat(jid), "Mobile",
                                    R.drawable.ic_abd_phone);
                } else if (i == userMailRow) {
                    view = new TextDetailCell(mContext);
                    ((TextDetailCell) view)
                            .setTextAndValueAndIcon("RRRRRR", "Personal",
                                    R.drawable.ic_abd_email);
                } else if (i == sharedMediaRow) {
                    // The subtitle uses totalMediaCount as is. Before createView has counted, it
                    // reads "-1 files shared".
                    view = new TextDetailCell(mContext);
                    ((TextDetailCell) view)
                            .setTextAndValueAndIcon("Shared Media", totalMediaCount + " files shared", R.drawable.ic_abd_shared_media);
                } else if (i == commonGroupRow) {
                    if (view == null) {
                        view = new UserCell(mContext, 61);
                    }
                    ((UserCell) view)
                            .setGroupMember(
                                    getItem(i - emptyRowChat2 - 1),
                                    i == (emptyRowChat2 + 1));
                }
            } else if (type == 2) {
                // The second argument is true only for the first member row, at emptyRowChat2 + 1.
                if (view == null) {
                    view = new UserCell(mContext, 61);
                }
                ((UserCell) view)
                        .setGroupMember(
                                getItem(i - emptyRowChat2 - 1),
                                i == (emptyRowChat2 + 1));
            } else if (type == 3) {
                if (view == null) {
                    view = new ProgressBar(mContext);
                }
            } else if (type == 4) {
                if (view == null) {
                    view = new DividerCell(mContext);
                    // The 72 dp left padding indents the divider.
                    view.setPadding(AndroidUtilities.dp(72), 0, 0, 0);
                }
            }
            return view;
        }

        @Override
        public int getItemViewType(int i) {
            // The checks run in this order, so a row index that equals more than one field takes
            // the first match. Rows matching none fall back to type 0.
            if (i == emptyRow || i == emptyRowChat) {
                return 0;
            } else if (i == phoneRow || i == userMailRow
                    || i == sharedMediaRow || i == commonGroupRow) {
                return 1;
            } else if (i > emptyRowChat2
                    && i < membersEndRow) {
                return 2;
            } else if (i == progressRow) {
                return 3;

            } else if (i == sectionRow) {
                return 4;
            }
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Five matches the types 0 to 4 that getItemViewType returns. ListView needs this to
            // keep separate recycle pools.
            return 5;
        }

        @Override
        public boolean isEmpty() {
            // Reporting never empty keeps the ListView from switching to an empty view while only
            // the header rows exist.
            return false;
        }

    }

    /**
     * NotificationCenterDelegate
     */
    @SuppressWarnings("unchecked")
    @Override
    public void didReceivedNotification(final int id, final Object... args) {
        // Notifications can be posted from any thread, so each one is handled on the UI thread.
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (id == MessageNotificationCenter.didLoadGroupMembers) {

                        // Member loads for other jids are ignored, as is data that has no member
                        // names yet.
                        if (!((String) args[0]).equals(jid))
                            return;
                        if (RosterController.getInstance()
                                .getLoadGroupMember() == null
                                || RosterController.getInstance()
                                .getLoadGroupMember()
                                .getAllMemberNames() == null)
                            return;
                        // The sort is followed by an explicit group row layout, the same one
                        // onMembersloaded builds, which replaces the indices updateRowsIds just
                        // set. With four members, rows 5 to 8 are members, membersEndRow is 9 and
                        // rowCount is 10.
                        sortMemberList();
                        updateRowsIds();
                        rowCount = 0;
                        emptyRow = rowCount++;
                        emptyRowChat = rowCount++;
                        sharedMediaRow = rowCount++;
                        sectionRow = rowCount++;
                        emptyRowChat2 = rowCount++;
                        rowCount += memberList.size();
                        membersEndRow = rowCount++;
                        needLayout();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                            if (!StringUtils.isindivisualJid(jid)) {
                                statusTextView.setText(memberList.size() + " Members");
                                Log.e("statusTextView", " [9]" + memberList.size());
                            }
                        }

                        // The admin state is rechecked after sorting, because the last item may
                        // now be the current user.
                        if (item != null)
                            isAdminOROwner();
                    } else if (id == MessageNotificationCenter.contactsDidLoaded) {
                        // The static contact lists in RosterController are emptied and reloaded
                        // through ContactDatabase.getAllContacts(false).
                        RosterController.contacts.clear();
                        RosterController.sortedContacts.clear();
                        ContactDatabase.getInstance().getAllContacts(false);
                    } else if (id == MessageNotificationCenter.didGroupInfoMessage) {
                        CMMessage message = (CMMessage) args[0];
                        if (message == null)
                            return;
                        if (jid != null
                                && jid.equals(message.getMessageFrom())) {
                            // For a group name message the last setText wins. The header shows the
                            // message content, which was replaced by the stored group name when
                            // one exists.
                            if (message.getMediaType() == CMMessage.MessageType.gn) {
                                if (nameTextView != null) {
                                    String groupName = ContactDatabase.getInstance().loadGroupName(jid);
                                    if (!TextUtils.isEmpty(groupName)) {
                                        message.setMessageContent(groupName);
                                        nameTextView
                                                .setText(message.getMessageContent());
                                    } else {
                                        nameTextView.setText(name);
                                    }

                                    nameTextView
                                            .setText(message.getMessageContent());
                                }
                            } else if (message.getMediaType() == CMMessage.MessageType.gv) {
                                // A group icon message reloads the avatar through ImageLoader,
                                // except for br_ jids, which keep the broadcast drawable.
                                if (avatarImage != null) {
                                    if (jid.startsWith("br_"))
                                        avatarImage.setImageResource(R.drawable.ic_abd_broadcast);
                                    else if (StringUtils.isindivisualJid(jid)) {
                                        ImageLoader.getInstance().loadImage(jid, R.drawable.avatar, 1, avatarImage);
                                    } else {
                                        ImageLoader.getInstance().loadImage(jid, R.drawable.group_icon, 1, avatarImage);
                                    }
                                }
                            } else {
                                // Any other group info message from this jid reloads the stored
                                // member list into RosterController, and a later member-load
                                // callback redraws it.
                                if (!StringUtils.isindivisualJid(jid)
                                        && jid.equals(message.getMessageFrom())) {
                                    LoadGroupMember loadGroupMember = ContactDatabase.getInstance().loadGroupMembers(jid);
                                    RosterController.getInstance().setLoadGroupMember(loadGroupMember);
                                }
                            }
                        }
                    } else if (id == MessageNotificationCenter.closeChats) {
                        // closeChats removes this fragment from the fragment stack.
                        removeSelfFromStack();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    /**
     * Scales to the requested width and keeps the aspect ratio. For a 1000x500 image and width 70
     * the ratio is 2.0, so the result is 70x35. If reading the size fails, both stay 0.
     */
    private Bitmap getResizedBitmap(Bitmap image, int bitmapWidth) {
        int newBitmapWidth = 0, newBitmapHeight = 0;
        try {
            newBitmapWidth = image.getWidth();
            newBitmapHeight = image.getHeight();

            // determine the width/height ratio
            float bitmapRatio = (float) newBitmapWidth / (float) newBitmapHeight;

            // make the new height bigger/shorter according to the ratio
            if (bitmapRatio > 0) {
                newBitmapWidth = bitmapWidth;
                newBitmapHeight = (int) (newBitmapWidth / bitmapRatio);
            } else {
                newBitmapHeight = bitmapWidth;
                newBitmapWidth = (int) (newBitmapHeight * bitmapRatio);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

        return Bitmap.createScaledBitmap(image, newBitmapWidth, newBitmapHeight, true);
    }

    /**
     * The crop is saved twice: a 70-pixel-wide copy that updateProfile turns into base64 and sends
     * in the IQ, and a 340-pixel-wide copy that is uploaded.
     */
    @Override
    public void didCropImage(final Bitmap bitmap_Profile) {
        if (bitmap_Profile == null)
            return;
        try {

            if (avatarImage == null)
                return;
            avatarImage.setBackground(null);
            if (bitmap_Profile == null) return;
            // The full crop is kept in bitMap and shown only after the server confirms the change.
            bitMap = bitmap_Profile;
            final Bitmap bitmap_req = getResizedBitmap(bitmap_Profile, 70);

            final Bitmap bitmap_upload = getResizedBitmap(bitmap_Profile, 340);
            final String path = FileUtils.getInstance().saveBitmapToFile(bitmap_req, 5, "" + System.currentTimeMillis());
            final String uploadPath = FileUtils.getInstance().saveBitmapToFile(bitmap_upload, 5, "" + System.currentTimeMillis());
            // Uploading stops if the small copy could not be written, since updateProfile needs
            // its file.
            if (path == null)
                return;
            File file = new File(path);
            if (!file.exists()) {
                return;
            }
            // With any connectivity a non-cancelable progress dialog is shown and UploadProfile
            // sends the large copy. A null URL hides the dialog and shows an error toast. A URL
            // continues in updateProfile on the stage queue.
            if (NetworkUtil.getConnectivityStatus(getParentActivity()) != 0) {
                needShowProgress();
                UploadProfile uploadProfile = new UploadProfile(uploadPath);
                uploadProfile.setUploadProfileDelegate(new UploadProfile.UploadProfileDelegate() {
                    @Override
                    public void didUploadProfile(final String url) {
                        if (url == null) {
                            hideProgress();
                            Toast.makeText(getParentActivity(), "Failed to update profile, Try again", Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Utilities.stageQueue.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    updateProfile(url, path, uploadPath);
                                }
                            });
                        }
                    }
                });
                // From API 11 the upload runs on the thread-pool executor, so it does not wait
                // behind other AsyncTasks on the default serial executor.
                if (Build.VERSION.SDK_INT >= 11) {
                    uploadProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                } else {
                    uploadProfile.execute(new Void[]{});
                }
            } else {
                Toast.makeText(getParentActivity(), "Network not available, try again", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    private void updateProfile(final String url, final String path, final String uploadPath) {

        try {
            // An empty URL, path or jid ends the update early. An unauthenticated connection first
            // starts initPushConnection.
            if (TextUtils.isEmpty(url)) {
                Toast.makeText(getParentActivity(), "Failed to update group icon", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(path))
                return;
            if (TextUtils.isEmpty(jid))
                return;
            if (!ConnectionManager.getInstance().isAuthenticated())
                ConnectionManager.getInstance().initPushConnection();
            if (jid != null) {
                Utilities.stageQueue.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // SetOwnProfile of type se targets the group jid plus the conference
                        // suffix. It carries the small image as base64 and the uploaded URL, and
                        // the local RosterDetails gets the same bytes and both paths.
                        SetOwnProfile ownProfile = new SetOwnProfile();
                        ownProfile.setType(IQ.Type.se);
                        ownProfile.setJid(jid + UserConfig.getConference());
                        RosterDetails details = new RosterDetails(jid, "0");
                        if (!TextUtils.isEmpty(path)) {
                            String profile_path = ImageResizer.convertIntoBase(path);
                            if (profile_path != null) {
                                ownProfile.setImageData(profile_path);
                                details.setBytes(Base64.decode(profile_path));
                            }
                            ownProfile.setUrl(url);
                            details.setLocalUrl(uploadPath);
                            details.setServerUlr(url);
                        }
                        // The collector is created before sending, so a reply that arrives quickly
                        // is not missed. nextResult waits up to 21,000 ms, and the collector is
                        // cancelled either way.
                        PacketFilter fromPacket = new PacketIDFilter(ownProfile.getMessageID());
                        PacketCollector response = ConnectionManager.getInstance().createPacketCollector(fromPacket);
                        ConnectionManager.getInstance().sendPacket(ownProfile);
                        IQ result = (IQ) response.nextResult(21000L);
                        response.cancel();
                        // Only a reply of type rs continues. A timeout or any other type leaves
                        // the header and the database unchanged.
                        if (result != null
                                && result.getType() == IQ.Type.rs) {
                            // The group is told about the new icon with a gv message that carries
                            // the base64 bytes and the server URL. A local copy with the same
                            // message id is stored as a message from the current user.
                            final CMMessage message = new CMMessage(jid + UserConfig.getConference(), CMMessage.Type.f);
                            message.setMessageMediaType(CMMessage.MessageType.gv);
                            message.setMessageContent(Base64.encodeBytes(details.getBytes()));
                            message.setMediaServerURL(ownProfile.getUrl());
                            if (ConnectionManager.getInstance().isAuthenticated())
                                ConnectionManager.getInstance().sendPacket(message);
                            final CMMessage groupMessage = new CMMessage();
                            groupMessage.setMessageMediaType(CMMessage.MessageType.gv);
                            groupMessage.setMessageContent(UserConfig.getJid());
                            groupMessage.setMessageID(message.getMessageID());
                            groupMessage.setMessageTime(CMTimeStamp.getCurrentTime());
                            groupMessage.setMessageTo(jid);
                            groupMessage.setMessageMine(true);
                            groupMessage.setMessageFrom(UserConfig.getJid());
                            groupMessage.setGroupUserName(UserConfig.getJid());
                            // The roster entry's last message becomes "You changed group icon."
                            // with status "4", and the profile record is updated with the new
                            // bytes.
                            details.setTime(CMTimeStamp.getCurrentTime());
                            details.setMessage("You changed group icon.");
                            details.setMessageStatus("4");
                            MessageDatabase.getInstance().addMessages(groupMessage);
                            ContactDatabase.getInstance().updateRosterMessage(details);
                            ContactDatabase.getInstance().addUserProfileData(details);
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (message.getMessageContent() != null) {
                                        Toast.makeText(getParentActivity(), "Group icon changed successfully", Toast.LENGTH_SHORT).show();

                                        // The cached group image is evicted so ImageLoader does
                                        // not bring the old icon back. Then the cropped bitmap is
                                        // shown.
                                        if (ImageLoader.getInstance().isInCache(jid)) {
                                            ImageLoader.getInstance().removeImage(jid);
                                        }

                                        avatarImage.setImageBitmap(bitMap);
                                    }
                                }
                            });
                        }
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            hideProgress();
        }


    }

    private void rosterDialog(final LoadGroupMember.Item item) {
        if (item == null)
            return;
        try {
            if (item.getName() == null)
                return;
            if (item.getMemberJid() == null)
                return;

            // No dialog is shown for the current user's own row, nor for items without a name or
            // jid.
            if (item.getMemberJid().equals(UserConfig.getJid()))
                return;
            String firstName = "";
            String name = "";
            String call = "";
            String call2 = "";
            String view = "";
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setCancelable(true);
            String[] selectedItem = null;
            // Options depend on isAdmin, the last member item. Index 0 is Message, 1 Call, 2 View,
            // 3 Remove and 4 Make group admin, which the click switch below matches by position.
            if (isAdmin != null) {
                // An admin viewer may remove plain members only. Admin and owner items get
                // Message, Call and View.
                if (isAdmin.getRole().equals("admin")) {
                    if (item.getRole().equals("admin")) {
                        firstName = "Message " + item.getName();
                        call = "Call " + item.getName();
                        view = "View " + item.getName();
                        selectedItem = new String[]{firstName, call, view};
                    } else if (item.getRole().equals("owner")) {
                        firstName = "Message " + item.getName();
                        call = "Call " + item.getName();
                        view = "View " + item.getName();
                        selectedItem = new String[]{firstName, call, view};
                    } else if (item.getRole().equals("member")) {
                        firstName = "Message " + item.getName();
                        call = "Call " + item.getName();
                        view = "View " + item.getName();
                        call2 = "Remove " + item.getName();
                        selectedItem = new String[]{firstName, call, view, call2};
                    }

                } else if (isAdmin.getRole().equals("owner")) {
                    if (item.getRole().equals("admin")) {
                        firstName = "Message " + item.getName();
                        call = "Call " + item.getName();
                        view = "View " + item.getName();
                        call2 = "Remove " + item.getName();
                        selectedItem = new String[]{firstName, call, view, call2};

                    } else if (item.getRole().equals("member")) {
                        firstName = "Message " + item.getName();
                        call = "Call " + item.getName();
                        view = "View " + item.getName();
                        call2 = "Remove " + item.getName();
                        name = "Make group admin";
                        selectedItem = new String[]{firstName, call, view, call2, name};
                    }
                } else if (jid.startsWith("br_")) {
                    if (item.getRole() != null) {
                        if (item.getRole().equals("member") && memberList.size() > 1) {
                            firstName = "Message " + item.getName();
                            call = "Call " + item.getName();
                            view = "View " + item.getName();
                            call2 = "Remove " + item.getName();
                            selectedItem = new String[]{firstName, call, view, call2};
                        } else {
                            firstName = "Message " + item.getName();
                            call = "Call " + item.getName();
                            view = "View " + item.getName();
                            selectedItem = new String[]{firstName, call, view};
                        }
                    } else {
                        firstName = "Message " + item.getName();
                        call = "Call " + item.getName();
                        view = "View " + item.getName();
                        call2 = "Remove " + item.getName();

                        if (memberList.size() > 1)
                            selectedItem = new String[]{firstName, call, view, call2};
                        else
                            selectedItem = new String[]{firstName, call, view};
                    }


                } else {
                    firstName = "Message " + item.getName();
                    call = "Call " + item.getName();
                    view = "View " + item.getName();
                    selectedItem = new String[]{firstName, call, view};
                }

            } else if (StringUtils.isindivisualJid(jid)) {
                firstName = "Message " + item.getName();
                view = "View " + item.getName();
                selectedItem = new String[]{firstName, view};
                state = true;
            } else {
                // Without isAdmin, a group or a broadcast with more than one member gets Remove.
                if (jid.startsWith("br_") && memberList.size() <= 1) {
                    firstName = "Message " + item.getName();
                    call = "Call " + item.getName();
                    view = "View " + item.getName();
                    selectedItem = new String[]{firstName, call, view};
                } else {
                    firstName = "Message " + item.getName();
                    call = "Call " + item.getName();
                    view = "View " + item.getName();
                    call2 = "Remove " + item.getName();
                    selectedItem = new String[]{firstName, call, view, call2};
                }
            }
            if (selectedItem == null)
                return;
            builder.setItems(selectedItem,
                    new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    try {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("jid", item.getMemberJid());
                                        bundle.putString("name", item.getName());
                                        // Opening a chat with the member also posts
                                        // didGroupContact to both the notification center and the
                                        // packet interface.
                                        presentFragment(new ChatActivity(bundle), true);
                                        MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.didGroupContact, item.getMemberJid());
                                        CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didGroupContact(item.getMemberJid());
                                    } catch (Exception e) {
                                        try {
                                            e.printStackTrace();
                                            ExceptionHandlers.ServerExceptionNotifier(e);
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                            ExceptionHandlers.ServerExceptionNotifier(e2);
                                        }
                                    }
                                    break;
                                case 1:
                                    try {
                                        // Index 1 is View when state is set, so it opens the
                                        // member's profile. Otherwise it dials the member's jid.
                                        if (state) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("jid", item.getMemberJid());
                                            bundle.putString("name", item.getName());
                                            presentFragment(new RosterInfoActivity(bundle));
                                        } else {
                                            try {
                                                Intent intentCall = new Intent(Intent.ACTION_CALL);
                                                intentCall.setData(Uri.parse("tel:" + item.getMemberJid()));
                                                getParentActivity().startActivity(intentCall);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ExceptionHandlers.ServerExceptionNotifier(e);
                                            }
                                        }
                                    } catch (Exception e) {
                                        try {
                                            e.printStackTrace();
                                            ExceptionHandlers.ServerExceptionNotifier(e);
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                            ExceptionHandlers.ServerExceptionNotifier(e2);
                                        }
                                    }
                                    break;
                                case 2:
                                    try {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("jid", item.getMemberJid());
                                        bundle.putString("name", item.getName());
                                        presentFragment(new RosterInfoActivity(bundle));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ExceptionHandlers.ServerExceptionNotifier(e);
                                    }

                                    break;
                                case 3:
                                    try {
                                        Log.e("removeMember 1", "Item" + item.getMemberJid() + " gr" + String.valueOf(item));
                                        removeMember(item);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ExceptionHandlers.ServerExceptionNotifier(e);
                                    }

                                    break;

                                case 4:
                                    try {
                                        // MakeAdmin runs asynchronously. A result of "0" marks the
                                        // item admin locally through updateRow.
                                        MakeAdmin makeAdmin = new MakeAdmin(getParentActivity(), jid, item, new MakeAdmin.MakeAdminDelegate() {
                                            @Override
                                            public void didMakeAdmin(String result) {
                                                if (TextUtils.isEmpty(result))
                                                    return;
                                                if (result.equals("0")) {
                                                    updateRow(item, "admin");
                                                }
                                            }
                                        });
                                        makeAdmin.execute();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ExceptionHandlers.ServerExceptionNotifier(e);
                                    }
                                    break;

                                default:
                                    break;
                            }

                        }
                    });
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    private void removeMember(final LoadGroupMember.Item item) {
        try {
            // Broadcast members are removed only locally, with no server request. Role "admin"
            // goes into the GroupDetails used to match the row to delete.
            if (jid.startsWith("br_")) {
                ContactDatabase.getInstance().deleteGroupMember(new GroupDetails(jid, item.getMemberJid(), "admin"));
                RosterController.getInstance().setLoadGroupMember(ContactDatabase.getInstance().loadGroupMembers(jid));
                // updateRow runs before updateRowsIds. It edits the item still held in the old
                // memberList, then the rows are rebuilt from the reloaded data.
                updateRow(item, "");
                updateRowsIds();
                if (!StringUtils.isindivisualJid(jid)) {
                    Log.e("statusTextView", " [10]" + memberList.size());
                    statusTextView.setText(memberList.size() + " Members");

                }
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                Toast.makeText(getParentActivity(), "Member removed successfully", Toast.LENGTH_SHORT).show();
            } else {
                // Group members are removed through GroupRemoveMember. Only a result of "1"
                // deletes the local membership and refreshes the rows, the count and the list.
                GroupRemoveMember groupRemoveMember = new GroupRemoveMember(getParentActivity(), jid, item);
                groupRemoveMember.setDelegate(new GroupRemoveMember.GroupMemberRemoveDelegate() {
                    @Override
                    public void didRemovedMember(String result) {
                        try {
                            if (TextUtils.isEmpty(result))
                                return;
                            if (result.equals("1") && item != null && item.getMemberJid() != null) {
                                ContactDatabase.getInstance().deleteGroupMember(new GroupDetails(jid, item.getMemberJid(), "member"));
                                RosterController.getInstance().setLoadGroupMember(ContactDatabase.getInstance().loadGroupMembers(jid));
                                updateRow(item, "");
                                updateRowsIds();
                                if (!StringUtils.isindivisualJid(jid)) {
                                    Log.e("statusTextView", " [11]" + memberList.size());
                                    statusTextView.setText(memberList.size() + " Members");

                                }
                                if (listAdapter != null) {
                                    listAdapter.notifyDataSetChanged();
                                }
                                Toast.makeText(ApplicationLoader.applicationContext, "Member removed successfully", Toast.LENGTH_SHORT).show();

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }

                    }
                });
                groupRemoveMember.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    /**
     * Sets the role of the matching member and refreshes the list
     */
    private void updateRow(LoadGroupMember.Item item, String role) {
        // Every item whose jid matches gets the new role, and the header count is refreshed from
        // memberList's size.
        try {
            if (memberList == null)
                return;
            if (memberList.isEmpty())
                return;
            for (LoadGroupMember.Item items : memberList) {
                if (items.getMemberJid().equals(item.getMemberJid())) {
                    items.setRole(role);
                }
            }
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
                if (!StringUtils.isindivisualJid(jid)) {
                    Log.e("statusTextView", " [12]" + memberList.size());
                    statusTextView.setText(memberList.size() + " Members");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    private void needShowProgress() {
        try {
            progressDialog = new ProgressDialog(getParentActivity());
            // The dialog cannot be cancelled, so the user stays on the screen until hideProgress
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("please wait");
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    private void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();

    }

    /*AvatarEventListener*/
    @Override
    public void onAvatarloaded(String avatarJid, final byte[] img) {
        // The jid match ignores case. Decoding happens on the UI thread right before the image is
        // set.
        if (img != null && avatarJid.equalsIgnoreCase(jid)) {
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap d = BitmapFactory.decodeByteArray(img, 0, img.length);
                    avatarImage.setImageBitmap(d);
                }
            });
        }
    }

    /*GroupRventListener*/
    @Override
    public void onMembersloaded(final LoadGroupMember loadGroupMember) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Matches against StringUtils.parseName(jid), unlike the notification handlers,
                // which compare the raw jid. It then lays out group rows exactly as
                // didReceivedNotification does.
                if (!loadGroupMember.getGroupJid().equals(StringUtils.parseName(jid))) {
                    return;
                }
                sortMemberList();
                rowCount = 0;
                emptyRow = rowCount++;
                emptyRowChat = rowCount++;
                sharedMediaRow = rowCount++;
                sectionRow = rowCount++;
                emptyRowChat2 = rowCount++;
                rowCount += memberList.size();
                membersEndRow = rowCount++;
                needLayout();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                    if (!StringUtils.isindivisualJid(jid)) {
                        Log.e("statusTextView", " [13]" + memberList.size());
                        statusTextView.setText(memberList.size() + " Members");

                    }
                }

                if (item != null) {
                    isAdminOROwner();
                }
            }
        });

    }


    @Override
    public void onBlockedUser(boolean isAvatarAvailable) {
        // The avatar is reloaded from stored profile bytes, with the default avatar or group icon
        // when missing, and the rows are rebuilt in a second queued runnable.
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                if (jid != null) {
                    if (StringUtils
                            .isindivisualJid(jid)) {
                        byte[] b = ContactDatabase.getInstance().getProfile(jid);
                        Bitmap d = null;
                        if (b != null) {
                            d = BitmapFactory.decodeByteArray(b, 0, b.length);

                        }
                        if (d != null) {
                            avatarImage.setImageBitmap(d);
                        } else {
                            avatarImage.setImageResource(R.drawable.avatar);
                        }
                    } else {
                        byte[] b = ContactDatabase.getInstance().getProfile(jid);
                        if (b != null) {
                            Bitmap d = BitmapFactory.decodeByteArray(b, 0, b.length);
                            if (d != null) {
                                avatarImage.setImageBitmap(d);
                            } else {
                                avatarImage.setImageResource(R.drawable.group_icon);
                            }
                        } else {
                            avatarImage.setImageResource(R.drawable.group_icon);
                        }
                    }
                }
            }
        });
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateRowsIds();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLastSeen(Long lastSeen, String jid, String status) {

    }

    @Override
    public void onVcardLoaded(final String vcardJid) {
        Logs.error("onVcardLoaded" + jid);
        AndroidUtilities.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                if (StringUtils
                        .isindivisualJid(jid) && jid.equals(vcardJid)) {
                    byte[] b = ContactDatabase
                            .getInstance().getProfile(
                                    jid);
                    if (b != null) {
                        Bitmap d = BitmapFactory
                                .decodeByteArray(b, 0,
                                        b.length);
                        avatarImage
                                .setImageBitmap(d);
                    }
                    statusTextView
                            .setText(ContactDatabase
                                    .getInstance()
                                    .loadStatus(
                                            jid));
                    Log.e("#statusTextView#", " [#3]" + RosterController.getInstance().getRosterState(jid));
                } else if (vcardJid.equals(jid)) {
                    byte[] b = ContactDatabase.getInstance().getProfile(jid);
                    if (b != null) {
                        Bitmap d = BitmapFactory.decodeByteArray(b, 0, b.length);
                        avatarImage.setImageBitmap(d);
                    }
                    listAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void onMemberAdded(String memberJid) {
        // Only redraws the list. Row counts are not recomputed here.
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onMemberLeftAddedListener() {
        // The stored members go into RosterController and a fresh server request is sent on the
        // stage queue. The row rebuild queued for the UI thread can run before that reload
        // finishes.
        Utilities.stageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    LoadGroupMember groupMember = ContactDatabase.getInstance().loadGroupMembers(jid);
                    if (groupMember != null)
                        RosterController.getInstance().setLoadGroupMember(groupMember);
                    LoadGroupMember loadGroupMember = new LoadGroupMember();
                    loadGroupMember.setGroupJid(jid + UserConfig.getConference());
                    if (ConnectionManager.getInstance().isAuthenticated())
                        ConnectionManager.getInstance().sendPacket(loadGroupMember);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        }, 10);
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateRowsIds();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Of the on_ callbacks in this class, only on_closeChats, on_didLoadGroupMembers,
     * on_didLoadGroupName, on_didGroupInfoMessage and on_didLeftGroup act. The others have empty
     * bodies, so their events do not change this screen.
     */
    @Override
    public void on_chatBackgroundChanged(Object... object) {

    }

    @Override
    public void on_chatDidCreated(Object... object) {

    }

    @Override
    public void on_contactsDidLoaded(Object... object) {

    }

    @Override
    public void on_didAvatarLoaded(Object... object) {

    }

    @Override
    public void on_didGroupContact(Object... object) {

    }

    @Override
    public void on_didGroupCreate(Object... object) {

    }

    @Override
    public void on_didNotificationSettingChanged(Object... object) {

    }

    @Override
    public void on_didReceivedChatNewMessages(Object... object) {

    }

    @Override
    public void on_didReceivedNewMessages(Object... object) {

    }


    @Override
    public void on_emojiDidLoaded(Object... object) {

    }

    @Override
    public void on_fileDidFailUpload(Object... object) {

    }

    @Override
    public void on_fileDidLoaded(Object... object) {

    }

    @Override
    public void on_fileNewChunkAvailable(Object... object) {

    }

    @Override
    public void on_filePreparingFailed(Object... object) {

    }

    @Override
    public void on_filePreparingStarted(Object... object) {

    }

    @Override
    public void on_fileUploadProgressChanged(Object... object) {

    }

    @Override
    public void on_hideEmojiKeyboard(Object... object) {

    }

    @Override
    public void on_messageState(Object... object) {

    }

    @Override
    public void on_offlineMessage(Object... object) {

    }

    @Override
    public void on_onContactSelect(Object... object) {

    }

    @Override
    public void on_onTranslation(Object... object) {

    }

    @Override
    public void on_recentImagesDidLoaded(Object... object) {

    }

    @Override
    public void on_recordStopped(Object... object) {

    }

    @Override
    public void on_restoreCompleted(Object... object) {

    }

    @Override
    public void on_stopEncodingService(Object... object) {

    }

    @Override
    public void on_typing(Object... object) {

    }

    @Override
    public void on_didReceiveNewPresence(Object... object) {

    }

    @Override
    public void on_typingClose(Object... object) {

    }

    @Override
    public void on_videoFileDidLoaded(final Object... object) {
    }

    @Override
    public void on_closeChats(Object... object) {
        // The packet-interface version of closeChats. Any failure while removing the fragment is
        // swallowed.
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    removeSelfFromStack();
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void on_updateInterfaces(Object... object) {

    }

    @Override
    public void on_mainUserInfoChanged(Object... object) {

    }

    @Override
    public void on_didLoadGroupMembers(final Object... object) {
        Log.e("on_didLoadGroupMembers", "on_didLoadGroupMembers");
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Repeats the didLoadGroupMembers handling for packet events: same jid and
                    // name checks, sort, group row layout, count text and admin recheck, without
                    // calling updateRowsIds first.
                    if (!((String) object[0]).equals(jid))
                        return;
                    if (RosterController.getInstance()
                            .getLoadGroupMember() == null
                            || RosterController.getInstance()
                            .getLoadGroupMember()
                            .getAllMemberNames() == null)
                        return;
                    sortMemberList();
                    rowCount = 0;
                    emptyRow = rowCount++;
                    emptyRowChat = rowCount++;
                    sharedMediaRow = rowCount++;
                    sectionRow = rowCount++;
                    emptyRowChat2 = rowCount++;
                    rowCount += memberList.size();
                    membersEndRow = rowCount++;
                    needLayout();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                        if (!StringUtils.isindivisualJid(jid)) {
                            Log.e("statusTextView", " [14]" + memberList.size());
                            statusTextView.setText( memberList.size() + " Members");

                        }
                    }

                    if (item != null)
                        isAdminOROwner();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void on_albumsDidLoaded(Object... object) {

    }

    @Override
    public void on_didReceiveSmsCode(Object... object) {

    }

    @Override
    public void on_didUpdatedConnectionState(Object... object) {

    }

    @Override
    public void on_didLoadGroupName(Object... object) {
        // Runs on the calling thread. For a gn message from this jid, the last setText wins,
        // showing the message content, which was replaced by the stored group name when one
        // exists.
        CMMessage message = (CMMessage) object[0];
        if (message == null) return;

        if (jid != null
                && jid.equals(message.getMessageFrom())) {
            if (message.getMediaType() == CMMessage.MessageType.gn) {
                if (nameTextView != null) {
                    String groupName = ContactDatabase.getInstance().loadGroupName(jid);
                    if (!TextUtils.isEmpty(groupName)) {
                        message.setMessageContent(groupName);
                        nameTextView
                                .setText(message.getMessageContent());
                    } else {
                        nameTextView.setText(name);
                    }

                    nameTextView.setText(message.getMessageContent());
                }
            }
        }
    }

    @Override
    public void on_didGroupInfoMessage(final Object... object) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CMMessage message = (CMMessage) object[0];
                    if (message == null)
                        return;
                    if (jid != null
                            && jid.equals(message.getMessageFrom())) {
                        // Unlike the notification handler, a gn message here shows its content
                        // directly without consulting the stored group name. Failures are
                        // swallowed silently.
                        if (message.getMediaType() == CMMessage.MessageType.gn) {
                            if (nameTextView != null) {
                                nameTextView.setText(message.getMessageContent());
                            }
                        } else if (message.getMediaType() == CMMessage.MessageType.gv) {
                            if (avatarImage != null) {
                                if (jid.startsWith("br_"))
                                    avatarImage.setImageResource(R.drawable.ic_abd_broadcast);
                                else if (StringUtils.isindivisualJid(jid)) {
                                    ImageLoader.getInstance().loadImage(jid, R.drawable.avatar, 1, avatarImage);
                                } else {
                                    ImageLoader.getInstance().loadImage(jid, R.drawable.group_icon, 1, avatarImage);
                                }
                            }
                        } else {
                            if (!StringUtils.isindivisualJid(jid) && jid.equals(message.getMessageFrom())) {
                                LoadGroupMember loadGroupMember = ContactDatabase.getInstance().loadGroupMembers(jid);
                                RosterController.getInstance().setLoadGroupMember(loadGroupMember);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

    }

    @Override
    public void on_didLeftGroup(Object... object) {
        // Member data is reloaded from the database on the calling thread before the UI rebuild is
        // queued, so the rebuild sees the post-leave list.
        RosterController.getInstance().setLoadGroupMember(ContactDatabase.getInstance().loadGroupMembers(jid));
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateRowsIds();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
