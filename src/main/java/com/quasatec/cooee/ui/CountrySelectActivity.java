/*
 * Shows a list of countries and reports the one the user taps, then closes. createView builds the
 * action bar and the list once; later calls only detach the saved view. The tap listener reads the
 * country at the tapped position, passes its name and code to the delegate joined by "@", and
 * finishes the fragment. With no delegate set, a tap still closes the screen but the choice goes
 * nowhere.
 */
package com.quasatec.cooee.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.CountryAdapter;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;

/**
 * Country picker for sign-up: the countries of the "countries.txt" asset. A tapped country goes to
 * the delegate as "name@code" (SignUpActivity splits it with parseName/parseServer) and the screen
 * closes.
 */
public class CountrySelectActivity extends BaseFragment {

    /**
     * Called on the UI thread from the tap listener, before the screen is finished.
     */
    public interface CountrySelectActivityDelegate {
        void didSelectCountry(String name);
    }

    private ListView listView;
    private CountryAdapter listViewAdapter;
    private CountrySelectActivityDelegate delegate;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // Built only on the first call; later calls detach the saved view so it can be attached
        // again.
        if (fragmentView == null) {
            actionBar.setBackgroundColor(0xff4db6ac);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setAllowOverlayTitle(true);
            actionBar.setTitle("Choose a country");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });

            fragmentView = new FrameLayout(getParentActivity());

            listViewAdapter = new CountryAdapter(getParentActivity());
            listView = new ListView(getParentActivity());
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setVerticalScrollBarEnabled(false);
            AndroidUtilities.setListViewEdgeEffectColor(listView, 0xff333333);
            // 16 dp of padding on each side; dividers and the scroll bar are turned off above.
            listView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
            listView.setAdapter(listViewAdapter);
            ((FrameLayout) fragmentView).addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // A null item ends the tap without calling the delegate or closing the
                        // screen.
                        CountryAdapter.Country country = (CountryAdapter.Country) listViewAdapter.getItem(i);
                        if (country == null) {
                            return;
                        }
                        if (delegate != null) {
                            // For example, a name of "Spain" and a code of "34" reach the delegate
                            // as "Spain@34".
                            delegate.didSelectCountry(country.name + "@" + country.code);
                        }
                        finishFragment();
                    } catch (Exception e) {
                        // Any failure is printed and reported; if it comes before finishFragment,
                        // the screen stays open.
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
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
     * Must be set before the user taps; left null, taps only close the screen.
     */
    public void setCountrySelectActivityDelegate(CountrySelectActivityDelegate delegate) {
        this.delegate = delegate;
    }
}
