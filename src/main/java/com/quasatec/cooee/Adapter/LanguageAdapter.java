/*
 * Builds an alphabetical, sectioned list of languages from the asset file languages.txt, where
 * each line holds a name and a code separated by a semicolon. The constructor parses the file into
 * RosterController.languages, a map from each upper-cased first letter to the languages under it.
 * It then sorts the letter keys in RosterController.sortedLanguages and each letter's list by
 * name. Because that state is static and shared, building a new adapter clears the map and refills
 * it, and getCountries hands out the same map. The row methods read section i as the letter
 * sortedLanguages.get(i), with one extra divider row after every section but the last.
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Cells.DividerCell;
import com.quasatec.cooee.Cells.LetterSectionCell;
import com.quasatec.cooee.Cells.TextSettingsCell;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.RosterController;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LanguageAdapter extends BaseSectionsAdapter {

    private Context mContext;
    /**
     * Query whose first case-insensitive match filterText() highlights; null or empty means
     * nothing is highlighted.
     */
    public String filterText = null;


    /**
     * One row's data: a display name and the code shown beside it, both taken from one line of
     * languages.txt.
     */
    public static class Languages
    {
        public String name;
        public String languageCode;

        public String getLanguageCode() {
            return languageCode;
        }

        public void setLanguageCode(String languageCode) {
            this.languageCode = languageCode;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }



    /**
     * Must finish before any row method runs, since they all index into the static map and letter
     * list it fills. Errors while reading or sorting are printed and reported, not thrown, so the
     * adapter may be left with only the languages read before the failure.
     */
    public LanguageAdapter(Context context)
    {
        mContext = context;
        // Clearing first stops languages left by an earlier adapter from being added a second
        // time, since the map and letter list are static.
        if (!RosterController.languages.isEmpty()) {
            RosterController.languages.clear();
            RosterController.sortedLanguages.clear();
        }
        try {

            // Both branches read the same file and group its lines into the map the same way;
            // which one runs depends on whether RosterController.languageList already holds
            // entries.
            if(RosterController.languageList.isEmpty()){
                Log.e("LanguageAdapter","LanguageAdapter : True");
                InputStream inputStream = ApplicationLoader.applicationContext.getResources().getAssets().open("languages.txt");
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    // A line without a semicolon makes lineArr[1] throw, and an empty name makes
                    // substring(0, 1) throw; either ends the whole read at the catch below. Text
                    // after a second semicolon is ignored.
                    String[] lineArr = line.split(";");
                    LanguageAdapter.Languages language = new LanguageAdapter.Languages();
                    language.name = lineArr[0];
                    language.languageCode = lineArr[1];

                    // The key is the upper-cased first character, so names starting with "e" or
                    // "E" share section "E".
                    String firstLetter = language.name.substring(0, 1).toUpperCase();
                    ArrayList<LanguageAdapter.Languages> arr = RosterController.languages.get(firstLetter);

                    // The first language under a letter creates its list and records the letter
                    // once, so sortedLanguages holds no duplicate letters.
                    if (arr == null) {
                        arr = new ArrayList<>();
                        RosterController.languages.put(firstLetter, arr);
                        RosterController.sortedLanguages.add(firstLetter);
                    }
                    arr.add(language);
                }
                reader.close();
                inputStream.close();
            } else {
                Log.e("LanguageAdapter","LanguageAdapter : False");
                InputStream inputStream = ApplicationLoader.applicationContext.getResources().getAssets().open("languages.txt");
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] lineArr = line.split(";");
                    LanguageAdapter.Languages language = new LanguageAdapter.Languages();
                    language.name = lineArr[0];
                    language.languageCode = lineArr[1];

                    String firstLetter = language.name.substring(0, 1).toUpperCase();
                    ArrayList<LanguageAdapter.Languages> arr = RosterController.languages.get(firstLetter);

                    if (arr == null) {
                        arr = new ArrayList<>();
                        RosterController.languages.put(firstLetter, arr);
                        RosterController.languageList.add(language);
                    }
                    Log.e("LanguageAdapter","LanguageAdapter :languages : "+RosterController.languages.get(0));
                    arr.add(language);

                }
                reader.close();
                inputStream.close();

            }

        }  catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        try {
            // String.compareTo orders by character code, so upper-case keys come out alphabetical;
            // this order fixes which section index each letter gets.
            Collections.sort(RosterController.sortedLanguages, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });
            // Each list is sorted in place inside the shared map, so anyone holding the map from
            // getCountries sees sorted lists too.
            for (ArrayList<LanguageAdapter.Languages> arr : RosterController.languages.values()) {
                Collections.sort(arr, new Comparator<LanguageAdapter.Languages>() {
                    @Override
                    public int compare(LanguageAdapter.Languages o1, LanguageAdapter.Languages o2) {
                        return o1.name.compareTo(o2.name);

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Returns the shared static map itself, not a copy, so changes made through it are seen by
     * this adapter as well.
     */
    public HashMap<String, ArrayList<LanguageAdapter.Languages>> getCountries() {
        return RosterController.languages;
    }

    /**
     * Returns null rather than throwing for a section outside sortedLanguages or a position past
     * the section's languages, which includes the divider row at position arr.size().
     */
    @Override
    public LanguageAdapter.Languages getItem(int section, int position) {
        if (section < 0 || section >= RosterController.sortedLanguages.size()) {
            return null;
        }

        ArrayList<LanguageAdapter.Languages> arr = RosterController.languages.get(RosterController.sortedLanguages.get(section));
        if (position < 0 || position >= arr.size()) {
            return null;
        }
        return arr.get(position);
    }

    /**
     * Only language rows are enabled. Example: a section with 3 languages enables rows 0 to 2 and
     * disables its divider at row 3.
     */
    @Override
    public boolean isRowEnabled(int section, int row) {
        ArrayList<LanguageAdapter.Languages> arr = RosterController.languages.get(RosterController.sortedLanguages.get(section));
        return row < arr.size();
    }


    /**
     * Counts the map's letter keys, which matches sortedLanguages only while every key was also
     * recorded there.
     */
    @Override
    public int getSectionCount() {
        return RosterController.languages.size();
    }

    /**
     * Example: sections A with 3 languages and B with 2 give counts 4 and 2, row 3 of A being its
     * divider.
     */
    @Override
    public int getCountForSection(int i) {
        ArrayList<LanguageAdapter.Languages> arr = RosterController.languages.get(RosterController.sortedLanguages.get(i));
        int count = arr.size();
        // every section except the last has a trailing divider row
        if (i != RosterController.sortedLanguages.size() - 1) {
            count++;
        }
        return count;
    }

    /**
     * Creates a LetterSectionCell 48dp tall only when no view is passed in to reuse; the letter
     * shown is the section's key.
     */
    @Override
    public View getSectionHeaderView(int i, View view, ViewGroup viewGroup)
    {

        if (view == null) {
            view = new LetterSectionCell(mContext);
            ((LetterSectionCell) view).setCellHeight(AndroidUtilities.dp(48));
        }
        ((LetterSectionCell) view).setLetter(RosterController.sortedLanguages.get(i).toUpperCase());
        return view;
    }


    /**
     * Type 1 rows are dividers and carry no data; type 0 rows show the language name with its code
     * as the value. A passed-in view is cast to the cell class of its row's type, so it must have
     * been created for that same type.
     */
    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup viewGroup) {
        int type = getItemViewType(section,position);
        if(type == 1){
            if (convertView == null) {
                convertView = new DividerCell(mContext);
                convertView.setPadding(AndroidUtilities.dp(72), 0, AndroidUtilities.dp(24), 0);
            }
        }else if (type == 0) {
            if (convertView == null) {
                convertView = new TextSettingsCell(mContext);
                convertView.setPadding(AndroidUtilities.dp(54), 0, AndroidUtilities.dp(16), 0);
            }

            LanguageAdapter.Languages language = RosterController.languages.get(RosterController.sortedLanguages.get(section)).get(position);
            ((TextSettingsCell) convertView).setTextAndValue(language.name, language.languageCode, false);
        }
        return convertView;
    }
    /**
     * Positions below the section's language count are languages (0); the one position past them
     * is the divider (1).
     */
    @Override
    public int getItemViewType(int section, int position) {
        ArrayList<LanguageAdapter.Languages> arr = RosterController.languages.get(RosterController.sortedLanguages.get(section));
        return position < arr.size() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Highlights, in bold with a fixed color, the first case-insensitive occurrence of filterText
     * in text and puts the result into textView; with no occurrence it sets the plain text.
     * Example: filterText "an" in "Spanish" gives ofs 2 and end 4, so "an" is styled. Nothing
     * changes when text, textView or filterText is empty.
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
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the style from spreading to characters inserted
                // at either edge of the match.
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
