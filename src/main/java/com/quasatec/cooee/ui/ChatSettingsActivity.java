/*
 * Shows a four-row chat settings list: presets, font size, wallpaper and auto-download files.
 * createView puts a ListView in a FrameLayout, fills the rows through loadLists and binds them
 * with ListAdapter. Taps at positions 0, 2 and 3 open other screens, and position 1 opens the
 * font-size dialog. The dialog stores the chosen size in UserConfig.chatFontSize and under
 * "ChatFont" in the "MyPrefs" preferences, then updates both the row model and the row already on
 * screen.
 */
package com.quasatec.cooee.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

public class ChatSettingsActivity extends BaseFragment {

    private ListView listView;
    private ListAdapter adapter;
    /**
     * Temporary reference used only while loadLists appends rows.
     */
    private Row row;
    /**
     * Rows in display order. Index 1 is the font size row that the font dialog rewrites.
     */
    private ArrayList<Row> rows;
    /**
     * Created lazily on the first font size choice and kept for later ones.
     */
    private SharedPreferences preferences = null;


    public ChatSettingsActivity()
    {

    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {

        try
        {
            // The view is built only once. Later calls just detach it from its previous parent.
            if (fragmentView == null) {

                actionBar.setBackgroundColor(0xFF4DB6AC);
                actionBar.setItemsBackground(R.drawable.bar_selector);
                actionBar.setBackButtonImage(R.drawable.ic_action_back);

                actionBar.setTitle("Chat Settings");
                actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                    @Override
                    public void onItemClick(int id) {
                        // Id -1 is the back button, which closes the screen.
                        if (id == -1) {
                            finishFragment();
                        }
                    }
                });

                fragmentView = new FrameLayout(getParentActivity());

                listView = new ListView(getParentActivity());
                listView.setVerticalScrollBarEnabled(false);
                AndroidUtilities.setListViewEdgeEffectColor(listView, 0xFF333333);
                ((FrameLayout) fragmentView).addView(listView);
                // The list gets its LayoutParams only after addView, which is why it is added
                // before they are read and changed.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listView.getLayoutParams();
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                layoutParams.gravity = Gravity.TOP;
                listView.setLayoutParams(layoutParams);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        try {

                            // Positions follow the order in which loadLists adds rows. Reordering
                            // rows there means changing these branches and the index used in
                            // selectFontSize too.
                            if (position == 0) {
                                presentFragment(new AddPresetMessageActivity());
                            } else
                            if (position == 1) {
                                selectFontSize();
                            } else
                            if (position == 2) {
                                presentFragment(new ChangeWallpaperActivity());
                            } else
                            if (position == 3) {
                                presentFragment(new MediaSettingsActivity());

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(ex);
                        }

                    }
                });

                // Rows are built before the adapter is attached, so its first getCount sees all
                // four.
                loadLists();

