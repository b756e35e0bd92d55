/*
 * Builds the rows of a side navigation drawer for an Android list. When UserConfig.getJid() is
 * non-null the list holds nine rows: a profile row at 0, a spacer at 1, a divider at 4 and six
 * action rows at 2, 3 and 5 to 8; otherwise it is empty. getItemViewType maps each position to one
 * of four view types, getView reuses or creates the matching cell, and isEnabled lets only the
 * action rows be clicked.
 */
package com.quasatec.cooee.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quasatec.cooee.Cells.DividerCell;
import com.quasatec.cooee.Cells.DrawerActionCell;
import com.quasatec.cooee.Cells.DrawerProfileCell;
import com.quasatec.cooee.Cells.EmptyCell;
import com.quasatec.cooee.R;
import com.quasatec.cooee.messenger.UserConfig;

public class DrawerLayoutAdapter extends BaseAdapter {

    private Context mContext;

    public DrawerLayoutAdapter(Context context) {
        mContext = context;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int i) {
        // Positions 0, 1 and 4 are the profile, spacer and divider rows, so only the action rows
        // respond to clicks; these indexes must stay in step with getItemViewType.
        return i != 0 && i != 1 && i != 4;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public int getCount() {
        // The count of nine must match the positions handled in getItemViewType and getView; with
        // no JID the drawer shows no rows at all.
        return UserConfig.getJid() != null ? 9 : 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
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
        int type = getItemViewType(position);
        if (type == 0) {
            if (convertView == null) {
                convertView = new DrawerProfileCell(mContext);
            }
            ((DrawerProfileCell) convertView).setUser();

        } else if (type == 1) {
            if (convertView == null) {
                convertView = new EmptyCell(mContext, 8);
            }

        } else if (type == 2) {
            if (convertView == null) {
                convertView = new DividerCell(mContext);
            }
        } else if (type == 3) {
            if (convertView == null) {
                convertView = new DrawerActionCell(mContext);
            }

            // The cast holds because the list hands back a recycled view only for a position of
            // the same view type, and every type 3 row is created as a DrawerActionCell.
            DrawerActionCell actionCell = (DrawerActionCell) convertView;
            if (position == 2) {
                actionCell.setTextAndIcon("New Chat", R.drawable.ic_new_chat);
            } else if (position == 3) {
                actionCell.setTextAndIcon("Contacts", R.drawable.ic_contacts);
            } else if (position == 5) {
                actionCell.setTextAndIcon("Update Status", R.drawable.ic_update_status);
            } else if (position == 6) {
                actionCell.setTextAndIcon("Wallet", R.drawable.ic_wallet);
            } else if (position == 7) {
                actionCell.setTextAndIcon("Backup", R.drawable.ic_backup);
            } else if (position == 8) {
                actionCell.setTextAndIcon("Settings", R.drawable.ic_settings);
            }
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int i) {
        // Any position not listed here, that is 2, 3 and 5 to 8, falls through to action type 3.
        if (i == 0) {
            return 0;
        } else if (i == 1) {
            return 1;
        } else if (i == 4) {
            return 2;
        }
        return 3;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }
}
