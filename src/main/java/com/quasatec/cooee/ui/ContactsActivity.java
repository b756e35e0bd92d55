/*
 * Shows a sectioned contact list that also serves to start a chat, create a group or broadcast
 * list, invite friends or pick members, depending on the launch arguments. onFragmentCreate reads
 * the mode flags and subscribes to the notification center and the packet listener, and createView
 * builds the action bar, the search field, both adapters and the list once, reusing that view on
 * later calls. The search callbacks swap the list between the full adapter and the search adapter,
 * and the click handler reads the searching and searchWas flags to decide which adapter a tapped
 * position belongs to. Contact-load events, arriving either as a notification or as a packet
 * callback, restore the refresh icon and redraw or rebuild the list on the UI thread.
 */
package com.quasatec.cooee.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.ActionBarMenu;
import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.ContactsAdapter;
import com.quasatec.cooee.Adapter.ContactsSearchAdapter;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.AvatarEventListener;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.SectionsListView;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.UserConfig;

import org.jivesoftware.smack.packet.LoadGroupMember;

/**
 * Implements three listener interfaces, but most callbacks are empty; only group creation, contact
 * loads, main user info changes and vCard loads change this screen.
 */
public class ContactsActivity extends BaseFragment implements AvatarEventListener, MessageNotificationCenter.NotificationCenterDelegate, PacketsRecieverCenter {

    private SectionsListView listView;
    private ContactsAdapter listViewAdapter;
    /**
     * Built over the contact collection returned by the full adapter at creation, so both adapters
     * start from the same data.
     */
    private ContactsSearchAdapter searchListViewAdapter;
    /**
     * Starts as "No Contacts" and is switched to "No match found" once non-empty search text is
     * typed.
     */
    private TextView emptyTextView;

    /**
     * Shows a pending drawable after the user taps refresh and goes back to the normal icon when a
     * contact load arrives.
     */
    private ActionBarMenuItem contactsRefreshButton;
    /**
     * Set only by a user tap on refresh, so the success toast in on_contactsDidLoaded appears for
     * user refreshes and not for background loads; cleared after every such load.
     */
    private boolean contactRefreshFlag = false;

    /**
     * True while the search field is expanded; searchWas turns true only after non-empty text is
     * typed, and the click and scroll handlers treat the list as showing search results only when
     * both are true.
     */
    private boolean searching;
    private boolean searchWas;
    /**
     * Mode flags read from the arguments; createView gives onlyMember priority and clears
     * onlyUsers in that case.
     */
    private boolean onlyUsers;
    private boolean onlyMember;
    /**
     * Defaults to true when the fragment has no arguments.
     */
    private boolean allowUsernameSearch = true;
    private boolean refreshing = true;

