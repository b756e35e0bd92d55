/*
 * Builds a three-row settings list. The first row switches a translator flag, stored as "lang" in
 * the "MyPrefs" shared preferences. The other two rows open LanguageSelectActivity to pick the
 * source and target language. createView reads the flag once into languageTranslator, and the row
 * click handler, the adapter's getView and isEnabled all read or update that field, with each
 * change written back to preferences. On back, if the translator is on but "translateFrom" or
 * "translateTo" is not stored, the user is asked whether to switch the translator off before
 * leaving.
 */
package com.quasatec.cooee.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;

import java.util.ArrayList;

public class LanguageSettingActivity extends BaseFragment {

    /**
     * Parallel lists indexed by row position: loadLists fills each with three entries, and the
     * adapter reads the same index from both.
     */
    private ArrayList<String> title, subTitle;
    private ListAdapter adapter;
    private ListView listView;
    private SharedPreferences preferences;
    /**
     * In-memory copy of the "lang" preference; it decides the checkbox state of row 0 and whether
     * rows 1 and 2 accept clicks.
     */
    private boolean languageTranslator;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The view is built once and kept; on later calls it is only detached from its old parent
        // so the caller can attach it again.
        if (fragmentView == null) {
            actionBar.setBackgroundColor(0xff4db6ac);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setTitle("Notifications");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Only id -1, the back button, is acted on; other ids are ignored.
                    if (id == -1) {
                        // Leaving with the translator on requires both language keys to be stored;
                        // otherwise a dialog offers to turn the translator off, and Cancel keeps
                        // the user on this screen.
                        if (languageTranslator) {
                            // preferences is loaded on demand here in case this callback runs
                            // while the field is still null.
                            if (preferences == null) {
                                preferences = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                            }
                            String translateFrom = preferences.getString("translateFrom", null);
                            String translateTo = preferences.getString("translateTo", null);

                            if (translateFrom != null && translateTo != null) {
                                finishFragment();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                                builder.setTitle("Language");
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // commit writes synchronously, so the flag is stored
                                        // before the fragment closes.
                                        preferences.edit().putBoolean("lang", false).commit();
                                        finishFragment();
                                    }
                                });
                                builder.setNegativeButton("Cancel", null);
                                builder.setMessage("Do you want to turn off language translator?");
                                showAlertDialog(builder);
                            }
                        } else {
                            finishFragment();
                        }
                    }
                }
            });

            preferences = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // The flag must be read before the adapter is created, because getView and isEnabled
            // both consult it.
            languageTranslator = preferences.getBoolean("lang", false);

            fragmentView = new FrameLayout(getParentActivity());
            listView = new ListView(getParentActivity());
            listView.setVerticalScrollBarEnabled(false);
            AndroidUtilities.setListViewEdgeEffectColor(listView, 0xff333333);
            ((FrameLayout) fragmentView).addView(listView);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.TOP;
            listView.setLayoutParams(layoutParams);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Row 0 flips the clicked row's checkbox and mirrors it into the field and
                    // preferences; for example, a checked box becomes unchecked,
                    // languageTranslator becomes false and "lang" is stored as false.
                    if (i == 0) {
                        try {
                            if (preferences == null) {
                                preferences = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                            }

                            CheckBox checkBox = (CheckBox) view.findViewById(R.id.notification_check);
                            if (checkBox.isChecked()) {
                                checkBox.setChecked(false);
                                languageTranslator = false;
                            } else {
                                checkBox.setChecked(true);
                                languageTranslator = true;
                            }
                            preferences.edit().putBoolean("lang", languageTranslator).commit();
                            // Refreshing the adapter makes the list query isEnabled again, so rows
                            // 1 and 2 follow the new flag value.
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    } else if (i == 1) {
                        // Row 1 ("From") opens the selector with type 1.
                        Bundle args1 = new Bundle();
                        args1.putInt("type", 1);
                        presentFragment(new LanguageSelectActivity(args1));
                    } else if (i == 2) {
                        // Row 2 ("To") opens the selector with type 0.
                        Bundle args1 = new Bundle();
                        args1.putInt("type", 0);
                        presentFragment(new LanguageSelectActivity(args1));
                    }
                }

            });
            // loadLists must run before the adapter is attached; while title is null getCount
            // reports 0 rows.
            loadLists();
            adapter = new ListAdapter();
            listView.setAdapter(adapter);

        } else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

    /**
     * Entry order fixes the row positions 0, 1 and 2 that the click handler and isEnabled test.
     */
    private void loadLists() {
        title = new ArrayList<String>();
        title.add("Language Translater");
        title.add("From");
        title.add("To");

        subTitle = new ArrayList<>();
        subTitle.add("Select checkbox for starting translator.");
        subTitle.add("Select language translate from.");
        subTitle.add("Select language translate to.");
    }


    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
    }

    public class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row count is the size of title, or 0 before loadLists has run.
            if (title != null && title != null) {
                return title.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return title.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // A new row is inflated and bound only when no recycled view is given; a recycled
            // convertView is returned as is, without rebinding its texts or checkbox.
            LayoutInflater li = (LayoutInflater) getParentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null) {
                try {
                    convertView = li.inflate(R.layout.notification_row, viewGroup, false);
                    viewHolder.subTitle = (TextView) convertView.findViewById(R.id.notification_desc);
                    viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.notification_title);
                    viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.notification_check);

                    // Only row 0 shows its checkbox, and it is checked only when the stored flag
                    // is on.
                    if (position == 0) {
                        viewHolder.checkBox.setVisibility(View.VISIBLE);
                        if (languageTranslator) {
                            viewHolder.checkBox.setChecked(true);
                        }
                    }
                    // Texts and the holder tag are set only when both lists are loaded, using the
                    // same position in each.
                    if (subTitle != null && title != null) {
                        viewHolder.subTitle.setText(subTitle.get(position));
                        viewHolder.tvTitle.setText(title.get(position));
                        convertView.setTag(viewHolder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int i) {
            // Rows 1 and 2 are clickable only while the translator is on; for example, with the
            // flag off both return false and their clicks are ignored, while row 0 falls back to
            // BaseAdapter, which reports true.
            if (i != 0) {
                return languageTranslator;
            }
            return super.isEnabled(i);
        }

        /**
         * Holds the row's views found at inflation time and is stored as the row's tag.
         */
        private class ViewHolder {
            private TextView tvTitle, subTitle;
            private CheckBox checkBox;
        }
    }

}
