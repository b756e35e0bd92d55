/*
 * Loads the saved preset messages, shows them in a list, and lets the user add or delete them.
 * createView builds the screen once, reads the stored list into presetMessages and wires the add
 * button and the row taps. Both the add path and the delete path change presetMessages and then
 * call savePresetMessages. That method writes the whole list back and refreshes the adapter, so
 * the rows always follow the field.
 */
package com.quasatec.cooee.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
import com.quasatec.cooee.component.EmojiTextView;

import java.util.ArrayList;

/**
 * The preset messages of the chat panel, kept in TinyDB list "PresetMessages". The add item opens
 * EmojiDialogActivity (type 4) and appends what it returns; a tap on a message offers to delete
 * it.
 */
public class AddPresetMessageActivity extends BaseFragment {

    /**
     * Menu id of the add button; the click handler treats -1 as the back arrow, so this id must
     * stay different from it.
     */
    private static final int add_button = 1;

    private ListView listView;
    private ListAdapter listAdapter;
    /**
     * Starts empty and is replaced by the stored list in createView; the adapter reads this field
     * on every call, so a replaced list shows after the next refresh.
     */
    private ArrayList<String> presetMessages = new ArrayList<String>();

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The view tree is built only on the first call; later calls detach the saved view from
        // its old parent so the caller can attach it again.
        if (fragmentView == null) {
            actionBar.setBackgroundColor(0xff4db6ac);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setAllowOverlayTitle(true);
            actionBar.setTitle("Preset Messages");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) {
                        finishFragment();
                    } else if (id == add_button) {
                        Bundle args = new Bundle();
                        args.putInt("type", 4);
                        EmojiDialogActivity fragment = new EmojiDialogActivity(args);
                        fragment.setDelegate(new EmojiDialogActivity.DialogActivityDelegate() {
                            @Override
                            public void didUpdateName(String newName) {
                                // The text from the dialog goes at the end of the list with no
                                // duplicate check, so adding the same message twice stores it
                                // twice.
                                presetMessages.add(newName);
                                savePresetMessages();
                            }
                        });
                        presentFragment(fragment);
                    }
                }
            });
            actionBar.createMenu().addItemWithWidth(add_button, R.drawable.ic_edit, AndroidUtilities.dp(56));

            // Read before the adapter is made, so the first count and rows already come from
            // storage.
            presetMessages = ApplicationLoader.getTinyDB().getListString("PresetMessages");

            fragmentView = new FrameLayout(getParentActivity());

            TextView emptyView = new TextView(getParentActivity());
            emptyView.setTextColor(0xff808080);
            emptyView.setTextSize(20);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setText("No preset messages");
            ((FrameLayout) fragmentView).addView(emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            listView = new ListView(getParentActivity());
            // The list view swaps to this text by itself whenever the adapter count is zero, e.g.
            // after the last message is deleted.
            listView.setEmptyView(emptyView);
            AndroidUtilities.setListViewEdgeEffectColor(listView, 0xff333333);
            listAdapter = new ListAdapter();
            listView.setAdapter(listAdapter);
            ((FrameLayout) fragmentView).addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    // A position outside the list ends the tap without opening the dialog.
                    if (i < 0 || i >= presetMessages.size()) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                    builder.setTitle("Preset message");
                    builder.setMessage("Delete this preset message?");
                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The index is checked again when Delete is pressed, because the list
                            // can change while the dialog is open; an index past the end removes
                            // nothing.
                            if (i < presetMessages.size()) {
                                presetMessages.remove(i);
                                savePresetMessages();
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    showAlertDialog(builder);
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

    /**
     * Always stores the full list under one key, not a change, so the stored order is the
     * on-screen order.
     */
    private void savePresetMessages() {
        try {
            ApplicationLoader.getTinyDB().putListString("PresetMessages", presetMessages);
        } catch (Exception e) {
            // On a write failure the error is printed and reported, and the adapter is still
            // refreshed below, so the screen shows the change even when storing failed.
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        // Null until createView has run; the check keeps a save made before that from failing.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows come straight from presetMessages, and each row's id is its position.
     */
    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return presetMessages.size();
        }

        @Override
        public Object getItem(int i) {
            return presetMessages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // A recycled row is reused as is; only its text is replaced on each call.
                view = LayoutInflater.from(getParentActivity()).inflate(R.layout.status_row, viewGroup, false);
            }
            ((EmojiTextView) view.findViewById(R.id.status_text)).setText(presetMessages.get(i));
            return view;
        }
    }
}
