/*
 * Fragment whose only view is the tab_buy_credits layout, inflated without attaching to container
 * because the returned view is added to it separately.
 */
package com.quasatec.cooee.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quasatec.cooee.R;

public class BuyCreditsTab extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_buy_credits, container, false);
        return rootView;
    }
}
