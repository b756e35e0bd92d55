/*
 * Shows a caller-owned list of LocationDetails, one row each, reusing TextDetailCell views. The
 * list is held by reference, so the caller changes it and calls notifyDataSetChanged to update the
 * rows.
 */
package com.quasatec.cooee.Adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.quasatec.cooee.Cells.TextDetailCell;
import com.quasatec.cooee.Model.LocationDetails;
import com.quasatec.cooee.R;

import java.util.ArrayList;

/**
 * The nearby places under the map: each row shows a place's name over its address.
 */
public class LocationAdapter extends BaseFragmentAdapter {

    private Activity activity;
    private ArrayList<LocationDetails> places;

    public LocationAdapter(Activity activity, ArrayList<LocationDetails> places) {
        this.activity = activity;
        this.places = places;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be set before any places arrive; getItem
        // and getView are asked only for positions below this count.
        return places == null ? 0 : places.size();
    }

    @Override
    public Object getItem(int i) {
        return places.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = new TextDetailCell(activity);
        }
        LocationDetails place = places.get(i);
        ((TextDetailCell) view).setTextAndValueAndIcon(place.getName(), place.getAddress(), R.drawable.ic_abd_place);
        return view;
    }
}
