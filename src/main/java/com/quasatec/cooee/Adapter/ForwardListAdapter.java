/*
 * Fills a list of roster entries chosen as forwarding targets and shows each as a contact row. The
 * constructor picks the source by type: 1 copies the whole shared roster list from
 * RosterController, 2 copies only entries whose JID fails StringUtils.isindivisualJid, and 3 takes
 * the list returned by ContactDatabase.getAllForwardContacts. Any other type leaves the list
 * empty, and getCount, getItem and getView then read only from that private list.
 */
package com.quasatec.cooee.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.quasatec.cooee.Cells.DividerCell;
import com.quasatec.cooee.Cells.UserCell;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.RosterController;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

public class ForwardListAdapter extends BaseFragmentAdapter {

    private Context mContext;
    /**
     * The adapter's own list of entries, so adding to or removing from the shared roster list
     * afterwards does not change the rows shown; type 3 replaces it outright.
     */
    private ArrayList<RosterDetails> rosterDetailses = new ArrayList<>();

    public ForwardListAdapter(Context context, int type) {
        mContext = context;

        //Forward to contacts
        try {
            if (type == 1) {
                // When the shared roster list is empty, getAllRosters is called before copying so
                // the list can be loaded from the database first.
                if (RosterController.rosterDetailsArrayList.isEmpty()) {
                    ContactDatabase.getInstance().getAllRosters();
                }
                rosterDetailses.addAll(RosterController.rosterDetailsArrayList);
            } else

                //Forward to groups
                if (type == 2) {
                    if (RosterController.rosterDetailsArrayList.isEmpty()) {
                        ContactDatabase.getInstance().getAllRosters();
                    }

                    for (RosterDetails rosterDetails : RosterController.rosterDetailsArrayList) {
                        if (!StringUtils.isindivisualJid(rosterDetails.getJid()))
                            rosterDetailses.add(rosterDetails);
                    }
                } else

                    //Forward contacts from the database
                    if (type == 3) {
                        rosterDetailses = ContactDatabase.getInstance().getAllForwardContacts();
                    }

        } catch (Exception e) {
            // A failure part way through keeps whatever entries were already added, so the adapter
            // shows a partial list instead of crashing.
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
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
        return rosterDetailses.size();
    }

    @Override
    public Object getItem(int i) {
        return rosterDetailses.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int type = getItemViewType(i);
        if (type == 0) {
            if (view == null) {
                view = new DividerCell(mContext);
                view.setPadding(AndroidUtilities.dp(72), 0, AndroidUtilities.dp(24), 0);
            }
        } else {
            if (view == null) {
                view = new UserCell(mContext, 1);
            }

            // Every row reaches this branch because getItemViewType always returns 1, so position
            // i maps directly to rosterDetailses.get(i).
            final RosterDetails rosterDetails = rosterDetailses.get(i);
            ((UserCell) view).setData(rosterDetails, R.drawable.ic_abd_contact, false);
        }
        return view;
    }

    @Override
    public int getItemViewType(int i) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
