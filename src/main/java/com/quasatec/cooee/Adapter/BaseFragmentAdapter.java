package com.quasatec.cooee.Adapter;

import android.widget.BaseAdapter;

/**
 * Base of the screens' list adapters: rows carry no item object, and a row's id is its position.
 */
public abstract class BaseFragmentAdapter extends BaseAdapter {

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
