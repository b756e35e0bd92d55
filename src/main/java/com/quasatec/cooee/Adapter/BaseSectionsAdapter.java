package com.quasatec.cooee.Adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * A list made of sections. Subclasses give the sections and their rows; this class maps a list
 * position to (section, row in section) and back. A section's header row, when it has one, is
 * counted in getCountForSection.
 */
public abstract class BaseSectionsAdapter extends BaseFragmentAdapter {

    public abstract Object getItem(int section, int position);

    public abstract boolean isRowEnabled(int section, int row);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract int getItemViewType(int section, int position);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int section = getSectionForPosition(position);
        return section >= 0 && isRowEnabled(section, getPositionInSectionForPosition(position));
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            count += getCountForSection(i);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int section = getSectionForPosition(position);
        if (section < 0) {
            return null;
        }
        return getItem(section, getPositionInSectionForPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return getItemViewType(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(getSectionForPosition(position), getPositionInSectionForPosition(position), convertView, parent);
    }

    /**
     * The section that holds the list position, or -1 past the last row.
     */
    public int getSectionForPosition(int position) {
        int sectionStart = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int sectionEnd = sectionStart + getCountForSection(i);
            if (position >= sectionStart && position < sectionEnd) {
                return i;
            }
            sectionStart = sectionEnd;
        }
        return -1;
    }

    /**
     * The row within its section of the list position, or -1 past the last row.
     */
    public int getPositionInSectionForPosition(int position) {
        int sectionStart = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int sectionEnd = sectionStart + getCountForSection(i);
            if (position >= sectionStart && position < sectionEnd) {
                return position - sectionStart;
            }
            sectionStart = sectionEnd;
        }
        return -1;
    }
}
