/*
 * Shows a letter-sectioned contact picker for adding one member to a group or broadcast list, and
 * carries out the add once a contact is tapped. Contacts live in the static RosterController maps:
 * SelectContactAdapter clears and reloads them from ContactDatabase using the existing-member
 * array, and the search adapter holds the same map by reference. When isBroadcast is 8 and the JID
 * starts with br_, the member is written locally at once. Otherwise inviteNewMember sends a MUC
 * invite on Utilities.stageQueue, and addMemberToDataBase records the member either right after
 * the send or when a messageState acknowledgement matches groupInviteId. onFragmentCreate
 * registers the listeners that acknowledgement needs.
 */
package com.quasatec.cooee.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.ActionBarMenu;
import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.BaseSectionsAdapter;
import com.quasatec.cooee.Adapter.ContactsSearchAdapter;
import com.quasatec.cooee.Cells.DividerCell;
import com.quasatec.cooee.Cells.LetterSectionCell;
import com.quasatec.cooee.Cells.UserCell;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.GroupDetails;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.SectionsListView;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.UserConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * Fragment that is both a MessageNotificationCenter observer and the PacketsRecieverCenter
 * receiver. Of the receiver callbacks, only on_messageState and on_contactsDidLoaded do any work.
 */
public class GroupInviteActivity extends BaseFragment implements MessageNotificationCenter.NotificationCenterDelegate, PacketsRecieverCenter {

    private SectionsListView listView;
    private TextView emptyTextView;

    /**
     * searching is true while the search field is expanded. searchWas becomes true only after
     * non-empty text is typed. The click handler uses the search adapter's positions only when
     * both are set.
     */
    private boolean searching;
    private boolean searchWas;

    private ContactsSearchAdapter searchListViewAdapter;

    private GroupInviteDelegate delegate;


    private SelectContactAdapter listViewAdapter;
    private String groupJid, groupName;
    /**
     * Message ID of the invite that is still waiting for an acknowledgement, or null. Each
     * completion path clears it before recording the member, so a later match on the same ID finds
     * nothing.
     */
    private String groupInviteId = null;
    /**
     * JIDs passed in the "exists" argument, handed to ContactDatabase.getParticularContacts when
     * the contact list is built.
     */
    private String[] existUserArray;
    /**
     * Contact from the last tap. The acknowledgement handlers read it later to record the member,
     * so a newer tap replaces it.
     */
    private RosterDetails rosterDetails = null;
    /**
     * Read from the "isBroadcast" argument. Only the value 8 together with a br_ JID prefix takes
     * the local broadcast path.
     */
    private int isBroadcast = 0;

    private ProgressDialog progressDialog;

