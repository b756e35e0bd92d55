/*
 * Provides first-letter-bucket prefix search over a contact map for a flat list of UserCells.
 * search and searchDialogs debounce input: each call cancels the pending Timer and schedules a new
 * one, and that timer cancels itself on its first run before calling processSearch. processSearch
 * does the matching on Utilities.searchQueue and passes the list to updateSearchResults.
 * updateSearchResults replaces searchResult on the UI thread and refreshes the list. getCount,
 * getItem and getView all read searchResult, which is null until the first results arrive.
 */
package com.quasatec.cooee.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.quasatec.cooee.Cells.UserCell;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.android.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ContactsSearchAdapter extends BaseFragmentAdapter {
    private Context mContext;
    private ArrayList<RosterDetails> searchResult;
    private ArrayList<CharSequence> searchResultNames;
    private Timer searchTimer;
    private boolean useUserCell;
    /**
     * Keyed by the uppercased first character of a name; processSearch(String) reads only this
     * map, while processSearch() reads RosterController.contacts.
     */
    private HashMap<String, ArrayList<RosterDetails>> contacts;
    private boolean isGroupCreate;
    private HashMap<String, ?> checkedMap;
    private boolean allowUsernameSearch;

    public ContactsSearchAdapter(Context context, HashMap<String, ArrayList<RosterDetails>> arrContacts, boolean createGroup) {
        searchResultNames = new ArrayList<>();
        mContext = context;
        isGroupCreate = createGroup;
        contacts = arrContacts;
    }

    public void setCheckedMap(HashMap<String, ?> map) {
        checkedMap = map;
    }

    public void setUseUserCell(boolean value) {
        useUserCell = value;
    }

    public void search(final String query) {
        try {
            if (searchTimer != null) {
                // Cancelling the earlier timer means a call within 100 ms of the previous one
                // replaces it, so only the latest query is searched.
                searchTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            final Timer timer = new Timer();
            searchTimer = timer;
            // The task cancels its own timer on its first run, so it runs once after 100 ms and
            // the 300 ms period never repeats. searchTimer is cleared only if it still refers to
            // this timer, so a newer search's timer is kept.
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        timer.cancel();
                        if (searchTimer == timer) {
                            searchTimer = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    processSearch(query);
                }
            }, 100, 300);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public void search() {
        try {
            if (searchTimer != null) {
                searchTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            searchTimer = new Timer();
            // Runs processSearch() once after 100 ms, because the task cancels the timer on its
            // first run.
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        searchTimer.cancel();
                        searchTimer = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    processSearch();
                }
            }, 100, 300);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public void searchDialogs(final String query) {
        try {
            if (searchTimer != null) {
                searchTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        // A null query only cancels any pending search, and the current results stay on screen.
        if (query != null) {
            searchTimer = new Timer();
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        searchTimer.cancel();
                        searchTimer = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                    processSearch(query);
                }
            }, 200, 300);
        }
    }

    private void processSearch(final String query) {
        Utilities.searchQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // A blank query returns without posting results, so the previous list stays,
                    // e.g. for "   ".
                    if (query.trim().toLowerCase().length() == 0) {
                        return;
                    }
                    long time = System.currentTimeMillis();
                    ArrayList<RosterDetails> resultArray = new ArrayList<RosterDetails>();
                    // Only the bucket for the query's first character is scanned. Names and the
                    // query are both lowercased before matching.
                    String findThisStr = query.substring(0, 1);
                    // Example: "jo" looks in bucket "J" and matches "John" but not "Banjo". The
                    // query is not trimmed, so " jo" looks in bucket " " and normally finds
                    // nothing.
                    ArrayList<RosterDetails> charArray = contacts.get(findThisStr.toUpperCase());
                    if (charArray != null) {
                        for (RosterDetails row : charArray) {
                            String rowName = row.getName().toLowerCase();
                            if (rowName.startsWith(query.toLowerCase())) {
                                resultArray.add(row);
                            }
                        }
                    }
                    // Posted even when empty, which clears the visible list.
                    updateSearchResults(resultArray);

                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    private void processSearch() {
        Utilities.searchQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // Collects the values of every letter key in the shared map, not just one
                    // bucket.
                    ArrayList<RosterDetails> resultArray = getValuesFromHashMap(RosterController.contacts);
                    Log.e("resultArray", "resultArray1" + resultArray.size());

                    updateSearchResults(resultArray);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    private void updateSearchResults(final ArrayList<RosterDetails> arrCounties) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Assigning and notifying together on the UI thread keeps getCount and getView
                // from seeing a list the view has not been told about.
                searchResult = arrCounties;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public int getCount() {
        return searchResult == null ? 0 : searchResult.size();
    }

    @Override
    public RosterDetails getItem(int i) {
        // Out-of-range indexes return null instead of throwing.
        if (i < 0 || i >= searchResult.size()) {
            return null;
        }
        return searchResult.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new cell is created only when there is nothing to recycle; every call rebinds it
            // to the contact at this position.
            convertView = new UserCell(mContext, 15);
        }


        RosterDetails user = searchResult.get(position);
        ((UserCell) convertView).setData(user, R.drawable.avatar, false);

        return convertView;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return searchResult == null || searchResult.size() == 0;
    }

    private ArrayList<RosterDetails> getValuesFromHashMap(HashMap arrContactsList) {

        // Adds the value stored under each key, cast to RosterDetails, in the map's iteration
        // order.
        Set<String> keySet = arrContactsList.keySet();
        ArrayList<RosterDetails> resultArray = new ArrayList<RosterDetails>();
        for (String key : keySet) {
            RosterDetails details = (RosterDetails) arrContactsList.get(key);
            resultArray.add(details);
        }

        return resultArray;
    }
}
