/*
 * Lets the user pick a language and stores it as a translation setting. onFragmentCreate reads the
 * "type" and "jid" arguments, and createView builds the view once and reuses it later. A tap on a
 * row resolves a language from whichever adapter is showing and passes it to didSelectLanguage.
 * Two adapters share the language data: the sectioned LanguageAdapter is the default, and
 * LanguageSearchAdapter is built from its getCountries() list and swapped in while a search holds
 * text. The searching and searchWas flags track that state and decide which adapter a tap position
 * is read from.
 */
package com.quasatec.cooee.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.ActionBarMenu;
import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.LanguageAdapter;
import com.quasatec.cooee.Adapter.LanguageSearchAdapter;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.component.SectionsListView;

/**
 * Picks a translation language from the "languages.txt" asset, by letter or by search. With a
 * "jid" the language code is stored as that contact's translation language (a contact without a
 * translation row gets one that is "off"); without one it is stored in "MyPrefs" as
 * "translateFrom" for type 1 and "translateTo" for type 0. The screen then closes.
 */
public class LanguageSelectActivity extends BaseFragment {

    private SectionsListView listView;
    private LanguageAdapter listViewAdapter;
    private LanguageSearchAdapter searchListViewAdapter;
    private TextView emptyTextView;

    /**
     * searching is set when the search field opens, and searchWas only once non-empty text has
     * been typed; a tap reads from the search adapter only when both are true, which is exactly
     * when that adapter is on the list.
     */
    private boolean searching;
    private boolean searchWas;
    /**
     * type only matters without a jid: 1 stores the choice as translateFrom, and any other value
     * (0 by default) as translateTo.
     */
    private int type;
    private String jid;

    public LanguageSelectActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        // Without arguments, type stays 0 and jid stays null, so the choice goes to the
        // preferences as translateTo.
        if (arguments != null) {
            type = arguments.getInt("type", 0);
            jid = arguments.getString("jid");
        }
        return super.onFragmentCreate();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The view is built once and kept in fragmentView; a later call reuses it and only
        // detaches it from its old parent, since a view can have only one parent.
        if (fragmentView == null) {
            // A fresh view starts on the full list, so the search flags are reset to match.
            searching = false;
            searchWas = false;

            actionBar.setBackgroundColor(0xff4db6ac);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setAllowOverlayTitle(true);
            actionBar.setTitle("Choose a language");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Only id -1 closes the screen; the search item added with id 0 is handled by
                    // its own search listener.
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });

            ActionBarMenu menu = actionBar.createMenu();
            ActionBarMenuItem item = menu.addItem(0, R.drawable.ic_search).setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                @Override
                public void onSearchExpand() {
                    searching = true;
                }

                @Override
                public void onSearchCollapse() {
                    // Collapsing clears the search and restores the sectioned adapter and its
                    // empty text, so the next tap is resolved by section again.
                    searchListViewAdapter.search(null);
                    searching = false;
                    searchWas = false;
                    listView.setAdapter(listViewAdapter);
                    emptyTextView.setText("No languages");
                }

                @Override
                public void onTextChanged(EditText editText) {
                    String text = editText.getText().toString();
                    // Every change goes to the search adapter, but the list switches to it only
                    // for non-empty text; clearing the field afterwards keeps the search adapter
                    // in place with searchWas still true.
                    searchListViewAdapter.search(text);
                    if (text.length() != 0) {
                        searchWas = true;
                        if (listView != null) {
                            listView.setAdapter(searchListViewAdapter);
                        }
                        emptyTextView.setText("No match found");
                    }
                }
            });
            item.getSearchField().setHint("Search");

            listViewAdapter = new LanguageAdapter(getParentActivity());
            // The search adapter is built over the same language list, so both adapters offer the
            // same entries.
            searchListViewAdapter = new LanguageSearchAdapter(getParentActivity(), listViewAdapter.getCountries());

            fragmentView = new FrameLayout(getParentActivity());

            emptyTextView = new TextView(getParentActivity());
            emptyTextView.setTextColor(0xff808080);
            emptyTextView.setTextSize(20);
            emptyTextView.setGravity(Gravity.CENTER);
            emptyTextView.setText("No languages");
            ((FrameLayout) fragmentView).addView(emptyTextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            listView = new SectionsListView(getParentActivity());
            // The list shows this text itself whenever the current adapter has no rows; the
            // wording is changed whenever the adapter is swapped.
            listView.setEmptyView(emptyTextView);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setVerticalScrollBarEnabled(false);
            AndroidUtilities.setListViewEdgeEffectColor(listView, 0xff333333);
            listView.setAdapter(listViewAdapter);
            ((FrameLayout) fragmentView).addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    LanguageAdapter.Languages language;
                    if (searching && searchWas) {
                        language = searchListViewAdapter.getItem(i);
                    } else {
                        // The flat position is split into section and row; a negative value means
                        // the position maps to no language, and the tap is ignored.
                        int section = listViewAdapter.getSectionForPosition(i);
                        int row = listViewAdapter.getPositionInSectionForPosition(i);
                        if (row < 0 || section < 0) {
                            return;
                        }
                        language = listViewAdapter.getItem(section, row);
                    }
                    if (language == null) {
                        return;
                    }
                    didSelectLanguage(language);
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

    private void didSelectLanguage(LanguageAdapter.Languages language) {
        try {
            if (jid != null) {
                // A result of 0 first adds a row for the contact marked "off"; the language code
                // is then written with updateTranslater in either case.
                if (ContactDatabase.getInstance().checkisPresent(jid) == 0) {
                    ContactDatabase.getInstance().addTranslater(jid, "off");
                }
                ContactDatabase.getInstance().updateTranslater(jid, language.getLanguageCode());
            } else {
                SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                // commit writes synchronously, so the value is stored before the screen closes.
                preferences.edit().putString(type == 1 ? "translateFrom" : "translateTo", language.getLanguageCode()).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        // This runs after the try, so the screen closes even when storing the choice failed.
        finishFragment();
    }
}