    public GroupInviteActivity(Bundle args) {
        super(args);
        try{
            if (getArguments() != null) {
                groupJid = getArguments().getString("groupJid");
                groupName = getArguments().getString("groupName");
                ArrayList<String> exists = getArguments().getStringArrayList("exists");
                // If "exists" is missing, size() throws here. The catch reports it; groupJid and
                // groupName stay set, while existUserArray stays null and isBroadcast stays 0.
                existUserArray = new String[exists.size()];
                // toArray fills the presized array, so existUserArray keeps the order of the
                // argument list.
                existUserArray = exists.toArray(existUserArray);
                isBroadcast = getArguments().getInt("isBroadcast");
            }
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Does the same matching as didReceivedNotification, but on the calling thread. Any exception
     * here is dropped without being reported.
     */
    @Override
    public void on_messageState(Object... args) {
        try {
            String messageId = (String) args[0];
            String status = (String) args[1];
            if(!TextUtils.isEmpty(messageId)){
                // An acknowledgement counts only when an invite is pending and its ID equals this
                // one. Acknowledgements for other messages are ignored.
                if(!TextUtils.isEmpty(groupInviteId) && TextUtils.equals(messageId, groupInviteId)){
                    // Cleared before recording the member, so the post-send runnable in
                    // inviteNewMember sees a mismatch and does not record the member a second
                    // time.
                    groupInviteId = null;
                    hideProgress();
                    if (rosterDetails == null){
                        return;
                    }
                    addMemberToDataBase(rosterDetails);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void on_contactsDidLoaded(Object... args) {
        // Runs only after createView has built the adapter. A new SelectContactAdapter clears and
        // reloads the shared RosterController maps, and the search adapter sees that too because
        // it holds the same map.
        if (listViewAdapter != null) {
            listViewAdapter = new SelectContactAdapter(getParentActivity());
            listView.setAdapter(listViewAdapter);
        }
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        try{
            // Installs this fragment as CMPacketListener's receiver, which routes on_messageState
            // and on_contactsDidLoaded here. Later, addMemberToDataBase calls on_chatDidCreated on
            // that same receiver.
            CMPacketListener.getInstance().setInterface(this);
            MessageNotificationCenter.getInstance().addObserver(this,
                    MessageNotificationCenter.messageState);
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        // Removes only the messageState observer. The CMPacketListener receiver set in
        // onFragmentCreate is not changed here.
        MessageNotificationCenter.getInstance().removeObserver(this,
                MessageNotificationCenter.messageState);
        super.onFragmentDestroy();
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The view tree is built once. On later calls the old tree is detached from its parent,
        // because a view can have only one parent when it is added again.
        if (fragmentView == null) {
            searching = false;
            searchWas = false;

            actionBar.setBackgroundColor(Color.parseColor("#4db6ac"));
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setAllowOverlayTitle(true);
            actionBar.setTitle("Select Contact");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // -1 is the back button. Id 0 asks Utilities to refresh contacts, and the
                    // refresh item below is added with id 0.
                    if (id == -1) {
                        finishFragment();
                    }
                    else if(id == 0){
                        Utilities.refreshContacts();
                    }
                }
            });

            ActionBarMenu menu = actionBar.createMenu();
            final ActionBarMenuItem item = menu.addItem(0, R.drawable.ic_search).setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                @Override
                public void onSearchExpand() {
                    searching = true;
                }

                @Override
                public void onSearchCollapse() {
                    // Collapsing clears the search query, resets both flags, and brings back the
                    // sectioned adapter with always-visible fast scroll and no scrollbar.
                    searchListViewAdapter.search(null);
                    searching = false;
                    searchWas = false;
                    listView.setAdapter(listViewAdapter);
                    if (Build.VERSION.SDK_INT >= 11) {
                        listView.setFastScrollAlwaysVisible(true);
                    }
                    listView.setFastScrollEnabled(true);
                    listView.setVerticalScrollBarEnabled(false);
                }

                @Override
                public void onTextChanged(EditText editText) {
                    String text = editText.getText().toString();
                    searchListViewAdapter.search(text);
                    // Empty text does not switch adapters. So after deleting a query, the search
                    // adapter stays in place until the field collapses. Fast scroll is turned off
                    // for the flat search results.
                    if (text.length() != 0) {
                        searchWas = true;
                        if (listView != null) {
                            listView.setAdapter(searchListViewAdapter);
                            if (Build.VERSION.SDK_INT >= 11) {
                                listView.setFastScrollAlwaysVisible(false);
                            }
                            listView.setFastScrollEnabled(false);
                            listView.setVerticalScrollBarEnabled(true);
                        }
                        if (emptyTextView != null) {
                            emptyTextView.setText("No match found");
                        }
                    }
                }
            });
            item.getSearchField().setHint("Search");
            searching = false;
            searchWas = false;
            // The contact adapter is built before the search adapter, because the search adapter
            // is given the map returned by getContacts, which is the static
            // RosterController.contacts.
            listViewAdapter = new SelectContactAdapter(getParentActivity());
            searchListViewAdapter = new ContactsSearchAdapter(getParentActivity(), listViewAdapter.getContacts(), false);
            menu.addItem(0,R.drawable.ic_action_refresh);

            fragmentView = new FrameLayout(getParentActivity());

            LinearLayout emptyTextLayout = new LinearLayout(getParentActivity());
            // Serves as the list's empty view, so ListView manages its visibility. The touch
            // listener returns true, so taps on the empty state are consumed and do not fall
            // through.
            emptyTextLayout.setVisibility(View.INVISIBLE);
            emptyTextLayout.setOrientation(LinearLayout.VERTICAL);
            ((FrameLayout) fragmentView).addView(emptyTextLayout);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) emptyTextLayout.getLayoutParams();
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.TOP;
            emptyTextLayout.setLayoutParams(layoutParams);
            emptyTextLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            emptyTextView = new TextView(getParentActivity());
            emptyTextView.setTextColor(0xff808080);
            emptyTextView.setTextSize(20);
            emptyTextView.setGravity(Gravity.CENTER);
            emptyTextView.setText("No Contacts");
            emptyTextLayout.addView(emptyTextView);
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) emptyTextView.getLayoutParams();
            layoutParams1.width = LayoutParams.MATCH_PARENT;
            layoutParams1.height = LayoutParams.MATCH_PARENT;
            // The message and the spacer frame below it each get weight 0.5. That splits the
            // layout evenly and centres the text in the upper half.
            layoutParams1.weight = 0.5f;
            emptyTextView.setLayoutParams(layoutParams1);

            FrameLayout frameLayout = new FrameLayout(getParentActivity());
            emptyTextLayout.addView(frameLayout);
            layoutParams1 = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
            layoutParams1.width = LayoutParams.MATCH_PARENT;
            layoutParams1.height = LayoutParams.MATCH_PARENT;
            layoutParams1.weight = 0.5f;
            frameLayout.setLayoutParams(layoutParams1);

            listView = new SectionsListView(getParentActivity());
            listView.setEmptyView(emptyTextLayout);
            listView.setVerticalScrollBarEnabled(false);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setFastScrollEnabled(true);
            listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
            if (Build.VERSION.SDK_INT >= 11) {
                listView.setFastScrollAlwaysVisible(true);
                listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
            }
            listView.setAdapter(listViewAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Search positions index the flat filtered list. Sectioned positions are
                        // first turned into a section and row, and a negative value from either
                        // lookup ends the click.
                        if (searching && searchWas) {
                            rosterDetails = searchListViewAdapter.getItem(position);
                        } else {
                            int section = listViewAdapter.getSectionForPosition(position);
                            int row = listViewAdapter.getPositionInSectionForPosition(position);
                            if (row < 0 || section < 0) {
                                return;
                            }
                            rosterDetails = listViewAdapter.getItem(section, row);
                        }

                        // Broadcast-list path: no network. The member is added to ContactDatabase
                        // straight away, then the delegate is told and the screen closes. Adding
                        // your own JID is refused with a toast.
                        if(isBroadcast == 8 && groupJid.startsWith("br_") ) {
                            if(UserConfig.getJid().equals(rosterDetails.getJid())){
                                Toast.makeText(getParentActivity(),"Own number can not be added!",Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Log.e("addedMember", "addedMember@@@@  22222  #" + rosterDetails.getJid());
                            ContactDatabase.getInstance().addGroupMember(new GroupDetails(groupJid, rosterDetails.getJid(), "member"));

                            if (delegate != null) {
                                delegate.didInviteSent(rosterDetails);
                            }
                            finishFragment();

                        }else{
                            // Invite path: runs only while authenticated, and otherwise the tap
                            // does nothing. The progress dialog is shown, the invite is queued on
                            // stageQueue, and the fragment finishes without waiting for the send.
                            if (ConnectionManager.getInstance().isAuthenticated()){
                                Log.e("rosterDetails","isAuthenticated"+rosterDetails.getJid());
                                needShowProgress();
                                Utilities.stageQueue.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (rosterDetails != null){
                                            inviteNewMember(rosterDetails);
                                        }
                                    }
                                });
                                finishFragment();
                            }
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            });
            ((FrameLayout) fragmentView).addView(listView);
            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) listView.getLayoutParams();
            layoutParams2.width = LayoutParams.MATCH_PARENT;
            layoutParams2.height = LayoutParams.MATCH_PARENT;
            listView.setLayoutParams(layoutParams2);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    try {
                        // Hides the keyboard when the user starts dragging the filtered results,
                        // so the keyboard does not cover them.
                        if (i == SCROLL_STATE_TOUCH_SCROLL && searching && searchWas) {
                            AndroidUtilities.hideKeyboard(getParentActivity().getCurrentFocus());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    try {
                        // Runs on every scroll event, but only while fast scroll is enabled, which
                        // is while the sectioned list is shown.
                        if (absListView.isFastScrollEnabled()) {
                            AndroidUtilities.clearDrawableAnimation(absListView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            });
        } else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }


    public void setDelegate(GroupInviteDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the shared RosterController maps, which other code may have changed while
        // this screen was paused.
        if (listViewAdapter != null) {
            listViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (actionBar != null) {
            // Closes any open search field when the screen is paused.
            actionBar.closeSearchField();
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // The notification may arrive on any thread. The check runs on the UI thread, so progress
        // and list changes touch views there, and it reads the current groupInviteId.
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(id == MessageNotificationCenter.messageState){
                        String messageId = (String) args[0];
                        String status = (String) args[1];
                        if(!TextUtils.isEmpty(messageId)){
                            if(!TextUtils.isEmpty(groupInviteId) && TextUtils.equals(messageId, groupInviteId)){
                                groupInviteId = null;
                                hideProgress();
                                if (rosterDetails == null){
                                    return;
                                }
                                addMemberToDataBase(rosterDetails);
                            }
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
     * Creates a new non-cancelable dialog on each call. hideProgress dismisses only the most
     * recent one.
     */
    private void needShowProgress() {
        try {
            progressDialog = new ProgressDialog(getParentActivity());
            progressDialog.setMessage("please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    private void hideProgress() {
        try {
            // Safe to call more than once or before any dialog exists; it does nothing unless a
            // dialog is showing.
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
        catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Runs on Utilities.stageQueue. Returns early with no effect for a null member, JID or group.
     * If the connection is down, it hides progress on the UI thread and shows a toast.
     */
    private void inviteNewMember(final RosterDetails selectedMember) {
        if (selectedMember == null){
            return;
        }
        try{
            if (selectedMember.getJid() == null){
                return;
            }
            if (groupJid == null){
                return;
            }
            if (!ConnectionManager.getInstance().isAuthenticated()){
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
                Toast.makeText(getParentActivity(),"Network not available, try again",Toast.LENGTH_SHORT).show();
                return;
            }
            // Addressed to groupJid plus the conference suffix. The ID is the decimal string of
            // System.currentTimeMillis(), and acknowledgements are matched against it.
            final CMMessage mes = new CMMessage(groupJid + UserConfig.getConference());
            mes.setMessageID(System.currentTimeMillis() + "");
            MUCUser mucUser = new MUCUser();
            MUCUser.Invite invite = new MUCUser.Invite();
            // The invitee is the bare JID plus the domain suffix, and the invite's reason field
            // carries the group name.
            String from = selectedMember.getJid() + UserConfig.getDomainName();
            invite.setTo(from);
            invite.setReason(groupName);
            mucUser.setInvite(invite);
            mes.addExtension(mucUser);
            // Stored before sendPacket, so an acknowledgement that arrives during or right after
            // the send can still be matched.
            groupInviteId = mes.getMessageID();
            // Checked again just before sending. If the connection dropped after the first check,
            // nothing is sent and the dialog stays up.
            if (ConnectionManager.getInstance().isAuthenticated()){
                ConnectionManager.getInstance().sendPacket(mes);
                // After a send, the member is recorded on the UI thread straight away, unless the
                // acknowledgement matched through groupInviteId has already recorded it.
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if (selectedMember == null || !TextUtils.equals(groupInviteId, mes.getMessageID())){
                            return;
                        }
                        groupInviteId = null;
                        addMemberToDataBase(selectedMember);
                    }
                });
            }
        }catch (Exception e) {
            // On failure the dialog is dismissed on the UI thread and the error is reported.
            // groupInviteId may still hold the unsent ID.
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            });
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Announces the new member to the group, saves a local copy of that message, updates the
     * group's chat-list entry and member table, broadcasts chatDidCreated, tells the delegate, and
     * closes the screen.
     */
    private void addMemberToDataBase(RosterDetails selectedMember) {
        if (selectedMember == null){
            return;
        }
        try{
            if (selectedMember.getJid() == null){
                return;
            }
            if (groupJid == null){
                return;
            }
            // Group-addressed message of type f and media type ma. Its content is the member JID
            // with the domain suffix.
            CMMessage sendMessage = new CMMessage(groupJid + UserConfig.getConference(),CMMessage.Type.f);
            sendMessage.setMessageContent(selectedMember.getJid() +UserConfig.getDomainName());
            sendMessage.setMessageMediaType(CMMessage.MessageType.ma);
            // Returns before any local write when offline, so the member is not added to the
            // database without this message being sent.
            if (!ConnectionManager.getInstance().isAuthenticated()){
                return;
            }
            ConnectionManager.getInstance().sendPacket(sendMessage);

            // The local copy stores the bare JID. It reuses sendMessage's ID, so the stored record
            // and the sent packet share one identifier.
            CMMessage message = new CMMessage();
            message.setMessageMediaType(CMMessage.MessageType.ma);
            message.setMessageContent(selectedMember.getJid());
            message.setMessageID(sendMessage.getMessageID());
            message.setMessageTime(CMTimeStamp.getCurrentTime());
            message.setMessageTo(groupJid);
            message.setMessageMine(true);
            message.setMessageFrom(UserConfig.getJid());
            message.setGroupUserName(UserConfig.getJid());

            MessageDatabase.getInstance().addMessages(message);

            // Chat-list row for the group, marked as mine. Its preview text is "You " followed by
            // StringUtils.parseMType of the message, and it carries the same message ID.
            RosterDetails chatDetails = new RosterDetails(groupJid,"0");
            chatDetails.setTime(CMTimeStamp.getCurrentTime());
            chatDetails.setMine("1");
            chatDetails.setMessage("You "+ StringUtils.parseMType(message.getMediaType(),message.getMessageContent()));
            chatDetails.setMessageStatus("4");
            chatDetails.setMessageid(sendMessage.getMessageID());
            ContactDatabase.getInstance().updateRosterMessage(chatDetails);

            Log.e("addedMember","addedMember@@@@  33333  #"+ selectedMember.getJid());
            ContactDatabase.getInstance().addGroupMember(new GroupDetails(groupJid,selectedMember.getJid(),"member"));

            MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.chatDidCreated);
            // Calls the receiver currently held by CMPacketListener. onFragmentCreate set that to
            // this fragment, whose own on_chatDidCreated has an empty body.
            CMPacketListener.getInstance().packetsRecieverCenterInterface.on_chatDidCreated();

            if (delegate != null) {
                delegate.didInviteSent(selectedMember);
            }
            finishFragment();
        }catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }


    /**
     * The callbacks from here to the end of the receiver interface have empty bodies; this screen
     * ignores those events.
     */
    @Override
    public void on_offlineMessage(Object... args) {

    }


    @Override
    public void on_onTranslation(Object... args) {

    }

    @Override
    public void on_onContactSelect(Object... args) {

    }

    @Override
    public void on_didAvatarLoaded(Object... args) {

    }

    @Override
    public void on_albumsDidLoaded(Object... args) {

    }

    @Override
    public void on_videoFileDidLoaded(Object... args) {

    }

    @Override
    public void on_recordStopped(Object... args) {

    }

    @Override
    public void on_typing(Object... args) {

    }

    @Override
    public void on_typingClose(Object... args) {

    }

    @Override
    public void on_didUpdatedConnectionState(Object... args) {

    }

    @Override
    public void on_didReceivedNewMessages(Object... args) {

    }

    @Override
    public void on_didReceivedChatNewMessages(Object... args) {

    }

    @Override
    public void on_mainUserInfoChanged(Object... args) {

    }

    @Override
    public void on_fileDidLoaded(Object... args) {

    }

    @Override
    public void on_fileDidFailUpload(Object... args) {

    }

    @Override
    public void on_fileUploadProgressChanged(Object... args) {

    }

    @Override
    public void on_fileNewChunkAvailable(Object... args) {

    }

    @Override
    public void on_restoreCompleted(Object... args) {

    }

    @Override
    public void on_updateInterfaces(Object... args) {

    }


    @Override
    public void on_closeChats(Object... args) {

    }

    @Override
    public void on_didReceiveNewPresence(Object... args) {

    }

    @Override
    public void on_chatDidCreated(Object... args) {

    }

    @Override
    public void on_chatBackgroundChanged(Object... args) {

    }

    @Override
    public void on_didGroupCreate(Object... args) {

    }

    @Override
    public void on_didLeftGroup(Object... args) {

    }

    @Override
    public void on_didLoadGroupName(Object... args) {

    }

    @Override
    public void on_didLoadGroupMembers(Object... args) {

    }

    @Override
    public void on_didGroupInfoMessage(Object... args) {

    }

    @Override
    public void on_filePreparingStarted(Object... args) {

    }

    @Override
    public void on_filePreparingFailed(Object... args) {

    }

    @Override
    public void on_emojiDidLoaded(Object... args) {

    }

    @Override
    public void on_hideEmojiKeyboard(Object... args) {

    }

    @Override
    public void on_stopEncodingService(Object... args) {

    }

    @Override
    public void on_recentImagesDidLoaded(Object... args) {

    }

    @Override
    public void on_didNotificationSettingChanged(Object... args) {

    }

    @Override
    public void on_didReceiveSmsCode(Object... args) {

    }

    @Override
    public void on_didGroupContact(Object... args) {

    }

    /**
     * Tells the caller which contact was added, on both the broadcast path and the invite path.
     */
    public interface GroupInviteDelegate {
        void didInviteSent(RosterDetails myChatDetail);
    }

    /**
     * Sectioned adapter over the static RosterController maps. sortedContacts holds section keys
     * in order, and contacts maps each key to its rows. Every section except the last ends with
     * one extra divider row.
     */
    private class SelectContactAdapter extends BaseSectionsAdapter {
        private Context mContext;
        public SelectContactAdapter(Context context) {
            mContext = context;
            try{
                // Clears the shared maps before loading; every other holder of
                // RosterController.contacts, including the search adapter, sees the reset. The
                // sorting below works on whatever getParticularContacts leaves in them.
                if (!RosterController.contacts.isEmpty()) {
                    RosterController.contacts.clear();
                    RosterController.sortedContacts.clear();
                }
                ContactDatabase.getInstance().getParticularContacts(existUserArray);
                Collections.sort(RosterController.sortedContacts, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        // Plain String.compareTo, so keys are ordered by char value and
                        // case-sensitive. Headers are upper-cased only for display.
                        return lhs.compareTo(rhs);
                    }
                });
                for (ArrayList<RosterDetails> arr : RosterController.contacts.values()) {
                    Collections.sort(arr, new Comparator<RosterDetails>() {
                        @Override
                        public int compare(RosterDetails lhs, RosterDetails rhs) {
                            // Within a section, rows are sorted by name. A null name throws, and
                            // the catch reports it, leaving later sections unsorted.
                            return lhs.getName().compareTo(rhs.getName());
                        }
                    });
                }
            }catch (Exception ex){
                ex.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(ex);
            }
        }

        @Override
        public RosterDetails getItem(int section, int position) {
            // Returns null for out-of-range sections, and for the divider row, whose position
            // equals the section's contact count.
            if (section >= 0 && section < RosterController.sortedContacts.size()) {
                ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
                if (position >= 0 && position < arr.size()) {
                    return arr.get(position);
                }
                return null;
            } else {
                return null;
            }
        }

        @Override
        public boolean isRowEnabled(int section, int row) {
            // Only real contact rows can be clicked. The trailing divider row, where row equals
            // the contact count, is disabled.
            return row < RosterController.contacts.get(RosterController.sortedContacts.get(section)).size();
        }

        @Override
        public int getSectionCount() {
            return RosterController.sortedContacts.size();
        }

        /**
         * Adds one for the divider, except in the last section. Example: sections a with 3
         * contacts and b with 2 give counts 4 and 2, and position 3 in a is the divider.
         */
        @Override
        public int getCountForSection(int section) {
            int r = RosterController.contacts.get(RosterController.sortedContacts.get(section)).size();
            if (section != RosterController.sortedContacts.size() - 1) {
                r++;
            }
            return r;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new LetterSectionCell(mContext);
                ((LetterSectionCell) convertView).setCellHeight(AndroidUtilities.dp(48));
            }
            ((LetterSectionCell) convertView).setLetter(RosterController.sortedContacts.get(section).toUpperCase());
            return convertView;
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            // Type 1 is the divider and type 0 a contact row; both come from getItemViewType. A
            // recycled view is reused only for the same type.
            int type = getItemViewType(section, position);
            if (type == 1) {
                if (convertView == null) {
                    convertView = new DividerCell(mContext);
                    convertView.setPadding(AndroidUtilities.dp(72), 0, AndroidUtilities.dp(24), 0);
                }
            } else if (type == 0) {
                if (convertView == null) {
                    convertView = new UserCell(mContext, 48);
                    ((UserCell) convertView).setStatusColors(0xffa8a8a8, 0xff3b84c0);
                }
                // Read fresh from the shared map on each bind, so a reload of RosterController
                // shows here on the next redraw.
                RosterDetails rosterDetails = RosterController.contacts.get(RosterController.sortedContacts.get(section)).get(position);
                ((UserCell) convertView).setData(rosterDetails, R.drawable.avatar, false);
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int section, int position) {
            // Positions below the section's contact count are contacts, and any higher position is
            // the single trailing divider.
            if (position < RosterController.contacts.get(RosterController.sortedContacts.get(section)).size()) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * Returns the static map itself, so a holder of it sees every later clear and reload.
         */
        public HashMap<String, ArrayList<RosterDetails>> getContacts() {
            return RosterController.contacts;
        }

        /**
         * Two types: contact rows (0) and divider rows (1).
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }
}
