/*
 * Lets the user walk folders under external storage and hands one chosen file's path to a
 * delegate. createView builds the list once and lists the storage root. listFiles replaces items
 * with one folder's contents, sorts them, sets the title and refreshes the view; folder taps and
 * going back both go through it. onBackPressed compares currentDir with rootDir to decide between
 * going up a folder and leaving.
 */
package com.quasatec.cooee.ui;

import android.os.Environment;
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
import com.quasatec.cooee.Cells.TextDetailCell;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * A plain file browser starting at external storage: folders first, then files, by name. A folder
 * opens, back goes up a folder, a file goes to the delegate, which closes the screen.
 */
public class DocumentSelectActivity extends BaseFragment {

    /**
     * The list this screen sends always holds one absolute path, and the screen does not finish
     * itself after a pick.
     */
    public interface DocumentSelectActivityDelegate {
        void didSelectFiles(DocumentSelectActivity activity, ArrayList<String> files);
    }

    private ListView listView;
    private ListAdapter listAdapter;
    private TextView emptyView;
    /**
     * Fixed at the storage root once the view is built; onBackPressed never goes above it.
     */
    private File rootDir;
    private File currentDir;
    /**
     * Cleared and refilled in place by listFiles; the adapter reads this field directly.
     */
    private ArrayList<File> items = new ArrayList<File>();
    private DocumentSelectActivityDelegate delegate;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        if (fragmentView == null) {
            actionBar.setBackgroundColor(0xff4db6ac);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setAllowOverlayTitle(true);
            actionBar.setTitle("Select file");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) {
                        // The back arrow follows the same rule as the back key: inside a folder it
                        // goes up, and only at the root does the screen finish.
                        if (onBackPressed()) {
                            finishFragment();
                        }
                    }
                }
            });

            fragmentView = new FrameLayout(getParentActivity());

            emptyView = new TextView(getParentActivity());
            emptyView.setTextColor(0xff808080);
            emptyView.setTextSize(20);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setText("No files");
            ((FrameLayout) fragmentView).addView(emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            listView = new ListView(getParentActivity());
            listView.setEmptyView(emptyView);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            AndroidUtilities.setListViewEdgeEffectColor(listView, 0xff333333);
            listAdapter = new ListAdapter();
            listView.setAdapter(listAdapter);
            ((FrameLayout) fragmentView).addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // A position outside the list ends the tap without doing anything.
                        if (i < 0 || i >= items.size()) {
                            return;
                        }
                        File file = items.get(i);
                        if (file.isDirectory()) {
                            listFiles(file);
                        } else if (delegate != null) {
                            ArrayList<String> files = new ArrayList<String>();
                            files.add(file.getAbsolutePath());
                            delegate.didSelectFiles(DocumentSelectActivity.this, files);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            });

            // Set before the first listFiles call, because listFiles compares the folder with
            // rootDir to pick the title.
            rootDir = Environment.getExternalStorageDirectory();
            listFiles(rootDir);
        } else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

    private void listFiles(File dir) {
        currentDir = dir;
        items.clear();
        // listFiles returns null when the path is not a readable folder; then items stays empty
        // and the empty view shows.
        File[] files = dir.listFiles();
        if (files != null) {
            items.addAll(Arrays.asList(files));
        }
        // For example, a folder "b" sorts before a file "a.txt", and among files "Apple" comes
        // before "banana", since case is ignored.
        Collections.sort(items, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.isDirectory() != rhs.isDirectory()) {
                    return lhs.isDirectory() ? -1 : 1;
                }
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        // The root shows the fixed title; any other folder shows its own name.
        actionBar.setTitle(dir.equals(rootDir) ? "Select file" : dir.getName());
        listAdapter.notifyDataSetChanged();
        // Jumps back to the top, since the new listing has nothing to do with the old scroll
        // position.
        listView.setSelection(0);
    }

    /**
     * Inside a folder, back goes up one folder; at the start folder it closes the screen.
     */
    @Override
    public boolean onBackPressed() {
        // Goes up only when below the root and a parent exists, e.g. from root/Download back to
        // root; returning false keeps the caller from finishing.
        if (currentDir != null && rootDir != null && !currentDir.equals(rootDir) && currentDir.getParentFile() != null) {
            listFiles(currentDir.getParentFile());
            return false;
        }
        return super.onBackPressed();
    }

    public void setDelegate(DocumentSelectActivityDelegate delegate) {
        this.delegate = delegate;
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = new TextDetailCell(getParentActivity());
            }
            File file = items.get(i);
            // Folders show the word "Folder", and files show their length through formatFileSize.
            String value = file.isDirectory() ? "Folder" : AndroidUtilities.formatFileSize(file.length());
            ((TextDetailCell) view).setTextAndValueAndIcon(file.getName(), value, R.drawable.ic_abd_file);
            return view;
        }
    }
}