    public ContactsActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        // The keys are "onlyUsers" and "onlyMembers" (plural); a missing key leaves the flag
        // false, or true for allowUsernameSearch.
        if (arguments != null) {
            onlyUsers = getArguments().getBoolean("onlyUsers", false);
            onlyMember = getArguments().getBoolean("onlyMembers", false);
            allowUsernameSearch = arguments.getBoolean("allowUsernameSearch", true);
        }
        // Registers with the packet listener so the on_ callbacks below reach this screen, and
        // subscribes to the three notification ids handled in didReceivedNotification.
        CMPacketListener.getInstance().setInterface(this);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.didGroupCreate);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.contactsDidLoaded);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.mainUserInfoChanged);
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        // Removes the same three observers that onFragmentCreate added, before the base class
        // tears the fragment down.
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.didGroupCreate);
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.contactsDidLoaded);
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.mainUserInfoChanged);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // Builds the view tree only on the first call. Later calls take the else branch, which
        // detaches the cached view from its old parent, because Android will not add a view that
        // still has a parent.
        if (fragmentView == null) {
            searching = false;
            searchWas = false;

            actionBar.setBackgroundColor(Color.parseColor("#4db6ac"));
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setAllowOverlayTitle(true);
            // Title by mode: onlyMember gives "New Group", onlyUsers gives "Contacts", and
            // otherwise "New Chat". The click handler then reads these flags to decide what
            // section 0 holds.
            if (onlyMember) {
                actionBar.setTitle("New Group");
                onlyUsers = false;
            } else {
                if(onlyUsers){
                actionBar.setTitle("Contacts");
                }else{
                actionBar.setTitle("New Chat");
                onlyUsers = false;
                }
            }
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Id -1 is the back button; finishing is posted to the UI thread and any
                    // exception there is only printed.
                    if (id == -1) {
                        AndroidUtilities.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    finishFragment();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else if (id == 0) {
                        // Marks the refresh as user-started and swaps in the pending icon before
                        // anything else, so the icon is pending even when the permission check
                        // below returns early.
                        contactRefreshFlag = true;
                        if (contactsRefreshButton != null)
                            contactsRefreshButton.changeIcon(R.drawable.contacts_refresh_drawable);
                        // From Android 6.0, contacts need a runtime READ_CONTACTS grant. Without
                        // it the permission is requested with request code 5 and no refresh
                        // starts, leaving the pending icon until a contact load arrives.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (getParentActivity().checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                getParentActivity().requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, 5);
                                return;
                            }
                        }
                        Utilities.refreshContacts();
                    }
                }
            });

            ActionBarMenu menu = actionBar.createMenu();
            // The search item is a collapsible field: expanding sets searching, typing feeds the
            // search adapter, and collapsing restores the full list.
            ActionBarMenuItem item = menu.addItem(0, R.drawable.ic_search).setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                @Override
                public void onSearchExpand() {
                    searching = true;
                }

                @Override
                public void onSearchCollapse() {
                    // Clears the search adapter with null and reattaches the full adapter, turning
                    // fast scroll on and always visible on API 11 and above and hiding the normal
                    // scroll bar. This reverses the list setup made in onTextChanged.
                    searchListViewAdapter.search(null);
                    searching = false;
                    searchWas = false;
                    listView.setAdapter(listViewAdapter);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        listView.setFastScrollAlwaysVisible(true);
                    }
                    listView.setFastScrollEnabled(true);
                    listView.setVerticalScrollBarEnabled(false);
                }

                @Override
                public void onTextChanged(EditText editText) {
                    // Every text change is passed to the search adapter, but the list is switched
                    // to it only for non-empty text. Clearing the field back to empty leaves the
                    // search adapter attached and searchWas still true.
                    String text = editText.getText().toString();
                    searchListViewAdapter.search(text);
                    if (text.length() != 0) {
                        searchWas = true;
                        if (listView != null) {
                            listView.setAdapter(searchListViewAdapter);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                listView.setFastScrollAlwaysVisible(false);
                            }
                            listView.setFastScrollEnabled(false);
                            listView.setVerticalScrollBarEnabled(false);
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

            // Created after the title logic so the adapters get the settled onlyUsers and
            // onlyMember values.
            listViewAdapter = new ContactsAdapter(getParentActivity(), onlyUsers, onlyMember);
            searchListViewAdapter = new ContactsSearchAdapter(getParentActivity(), listViewAdapter.getContacts(),onlyMember);
            // The refresh button is the second menu item and is also added with id 0, the id the
            // click handler treats as refresh.
            contactsRefreshButton = menu.addItem(0, R.drawable.ic_action_refresh);
            fragmentView = new FrameLayout(getParentActivity());

            // Shown by the list through setEmptyView when the adapter has no rows, and invisible
            // until then.
            LinearLayout emptyTextLayout = new LinearLayout(getParentActivity());
            emptyTextLayout.setVisibility(View.INVISIBLE);
            emptyTextLayout.setOrientation(LinearLayout.VERTICAL);
            ((FrameLayout) fragmentView).addView(emptyTextLayout);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) emptyTextLayout.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.TOP;
            emptyTextLayout.setLayoutParams(layoutParams);
            // The empty view consumes all touches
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
            layoutParams1.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams1.height = LinearLayout.LayoutParams.MATCH_PARENT;
            // Both children have MATCH_PARENT height and weight 0.5 in a vertical layout. The
            // negative leftover space of minus one parent height is split evenly, so each child
            // gets half the height, for example 400 px each in an 800 px frame. The text is
            // centered in the top half.
            layoutParams1.weight = 0.5f;
            emptyTextView.setLayoutParams(layoutParams1);

            FrameLayout frameLayout = new FrameLayout(getParentActivity());
            emptyTextLayout.addView(frameLayout);
            layoutParams1 = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
            layoutParams1.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams1.height = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams1.weight = 0.5f;
            frameLayout.setLayoutParams(layoutParams1);

            // The list starts with fast scroll off and the normal scroll bar on. Collapsing the
            // search later switches it to always-visible fast scroll.
            listView = new SectionsListView(getParentActivity());
            listView.setEmptyView(emptyTextLayout);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                listView.setFastScrollAlwaysVisible(false);
            }
            listView.setFastScrollEnabled(false);
            listView.setVerticalScrollBarEnabled(true);
            listView.setAdapter(listViewAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // In search mode the position indexes the search adapter directly, and rows
                    // with no item are ignored.
                    if (searching && searchWas) {
                        final RosterDetails contacts = searchListViewAdapter.getItem(i);
                        if (contacts == null) {
                            return;
                        }
                        // Sets the current user jid before opening the contact details screen. The
                        // bundle carries jid, name, presence state, count and whether the contact
                        // is a registered user.
                        UserConfig.setCurrentUserJid(contacts.getJid());
                        Bundle bundle = new Bundle();
                        bundle.putString("jid", contacts.getJid());
                        bundle.putString("name", contacts.getName());
                        bundle.putInt("state", contacts.getPresenceStatus());
                        bundle.putString("count", contacts.getCount());
                        // getRegistered returns a Boolean that may be null; null is mapped to
                        // false so unboxing cannot throw.
                        bundle.putBoolean("cooeeUser",contacts.getRegistered() != null ? contacts.getRegistered() : false);
                        presentFragment(new ContactsInformation(bundle), true, true);
                    } else {
                        // Converts the flat list position into a section and a row. A negative
                        // value on either means the tap hit something outside the item rows, and
                        // it is ignored.
                        int section = listViewAdapter.getSectionForPosition(i);
                        int row = listViewAdapter.getPositionInSectionForPosition(i);
                        if (row < 0 || section < 0) {
                            return;
                        }
                        // Section 0 in member mode holds contacts, and a tap shows the name in a
                        // toast. In the other modes it holds fixed action rows.
                        if (section == 0) {
                            if (onlyMember) {
                                final Object object = listViewAdapter.getItem(section, row);
                                if (object == null) {
                                    return;
                                }
                                if (object instanceof RosterDetails) {
                                    RosterDetails dd = ((RosterDetails) object);
                                    Toast.makeText(getParentActivity(),"Name : " + dd.getName(),Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // In Contacts mode row 0 is the invite row: it shares a plain text
                                // message through the system chooser. Any exception is printed and
                                // passed to the server exception notifier.
                                if (row == 0 && onlyUsers) {
                                    try {
                                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        String sAux = "Hey, let's switch to COOEE Messenger. It has amazing features like \n\n - Fastest Image sending \n - Enjoy messeging even in low Internet Connection \n\n - Preset Messages for Instant Responses\n - Group Chats \n - Share Hi-Res Photos over Wi-Fi/3G \n - Keep ongoing conversation on Desktop using COOEE Web \n\nGrab it now from,\n\n- Play Store (Google)  \"https://invite.example/app\"\n";
                                        intent.putExtra(Intent.EXTRA_TEXT, sAux);
                                        getParentActivity().startActivity(Intent.createChooser(intent, "Invite a friend via..."));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ExceptionHandlers.ServerExceptionNotifier(e);
                                    }
                                } else if (row == 0) {
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("broadcast", false);
                                    CreateGroupActivity createGroupActivity = new CreateGroupActivity(bundle);
                                    presentFragment(createGroupActivity);
                                } else if (row == 1) {
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("broadcast", true);
                                    CreateGroupActivity createGroupActivity = new CreateGroupActivity(bundle);
                                    presentFragment(createGroupActivity);
                                }
                            }
                        } else {
                            // Rows in later sections open contact details only when the item is a
                            // RosterDetails; other item types are ignored.
                            final Object object = listViewAdapter.getItem(section, row);
                            if (object == null) {
                                return;
                            }
                            if (object instanceof RosterDetails) {
                                final RosterDetails contacts = (RosterDetails) object;
                                UserConfig.setCurrentUserJid(contacts.getJid());
                                Bundle bundle = new Bundle();
                                bundle.putString("jid", contacts.getJid());
                                bundle.putString("name", contacts.getName());
                                bundle.putInt("state", contacts.getPresenceStatus());
                                bundle.putString("count", contacts.getCount());
                                bundle.putBoolean("cooeeUser",contacts.getRegistered() != null ? contacts.getRegistered() : false);
                                presentFragment(new ContactsInformation(bundle), true, true);
                            }
                        }
                    }
                }
            });
            ((FrameLayout) fragmentView).addView(listView);
            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) listView.getLayoutParams();
            layoutParams2.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams2.height = FrameLayout.LayoutParams.MATCH_PARENT;
            listView.setLayoutParams(layoutParams2);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView absListView, final int scrollState) {

                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hides the keyboard when the user starts dragging the list while
                            // search results are shown, so the results are not covered.
                            if (scrollState == SCROLL_STATE_TOUCH_SCROLL && searching && searchWas) {
                                AndroidUtilities.hideKeyboard(getParentActivity().getCurrentFocus());
                            }
                        }
                    });
                }

                @Override
                public void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // While fast scroll is enabled, each scroll clears the list's drawable
                            // animation through AndroidUtilities; the work is posted to the UI
                            // thread.
                            if (absListView.isFastScrollEnabled()) {
                                AndroidUtilities.clearDrawableAnimation(absListView);
                            }
                        }
                    });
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

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows each time the screen comes back into view; the check covers a resume
        // before createView has built the adapter.
        if (listViewAdapter != null) {
            listViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the search field on pause so the screen does not return with a search still open.
        if (actionBar != null) {
            actionBar.closeSearchField();
        }
    }

    @Override
    public void didReceivedNotification(int id, final Object... args) {
        // A finished contact load restores the normal refresh icon, asks ContactDatabase for all
        // contacts and then redraws the current adapter on the UI thread.
        if (id == MessageNotificationCenter.contactsDidLoaded) {
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (contactsRefreshButton != null)
                        contactsRefreshButton.changeIcon(R.drawable.ic_action_refresh);
                    ContactDatabase.getInstance().getAllContacts(false);
                    listViewAdapter.notifyDataSetChanged();
                }
            });

        } else if (id == MessageNotificationCenter.didGroupCreate) {
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // After a group is created this screen removes itself from the fragment stack,
                    // so going back skips it.
                    removeSelfFromStack();
                }
            });
        } else if (id == MessageNotificationCenter.mainUserInfoChanged) {
            // Unlike the other two cases, this redraw runs on the thread that posted the
            // notification.
            listViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void on_chatBackgroundChanged(Object... args) {

    }

    @Override
    public void on_didAvatarLoaded(Object... args) {

    }

    @Override
    public void on_didUpdatedConnectionState(Object... args) {

    }

    @Override
    public void on_didReceivedNewMessages(Object... args) {

    }

    @Override
    public void on_didLoadGroupMembers(Object... args) {

    }

    @Override
    public void on_chatDidCreated(Object... args) {

    }

    @Override
    public void on_didLoadGroupName(Object... args) {

    }

    @Override
    public void on_didLeftGroup(Object... args) {

    }

    @Override
    public void on_closeChats(Object... args) {

    }

    @Override
    public void on_updateInterfaces(Object... args) {

    }

    @Override
    public void on_didGroupInfoMessage(Object... args) {

    }

    @Override
    public void on_didGroupContact(Object... args) {

    }

    @Override
    public void on_didGroupCreate(Object... args) {
        // Same removal as the didGroupCreate notification, reached through the packet listener;
        // any exception is swallowed.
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
    public void on_didNotificationSettingChanged(Object... args) {

    }

    @Override
    public void on_didReceivedChatNewMessages(Object... args) {

    }

    @Override
    public void on_didReceiveNewPresence(Object... args) {

    }

    @Override
    public void on_didReceiveSmsCode(Object... args) {

    }

    @Override
    public void on_recordStopped(Object... args) {

    }

    @Override
    public void on_fileUploadProgressChanged(Object... args) {

    }

    @Override
    public void on_fileDidFailUpload(Object... args) {

    }

    @Override
    public void on_recentImagesDidLoaded(Object... args) {

    }

    @Override
    public void on_filePreparingStarted(Object... args) {

    }

    @Override
    public void on_restoreCompleted(Object... args) {

    }

    @Override
    public void on_fileNewChunkAvailable(Object... args) {

    }

    @Override
    public void on_filePreparingFailed(Object... args) {

    }

    @Override
    public void on_fileDidLoaded(Object... args) {

    }

    @Override
    public void on_typing(Object... args) {

    }

    @Override
    public void on_messageState(Object... args) {

    }

    @Override
    public void on_offlineMessage(Object... args) {

    }

    @Override
    public void on_typingClose(Object... args) {

    }

    @Override
    public void on_onContactSelect(Object... args) {

    }

    @Override
    public void on_contactsDidLoaded(final Object... args) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (contactsRefreshButton != null)
                        contactsRefreshButton.changeIcon(R.drawable.ic_action_refresh);
                    // Builds a new adapter and attaches it instead of only notifying, so the list
                    // reads the newly loaded contacts. The success toast appears only for a
                    // user-started refresh, and the flag is cleared either way.
                    listViewAdapter = new ContactsAdapter(getParentActivity(), onlyUsers, onlyMember);
                    listView.setAdapter(listViewAdapter);
                    listViewAdapter.notifyDataSetChanged();
                    if (contactRefreshFlag) {
                        Toast.makeText(getParentActivity(),"Contacts refresh successfully.",Toast.LENGTH_LONG).show();
                    }
                    contactRefreshFlag = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    @Override
    public void on_mainUserInfoChanged(final Object... args) {
        try {
            // Redraws the rows; any exception is ignored, including a NullPointerException when
            // this arrives before createView has made the adapter.
            listViewAdapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    @Override
    public void on_onTranslation(Object... args) {

    }

    @Override
    public void on_albumsDidLoaded(Object... args) {

    }

    @Override
    public void on_hideEmojiKeyboard(Object... args) {

    }

    @Override
    public void on_stopEncodingService(Object... args) {

    }

    @Override
    public void on_emojiDidLoaded(Object... args) {

    }

    @Override
    public void on_videoFileDidLoaded(Object... args) {

    }

    @Override
    public void onVcardLoaded(String jid) {
        // A loaded vCard redraws every row, whichever jid it belongs to.
        listViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLowMemory() {
        // No extra memory is released here; the base class handles low memory.
        super.onLowMemory();
    }

    @Override
    public void onAvatarloaded(String user, byte[] avatar) {

    }

    @Override
    public void onBlockedUser(boolean IsBlocked) {

    }

    @Override
    public void onMembersloaded(LoadGroupMember members) {

    }

    @Override
    public void onMemberAdded(String jid) {

    }

    @Override
    public void onLastSeen(Long duration, String from, String userStatus) {

    }
}
