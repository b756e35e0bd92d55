/*
 * Collects the contacts chosen for a new group or broadcast list from a sectioned contact list
 * with a search field. A full-list adapter and a search adapter are both given selectedContacts
 * through setCheckedMap. The tap listener uses searching and searchWas to tell which adapter a
 * position belongs to, then adds or removes that contact's jid. The search listener swaps the
 * adapters and the empty text as searching starts and stops. Next checks that the selection is not
 * empty before moving on.
 */
package com.quasatec.cooee.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.ActionBarMenu;
import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.ContactsAdapter;
import com.quasatec.cooee.Adapter.ContactsSearchAdapter;
import com.quasatec.cooee.Cells.UserCell;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.component.SectionsListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * First step of creating a group ("broadcast" false) or a broadcast list ("broadcast" true): tap
 * contacts to check or uncheck them, then Next hands the checked jids as "result" to
 * CreateGroupFinalActivity, which takes this screen's place.
 */
public class CreateGroupActivity extends BaseFragment {

    /**
     * Menu id of Next; the handler treats -1 as the back arrow, and the search item is added with
     * id 0.
     */
    private static final int done_button = 1;

    private SectionsListView listView;
    private ContactsAdapter listViewAdapter;
    private ContactsSearchAdapter searchListViewAdapter;
    private TextView emptyTextView;
    private ActionBarMenuItem searchItem;

    /**
     * True while the search field is open.
     */
    private boolean searching;
    /**
     * True once non-empty text has been typed since the search opened; only with both flags true
     * is the search adapter showing and used for taps.
     */
    private boolean searchWas;
    private boolean isBroadcast;
    /**
     * Keyed by jid, so a contact is held at most once; the key set becomes the "result" list.
     */
    private HashMap<String, RosterDetails> selectedContacts = new HashMap<String, RosterDetails>();

    public CreateGroupActivity(Bundle args) {
        super(args);
        // With no "broadcast" argument, the screen creates a group.
        isBroadcast = args.getBoolean("broadcast", false);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        if (fragmentView == null) {
            // Both flags reset whenever the view tree is built afresh, since no search is open
            // then.
            searching = false;
            searchWas = false;

            actionBar.setBackgroundColor(0xff4db6ac);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setAllowOverlayTitle(true);
            actionBar.setTitle(isBroadcast ? "New Broadcast" : "New Group");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) {
                        finishFragment();
                    } else if (id == done_button) {
                        // An empty selection only shows a toast and keeps this screen open.
                        if (selectedContacts.isEmpty()) {
                            Toast.makeText(getParentActivity(), "Select at least one contact", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Bundle args = new Bundle();
                        args.putBoolean("broadcast", isBroadcast);
                        // Built from a HashMap key set, so the jids are in hash order, not in the
                        // order they were tapped.
                        args.putStringArrayList("result", new ArrayList<String>(selectedContacts.keySet()));
                        presentFragment(new CreateGroupFinalActivity(args), true);
                    }
                }
            });

            ActionBarMenu menu = actionBar.createMenu();
            searchItem = menu.addItem(0, R.drawable.ic_search).setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                @Override
                public void onSearchExpand() {
                    searching = true;
                }

                @Override
                public void onSearchCollapse() {
                    // Collapse clears the search, puts the full adapter back and refreshes it, so
                    // checks made during the search show in the full list.
                    searchListViewAdapter.search(null);
                    searching = false;
                    searchWas = false;
                    listView.setAdapter(listViewAdapter);
                    listViewAdapter.notifyDataSetChanged();
                    emptyTextView.setText("No Contacts");
                }

                @Override
                public void onTextChanged(EditText editText) {
                    String text = editText.getText().toString();
                    searchListViewAdapter.search(text);
                    // Clearing the text does not swap back; the search adapter stays until the
                    // search is closed.
                    if (text.length() != 0) {
                        searchWas = true;
                        if (listView != null) {
                            listView.setAdapter(searchListViewAdapter);
                        }
                        emptyTextView.setText("No match found");
                    }
                }
            });
            searchItem.getSearchField().setHint("Search");
            menu.addItemWithWidth(done_button, R.drawable.ic_action_next, AndroidUtilities.dp(56));

            listViewAdapter = new ContactsAdapter(getParentActivity(), false, true);
            listViewAdapter.setCheckedMap(selectedContacts);
            // Built over the full adapter's contacts, so a search covers the same people as the
            // full list.
            searchListViewAdapter = new ContactsSearchAdapter(getParentActivity(), listViewAdapter.getContacts(), true);
            searchListViewAdapter.setCheckedMap(selectedContacts);

            fragmentView = new FrameLayout(getParentActivity());

            emptyTextView = new TextView(getParentActivity());
            emptyTextView.setTextColor(0xff808080);
            emptyTextView.setTextSize(20);
            emptyTextView.setGravity(Gravity.CENTER);
            emptyTextView.setText("No Contacts");
            ((FrameLayout) fragmentView).addView(emptyTextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            listView = new SectionsListView(getParentActivity());
            listView.setEmptyView(emptyTextView);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setVerticalScrollBarEnabled(false);
            listView.setAdapter(listViewAdapter);
            ((FrameLayout) fragmentView).addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        RosterDetails user;
                        if (searching && searchWas) {
                            user = searchListViewAdapter.getItem(i);
                        } else {
                            // The full list is split into sections, so the flat position is turned
                            // into a section and a row; a negative value for either ends the tap
                            // with no change.
                            int section = listViewAdapter.getSectionForPosition(i);
                            int row = listViewAdapter.getPositionInSectionForPosition(i);
                            if (row < 0 || section < 0) {
                                return;
                            }
                            Object item = listViewAdapter.getItem(section, row);
                            // An item that is not a RosterDetails is treated like no user and
                            // ignored.
                            user = item instanceof RosterDetails ? (RosterDetails) item : null;
                        }
                        if (user == null || user.getJid() == null) {
                            return;
                        }
                        // A toggle: an absent jid is added and a present one removed, so tapping
                        // the same contact twice leaves the map as before.
                        boolean checked = !selectedContacts.containsKey(user.getJid());
                        if (checked) {
                            selectedContacts.put(user.getJid(), user);
                        } else {
                            selectedContacts.remove(user.getJid());
                        }
                        // In the full list only the tapped cell is redrawn, with no adapter
                        // refresh.
                        if (searching && searchWas) {
                            // Back to the whole list, where the check shows.
                            searchItem.closeSearch();
                        } else if (view instanceof UserCell) {
                            ((UserCell) view).setChecked(checked, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // Any state other than idle counts as scrolling for the full adapter.
                    listViewAdapter.setIsScrolling(scrollState != SCROLL_STATE_IDLE);
                    // The keyboard is hidden only when the user drags search results by touch.
                    if (scrollState == SCROLL_STATE_TOUCH_SCROLL && searching && searchWas) {
                        AndroidUtilities.hideKeyboard(getParentActivity().getCurrentFocus());
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        } else {
            // Later calls reuse the saved view tree, detached from its old parent.
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }
}
