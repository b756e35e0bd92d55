/*
 * Lists the languages whose names start with a typed query, searching a letter-keyed map given to
 * the constructor. search() debounces input with a Timer, processSearch() filters on
 * Utilities.searchQueue, and updateSearchResults() hands the list back to the UI thread, so
 * searchResult only changes there. searchResult is null while no search is active, which the list
 * shows as zero rows. Each row shows a name and code, with the part of the name matching the last
 * query highlighted.
 */
package com.quasatec.cooee.Adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasatec.cooee.Cells.TextSettingsCell;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.android.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LanguageSearchAdapter extends BaseFragmentAdapter
{
    private Context mContext;
    /**
     * Looked up by the query's upper-cased first character, so it must be keyed that way for any
     * match to be found.
     */
    private HashMap<String,ArrayList<LanguageAdapter.Languages>> countries;
    /**
     * Current rows; null means no search is running, and it is only replaced on the UI thread.
     */
    private ArrayList<LanguageAdapter.Languages> searchResult;
    /**
     * Pending debounce timer, or null; each new search cancels it so only the latest query is
     * processed.
     */
    private Timer searchTimer;
    private boolean useUserCell;
    private boolean isGroupCreate;
    private HashMap<String, ?> checkedMap;
    /**
     * Last query passed to search(), used by filterText() to highlight matches in each row.
     */
    private String filterText;
    private ArrayList<CharSequence> searchResultLanguages = new ArrayList<>();

    public LanguageSearchAdapter(Context context, HashMap<String,ArrayList<LanguageAdapter.Languages>> coutry)
    {
        mContext = context;
        countries = coutry;
    }

    public void setCheckedMap(HashMap<String, ?> map) {
        checkedMap = map;
    }

    public void setUseUserCell(boolean value) {
        useUserCell = value;
    }
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    /**
     * Each call cancels the previous timer and starts one that fires 100 ms later, so a burst of
     * keystrokes processes only the last query. Example: typing "f" then "fr" within 100 ms
     * cancels the "f" timer and searches only "fr".
     */
    public void search(final String query)
    {
        try {

            filterText = query;
            // A null query cancels any pending search, clears results and notifies the list.
            if (query == null)
            {
                if (searchTimer != null)
                {
                    searchTimer.cancel();
                    searchTimer = null;
                }
                searchResult = null;
                notifyDataSetChanged();
                return;
            }


            try
            {
                if (searchTimer != null)
                {
                    searchTimer.cancel();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

            }
            // The task keeps its own timer reference so it can tell whether a newer search has
            // replaced searchTimer before clearing the field.
            final Timer timer = new Timer();
            searchTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Cancelling inside the first run stops the 300 ms repeat, so each query
                        // is processed once.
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

    /**
     * Works like search() but waits 200 ms and does not update filterText; a null query only
     * cancels the pending timer and keeps the current results.
     */
    public void searchDialogs(final String query) {
        try {
            if (searchTimer != null) {
                searchTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        if (query != null)
        {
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

    /**
     * Filters off the UI thread on Utilities.searchQueue and passes the outcome to
     * updateSearchResults().
     */
    private void processSearch(final String query) {
        Utilities.searchQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty query shows the whole RosterController.languageList, passed as the
                    // shared list itself, while a query of only spaces shows nothing.
                    if (TextUtils.isEmpty(query))
                    {
                        updateSearchResults(RosterController.languageList);
                        return;
                    }
                    if (query.trim().toLowerCase().length() == 0) {
                        updateSearchResults(new ArrayList<LanguageAdapter.Languages>());
                        return;
                    }


                    final ArrayList<LanguageAdapter.Languages> arrCounties = new ArrayList<>();
                    // Only the list under the query's first character can hold names starting with
                    // the query, so the rest of the map is never scanned.
                    String substring = query.substring(0,1);
                    // languages are grouped by their upper-cased first letter
                    ArrayList<LanguageAdapter.Languages> arrTemp = countries.get(substring.toUpperCase());

                    if(arrTemp != null) {
                        for (LanguageAdapter.Languages country : arrTemp) {

                            String s = country.getName();

                            // Matching is a case-insensitive prefix test, so "fr" matches "French"
                            // but not "Afrikaans".
                            if (s.toLowerCase().startsWith(query.toLowerCase())) {

                                arrCounties.add(country);


                            }
                        }
                    }
                    updateSearchResults(arrCounties);
                }catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    /**
     * Assigning and notifying together on the UI thread keeps getCount and getView from seeing a
     * list swapped mid-layout.
     */
    private void updateSearchResults(final ArrayList<LanguageAdapter.Languages> arrCounties) {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                searchResult = arrCounties;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean isEmpty()
    {
        // Both null and an empty list count as empty.
        return searchResult == null || searchResult.size() == 0;
    }

    @Override
    public int getCount()
    {
        if (searchResult == null)
        {
            return 0;
        }
        return searchResult.size();

    }

    @Override
    public LanguageAdapter.Languages getItem(int i) {
        // Returns null for an index outside the current results.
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
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * setTextAndValue sets the name first and filterText() then replaces it with a highlighted
     * copy, so the two calls must stay in this order.
     */
    @Override
    public View getView(int i, View view,ViewGroup viewGroup)
    {
        if (view == null)
        {
            view = new TextSettingsCell(mContext);
            view.setPadding(AndroidUtilities.dp(54), 0, AndroidUtilities.dp(16), 0);
        }

        LanguageAdapter.Languages languages = searchResult.get(i);

        TextSettingsCell textCell=(TextSettingsCell) view;
        textCell.setTextAndValue(languages.name, languages.languageCode, false);
        filterText(textCell.textView,languages.name);

        return view;
    }

    @Override
    public int getItemViewType(int i) {

        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }


    /**
     * Same highlighting as LanguageAdapter's, driven by the last query given to search(). Example:
     * query "fr" on "French" styles characters 0 to 2. With no query the text set by the caller
     * stays as it is.
     */
    private void filterText(TextView textView, String text)
    {
        try
        {
            if (TextUtils.isEmpty(text)) {
                return;
            }
            if (textView == null) {
                return;
            }
            if(TextUtils.isEmpty(filterText))
            {
                return;
            }
            int ofs = text.toLowerCase().indexOf(filterText.toLowerCase());
            int end = ofs + filterText.length();
            if (ofs != -1)
            {
                Spannable spannable = new SpannableString(text);
                ColorStateList cslist = new ColorStateList(new int[][]{new int[0]}, new int[]{Color.parseColor("#14A4D8")});
                spannable.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, cslist, null), ofs, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannable);
            }
            else
            {
                textView.setText(text);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }
}
