/*
 * Shows two rows, one for mobile data and one for Wi-Fi, each summarising which media types
 * (Image, Audio, Video) are set to auto-download, and lets the user edit them through a checkbox
 * dialog. loadLists reads six flags through UserConfig.getMediaDownloadSetting to build the rows'
 * subtitles. Tapping a row sets the position field to 1 (mobile) or 2 (Wi-Fi) and opens
 * alertDialog. Checkbox toggles collect in the shared isSettingsChanged array, and OK writes them
 * through changeDownloadSetting, then rebuilds the subtitle with newSubtitle and patches the
 * visible row in place with updateVisibleRow. The position field must be set before the dialog
 * opens, because the OK handler, newSubtitle and updateVisibleRow all read it.
 */
package com.quasatec.cooee.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.messenger.UserConfig;

import java.util.ArrayList;

public class MediaSettingsActivity extends BaseFragment {

    /**
     * Scratch reference that loadLists reuses while building each row; the rows list holds the
     * lasting entries.
     */
    private Row row;
    private ListView listView;
    private ListAdapter adapter;
    private ArrayList<Row> rows;
    /**
     * Pending checkbox values for the open dialog, indexed 0 Image, 1 Audio, 2 Video. All three
     * stay null until the first toggle, which is how the OK handler tells that nothing changed.
     */
    Boolean[] isSettingsChanged = new Boolean[3];
    /**
     * Which row's dialog is open: 1 for mobile data, 2 for Wi-Fi, 0 before any tap. It chooses the
     * keys saved on OK, the keys newSubtitle reads and the row updateVisibleRow patches.
     */
    private int position = 0;
    private StringBuilder newSubTitle;
    /**
     * Opened lazily on the first save and kept for every later one.
     */
    private SharedPreferences preferences = null;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The view is built only once. Later calls reuse it and just detach it from any previous
        // parent, because a view cannot be added to a second parent while it still has one.
        if (fragmentView == null) {
            actionBar.setBackgroundColor(-11684180);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setTitle("Media auto-download");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Only item id -1 is handled; it closes this screen, and every other id is
                    // ignored.
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });
            fragmentView = new FrameLayout(getParentActivity());
            listView = new ListView(getParentActivity());
            listView.setVerticalScrollBarEnabled(false);
            AndroidUtilities.setListViewEdgeEffectColor(listView, -13421773);
            ((FrameLayout) fragmentView).addView(listView);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.TOP;
            listView.setLayoutParams(layoutParams);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (position == 0) {
                            MediaSettingsActivity.this.position = 1;
                            alertDialog("When using mobile data", position);
                        } else if (position == 1) {
                            MediaSettingsActivity.this.position = 2;
                            alertDialog("When connected on Wi-Fi", position);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(ex);
                    }
                }
            });
            // Rows must exist before the adapter is attached, since getCount and getView read
            // them.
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
     * Builds one Row per network type. Each subtitle lists the enabled media in the fixed order
     * Image, Audio, Video, and shows "No media" when no flag is set. For example, IM and VM true
     * with AM false skip the first two branches, match the third and give "Image, Video".
     */
    private void loadLists() {
        rows = new ArrayList<MediaSettingsActivity.Row>();
        StringBuffer stringBuffer = new StringBuffer();
        // The branches run from all three flags down to single flags, so the first match always
        // covers the full set of enabled types.
        if (UserConfig.getMediaDownloadSetting("IM") == true && UserConfig.getMediaDownloadSetting("AM") == true && UserConfig.getMediaDownloadSetting("VM") == true) {
            stringBuffer.append("Image");
            stringBuffer.append(", Audio");
            stringBuffer.append(", Video");
        } else if (UserConfig.getMediaDownloadSetting("IM") == true && UserConfig.getMediaDownloadSetting("AM") == true) {
            stringBuffer.append("Image");
            stringBuffer.append(",Audio");
        } else if (UserConfig.getMediaDownloadSetting("IM") == true && UserConfig.getMediaDownloadSetting("VM") == true) {
            stringBuffer.append("Image");
            stringBuffer.append(", Video");
        } else if (UserConfig.getMediaDownloadSetting("AM") == true && UserConfig.getMediaDownloadSetting("VM") == true) {
            stringBuffer.append("Audio");
            stringBuffer.append(", Video");
        } else if (UserConfig.getMediaDownloadSetting("IM") == true) {
            stringBuffer.append("Image");
        } else if (UserConfig.getMediaDownloadSetting("AM") == true) {
            stringBuffer.append("Audio");
        } else if (UserConfig.getMediaDownloadSetting("VM") == true) {
            stringBuffer.append("Video");
        } else {
            stringBuffer.append("");
        }
        row = new Row("When using mobile data",
                TextUtils.isEmpty(stringBuffer.toString()) == true ? "No media" : stringBuffer.toString());
        rows.add(row);

        // Same chain as the mobile one above, reading the Wi-Fi keys IW, AW and VW.
        StringBuffer wifiStringBuffer = new StringBuffer();
        if (UserConfig.getMediaDownloadSetting("IW") == true && UserConfig.getMediaDownloadSetting("AW") == true && UserConfig.getMediaDownloadSetting("VW") == true) {
            wifiStringBuffer.append("Image");
            wifiStringBuffer.append(", Audio");
            wifiStringBuffer.append(", Video");
        } else if (UserConfig.getMediaDownloadSetting("IW") == true && UserConfig.getMediaDownloadSetting("AW") == true) {
            wifiStringBuffer.append("Image");
            wifiStringBuffer.append(",Audio");
        } else if (UserConfig.getMediaDownloadSetting("IW") == true && UserConfig.getMediaDownloadSetting("VW") == true) {
            wifiStringBuffer.append("Image");
            wifiStringBuffer.append(", Video");
        } else if (UserConfig.getMediaDownloadSetting("AW") == true && UserConfig.getMediaDownloadSetting("VW") == true) {
            wifiStringBuffer.append("Audio");
            wifiStringBuffer.append(", Video");
        } else if (UserConfig.getMediaDownloadSetting("IW") == true) {
            wifiStringBuffer.append("Image");
        } else if (UserConfig.getMediaDownloadSetting("AW") == true) {
            wifiStringBuffer.append("Audio");
        } else if (UserConfig.getMediaDownloadSetting("VW") == true) {
            wifiStringBuffer.append("Video");
        } else {
            wifiStringBuffer.append("");
        }
        row = new Row("When connected on Wi-Fi",
                TextUtils.isEmpty(wifiStringBuffer.toString()) == true ? "No media" : wifiStringBuffer.toString());
        rows.add(row);
    }

    /**
     * Patches the subtitle on the row that is already drawn instead of rebuilding the adapter.
     * Rows are found by their title text, and the field position picks which title to match, so
     * position must still hold the dialog's row. An empty subtitle is shown as "No media". Only
     * the children the ListView has currently laid out are visited, and a null list makes this a
     * no-op.
     */
    private void updateVisibleRow(String newSubTitle) {
        if (listView == null) {
            return;
        }
        try {
            if (TextUtils.isEmpty(newSubTitle))
                newSubTitle = "No media";
            int count = listView.getChildCount();
            for (int a = 0; a < count; a++) {
                View view = listView.getChildAt(a);
                TextView textView = (TextView) view.findViewById(R.id.notification_title);
                TextView subTitleTextView = (TextView) view.findViewById(R.id.notification_desc);
                // The scan stops at the first child that lacks either text view instead of
                // skipping it.
                if (textView != null && subTitleTextView != null) {
                    String key = textView.getText().toString();
                    if (position == 1 && key.equals("When using mobile data")) {
                        subTitleTextView.setText(newSubTitle);
                    } else if (position == 2 && key.equals("When connected on Wi-Fi")) {
                        subTitleTextView.setText(newSubTitle);
                    }
                } else {
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
    }

    /**
     * Rebuilds the subtitle text from the stored flags after a save, using the same branch order
     * as loadLists. Position 1 reads the mobile keys; any other value reads the Wi-Fi keys. The
     * result is an empty string when no type is enabled, and updateVisibleRow turns that into "No
     * media". If a read throws, the method returns whatever had been appended up to that point.
     */
    private String newSubtitle() {
        StringBuffer saveInTemp = new StringBuffer();
        try {
            if (position == 1) {
                if (UserConfig.getMediaDownloadSetting("IM") == true && UserConfig.getMediaDownloadSetting("AM") == true && UserConfig.getMediaDownloadSetting("VM")) {
                    saveInTemp.append("Image");
                    saveInTemp.append(", Audio");
                    saveInTemp.append(", Video");
                } else if (UserConfig.getMediaDownloadSetting("IM") == true && UserConfig.getMediaDownloadSetting("AM") == true) {
                    saveInTemp.append("Image");
                    saveInTemp.append(",Audio");
                } else if (UserConfig.getMediaDownloadSetting("IM") == true && UserConfig.getMediaDownloadSetting("VM") == true) {
                    saveInTemp.append("Image");
                    saveInTemp.append(", Video");
                } else if (UserConfig.getMediaDownloadSetting("AM") == true && UserConfig.getMediaDownloadSetting("VM") == true) {
                    saveInTemp.append("Audio");
                    saveInTemp.append(", Video");
                } else if (UserConfig.getMediaDownloadSetting("IM") == true) {
                    saveInTemp.append("Image");
                } else if (UserConfig.getMediaDownloadSetting("AM") == true) {
                    saveInTemp.append("Audio");
                } else if (UserConfig.getMediaDownloadSetting("VM") == true) {
                    saveInTemp.append("Video");
                } else {
                    saveInTemp.append("");
                }
            } else {
                if (UserConfig.getMediaDownloadSetting("IW") == true && UserConfig.getMediaDownloadSetting("AW") == true && UserConfig.getMediaDownloadSetting("VW")) {
                    saveInTemp.append("Image");
                    saveInTemp.append(", Audio");
                    saveInTemp.append(", Video");
                } else if (UserConfig.getMediaDownloadSetting("IW") == true && UserConfig.getMediaDownloadSetting("AW") == true) {
                    saveInTemp.append("Image");
                    saveInTemp.append(",Audio");
                } else if (UserConfig.getMediaDownloadSetting("IW") == true && UserConfig.getMediaDownloadSetting("VW") == true) {
                    saveInTemp.append("Image");
                    saveInTemp.append(", Video");
                } else if (UserConfig.getMediaDownloadSetting("AW") == true && UserConfig.getMediaDownloadSetting("VW") == true) {
                    saveInTemp.append("Audio");
                    saveInTemp.append(", Video");
                } else if (UserConfig.getMediaDownloadSetting("IW") == true) {
                    saveInTemp.append("Image");
                } else if (UserConfig.getMediaDownloadSetting("AW") == true) {
                    saveInTemp.append("Audio");
                } else if (UserConfig.getMediaDownloadSetting("VW") == true) {
                    saveInTemp.append("Video");
                } else {
                    saveInTemp.append("");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
        return saveInTemp.toString();
    }

    /**
     * Opens a three-checkbox dialog for one network type. downloadPosition 0 preloads the mobile
     * flags and 1 the Wi-Fi flags; any other value leaves all three boxes unchecked.
     */
    private void alertDialog(String name, final int downloadPosition) {
        // each dialog starts without pending changes
        isSettingsChanged = new Boolean[3];
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setCancelable(true);
        builder.setTitle(name);
        // The item order fixes what each index means in booleanArray and isSettingsChanged: 0
        // Image, 1 Audio, 2 Video.
        String[] listArray = new String[]{"Image", "Audio", "Video"};
        final boolean[] booleanArray = new boolean[3];
        if (downloadPosition == 0) {
            booleanArray[0] = UserConfig.getMediaDownloadSetting("IM");
            booleanArray[1] = UserConfig.getMediaDownloadSetting("AM");
            booleanArray[2] = UserConfig.getMediaDownloadSetting("VM");
        } else if (downloadPosition == 1) {
            booleanArray[0] = UserConfig.getMediaDownloadSetting("IW");
            booleanArray[1] = UserConfig.getMediaDownloadSetting("AW");
            booleanArray[2] = UserConfig.getMediaDownloadSetting("VW");
        }
        builder.setMultiChoiceItems(
                listArray, booleanArray, new DialogInterface.OnMultiChoiceClickListener() {
                    // which is the index of the toggled item
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // On the first toggle of this dialog all three slots are seeded from
                        // booleanArray, so untouched items keep their loaded values; then the
                        // toggled slot takes its new state. Example: on mobile with Image and
                        // Audio on, the user unticks Audio. The slots are seeded to true, true,
                        // false, then set to true, false, false, and OK saves IM true, AM false,
                        // VM false.
                        try {
                            boolean array[] = new boolean[3];
                            array[0] = booleanArray[0];
                            array[1] = booleanArray[1];
                            array[2] = booleanArray[2];

                            if (isSettingsChanged[0] == null && isSettingsChanged[1] == null && isSettingsChanged[2] == null) {
                                isSettingsChanged[0] = array[0];
                                isSettingsChanged[1] = array[1];
                                isSettingsChanged[2] = array[2];
                            }
                            if (which == 0) {
                                isSettingsChanged[0] = isChecked;
                            } else if (which == 1) {
                                isSettingsChanged[1] = isChecked;
                            } else if (which == 2) {
                                isSettingsChanged[2] = isChecked;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(ex);
                        }
                    }
                });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing to save if no item was toggled
                if (isSettingsChanged[0] != null) {
                    // Uses the field position, not downloadPosition, to choose which keys to
                    // write. All three slots are saved, whether or not each one was toggled.
                    if (position == 1) {
                        changeDownloadSetting("IM", isSettingsChanged[0]);
                        changeDownloadSetting("AM", isSettingsChanged[1]);
                        changeDownloadSetting("VM", isSettingsChanged[2]);
                    } else if (position == 2) {
                        changeDownloadSetting("IW", isSettingsChanged[0]);
                        changeDownloadSetting("AW", isSettingsChanged[1]);
                        changeDownloadSetting("VW", isSettingsChanged[2]);
                    }
                }
                // Runs even when nothing was saved, so the row is refreshed from the stored flags
                // either way.
                updateVisibleRow(newSubtitle());
            }
        });

        // Cancel just dismisses the dialog. Pending values stay in isSettingsChanged but are
        // discarded when the next dialog opens.
        builder.setNegativeButton("CANCEL", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Writes one flag to the private "MyPrefs" file. commit writes synchronously, so the value is
     * stored before the OK handler moves on to newSubtitle. A null key is ignored.
     */
    public void changeDownloadSetting(String key, boolean value) {
        if (key == null) {
            return;
        }
        if (preferences == null) {
            preferences = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        }
        preferences.edit().putBoolean(key, value).commit();
    }

    /**
     * Feeds rows to the ListView, one notification_row view per Row.
     */
    public class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reports zero until loadLists has run.
            return rows != null ? rows.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) getParentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder vh = new ViewHolder();
            if (convertView == null) {
                try {
                    convertView = li.inflate(R.layout.notification_row, parent, false);
                    vh.subTitle = (TextView) convertView.findViewById(R.id.notification_desc);
                    vh.tvTitle = (TextView) convertView.findViewById(R.id.notification_title);
                    vh.tvTitle.setText(rows.get(position).title);
                    if (rows != null && rows.get(position).subTitle != null) {
                        vh.subTitle.setText(rows.get(position).subTitle);
                    }
                    convertView.setTag(vh);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(ex);
                }
            }
            return convertView;
        }

        /**
         * Stored as the view's tag after the first fill; getView never reads it back.
         */
        private class ViewHolder {
            private TextView subTitle;
            private TextView tvTitle;
        }
    }

    /**
     * One list entry. Its title also serves as the key that updateVisibleRow matches on.
     */
    private static class Row {
        String title;
        String subTitle;

        public Row(String title, String subTitle) {
            this.title = title;
            this.subTitle = subTitle;
        }
    }
}