                adapter = new ListAdapter();
                listView.setAdapter(adapter);
            } else {
                ViewGroup parent = (ViewGroup) fragmentView.getParent();
                if (parent != null) {
                    parent.removeView(fragmentView);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
        return fragmentView;
    }

    private void loadLists()
    {
        rows = new ArrayList<>();
        row = new Row("Presets", "Tap to set");
        rows.add(row);

        // The subtitle comes from the stored size. For example, 16 shows "Medium".
        String fontSize = getFontSize(UserConfig.chatFontSize);

        row = new Row("Font size", fontSize);
        rows.add(row);
        row = new Row("Wallpaper", null);
        rows.add(row);
        row = new Row("Auto-download files", null);
        rows.add(row);
    }

    /**
     * Maps the three sizes the dialog can set, 14, 16 and 18, to Small, Medium and Large. Any
     * other value gives an empty string, which leaves the row subtitle blank.
     */
    private String getFontSize(int fontSize) {

        String fontSizesAsString = "";

        if (fontSize == 14) {
            fontSizesAsString = "Small";
        }
        else
            if (fontSize == 16) {
            fontSizesAsString = "Medium";
        }
        else
            if (fontSize == 18) {
            fontSizesAsString = "Large";
        }

        return fontSizesAsString;
    }

    public class ListAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            // Reports zero rows until loadLists has run.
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

            LayoutInflater mInflater = (LayoutInflater) getParentActivity()
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            ViewHolder holder = new ViewHolder();

            // A row's text is set when its view is first inflated and again when the view is
            // reused for another position. updateVisibleRow also shows a font change on screen.
            if (convertView == null)
            {
                try {
                    convertView = mInflater.inflate(R.layout.notification_row, parent, false);

                    holder.subTitle = (TextView) convertView.findViewById(R.id.notification_desc);
                    holder.tvTitle = (TextView) convertView.findViewById(R.id.notification_title);
                    holder.tvTitle.setText(rows.get(position).title);
                    // A null subtitle is skipped here, so the Wallpaper and Auto-download rows
                    // keep whatever description text the layout gives them.
                    if (rows != null && rows.get(position).subTitle != null)
                    {
                            holder.subTitle.setText(rows.get(position).subTitle);
                    }

                    convertView.setTag(holder);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(ex);
                }
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
                holder.tvTitle.setText(rows.get(position).title);
                // On reuse the subtitle is always set. A null value clears text left over from the
                // row that used this view before.
                holder.subTitle.setText(rows.get(position).subTitle);
            }
            return convertView;
        }

        private class ViewHolder
        {
            private TextView tvTitle;
            private TextView subTitle;

        }
    }


    /**
     * Title and subtitle of one list entry. subTitle is null for rows that show no value.
     */
    private static class Row
    {
        String title;
        String subTitle;

        public Row(String title, String subTitle)
        {
            this.title = title;
            this.subTitle = subTitle;
        }
    }

    private void selectFontSize()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setTitle("Font size ");
            builder.setCancelable(true);


            // The chosen index maps to 14, 16 or 18 in the switch below, the same values
            // getFontSize recognises.
            String[] sizes = {"Small", "Medium", "Large"};
            builder.setItems(sizes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case 0:
                        {
                            UserConfig.chatFontSize =  14;
                            break;
                        }
                        case 1:
                        {
                            UserConfig.chatFontSize =  16;
                            break;
                        }
                        case 2:
                        {
                            UserConfig.chatFontSize =  18;
                            break;
                        }
                        default:
                            break;
                    }
                    try {

                        // The size is saved and shown only once rows exist.
                        // UserConfig.chatFontSize changes either way.
                        if (rows != null) {

                            if (preferences == null)
                            {
                                preferences = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", 0);
                            }
                            preferences.edit().putInt("ChatFont",UserConfig.chatFontSize).commit();
                            // The model is updated so a recycled view shows the new value, and
                            // updateVisibleRow repaints the view already on screen.
                            rows.get(1).subTitle = getFontSize(UserConfig.chatFontSize);

                            updateVisibleRow(getFontSize(UserConfig.chatFontSize));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(ex);
                    }

                }
            });
            builder.setNegativeButton("Cancel", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
    }

    /**
     * Edits the visible child views directly, because getView only rebinds a view when it is reused.
     */
    private void updateVisibleRow(String load)
    {
        if (listView == null) {
            return;
        }
        try
        {

            int count =  listView.getChildCount();
            for (int i = 0; i < count; i++)
            {
                View view  = listView.getChildAt(i);
                TextView title = (TextView) view.findViewById(R.id.notification_title);
                TextView desc = (TextView) view.findViewById(R.id.notification_desc);

                // Stops at the first child that lacks either text view, so later children are not
                // checked.
                if (title == null || desc == null)
                {
                    return;
                }
                String s = title.getText().toString();
                // Rows are matched by title text, so this string must equal the title given in
                // loadLists.
                if (s.equals("Font size"))
                {
                    desc.setText(load);
                }
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
    }
}
