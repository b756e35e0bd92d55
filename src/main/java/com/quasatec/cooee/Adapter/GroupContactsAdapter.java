/*
 * Presents the shared contact map from RosterController as a sectioned list, one section per key
 * in sortedContacts with a letter header and that key's contacts below it. The constructor reloads
 * contacts through ContactDatabase, sorts the keys and then each section's list by name, changing
 * the shared static collections in place. The section methods all look up contacts by
 * sortedContacts.get(section), so both collections must agree, with every key mapped to a list.
 * Each section except the last gets one extra trailing divider row.
 */
package com.quasatec.cooee.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.quasatec.cooee.Cells.DividerCell;
import com.quasatec.cooee.Cells.LetterSectionCell;
import com.quasatec.cooee.Cells.UserCell;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.RosterController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GroupContactsAdapter extends BaseSectionsAdapter {

    private Context mContext;
    private boolean onlyUsers;

    public GroupContactsAdapter(Context context, boolean onlyUsers) {
        try {
            mContext = context;
            this.onlyUsers = onlyUsers;

            ContactDatabase.getInstance().getAllContacts(false);
            // Plain String compareTo orders keys by character code, so uppercase keys sort before
            // lowercase ones; the header uppercases the key only for display.
            Collections.sort(RosterController.sortedContacts, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });

            for (ArrayList<RosterDetails> arr : RosterController.contacts.values()) {
                Collections.sort(arr, new Comparator<RosterDetails>() {
                    @Override
                    public int compare(RosterDetails o1, RosterDetails o2) {
                        // Names compare case-sensitively too, so for example "Zoe" sorts before
                        // "adam".
                        return o1.getName().compareTo(o2.getName());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    @Override
    public Object getItem(int section, int position) {
        // Unlike the other lookups, this one returns null for an out-of-range section or row,
        // including the divider row whose index equals the list size.
        if (section < 0 || section >= RosterController.sortedContacts.size()) {
            return null;
        }

        ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
        if (position < 0 || position >= arr.size()) {
            return null;
        }
        return arr.get(position);
    }

    @Override
    public boolean isRowEnabled(int section, int row) {
        // The divider row sits at index size, so it is the only row in a section reported as
        // disabled.
        return row < RosterController.contacts.get(RosterController.sortedContacts.get(section)).size();
    }

    @Override
    public int getSectionCount() {
        return RosterController.sortedContacts.size();
    }

    @Override
    public int getCountForSection(int section) {
        int count = RosterController.contacts.get(RosterController.sortedContacts.get(section)).size();
        // Worked example: sections a with 3 contacts and b with 2 give counts 4 and 2, where row 3
        // of a is the divider and b, being last, has none.
        if (section != RosterController.sortedContacts.size() - 1) {
            count++;
        }
        return count;
    }

    @Override
    public View getSectionHeaderView(int section, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = new LetterSectionCell(mContext);
            ((LetterSectionCell) view).setCellHeight(AndroidUtilities.dp(48));
        }
        ((LetterSectionCell) view).setLetter(RosterController.sortedContacts.get(section).toUpperCase());
        return view;
    }

    @Override
    public View getItemView(int section, int position, View view, ViewGroup viewGroup) {
        int type = getItemViewType(section, position);
        if (type == 1) {
            if (view == null) {
                view = new DividerCell(mContext);
                view.setPadding(AndroidUtilities.dp(72), 0, AndroidUtilities.dp(24), 0);
            }
        } else if (type == 0) {
            if (view == null) {
                view = new UserCell(mContext, 18);
                view.setPadding(AndroidUtilities.dp(54), 0, AndroidUtilities.dp(16), 0);
            }
            final RosterDetails contact = RosterController.contacts.get(RosterController.sortedContacts.get(section)).get(position);
            ((UserCell) view).setData(contact, R.drawable.ic_abd_contact, true);
        }
        return view;
    }

    @Override
    public int getItemViewType(int section, int position) {
        // Rows below the section's contact count are contacts (type 0); the one extra row at index
        // size is the divider (type 1).
        if (position < RosterController.contacts.get(RosterController.sortedContacts.get(section)).size()) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Returns the shared static map itself, so changes made through it are seen by every adapter
     * and by RosterController.
     */
    public HashMap<String, ArrayList<RosterDetails>> getContacts() {
        return RosterController.contacts;
    }
}
