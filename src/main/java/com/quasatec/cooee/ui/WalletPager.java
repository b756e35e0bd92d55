/*
 * Pager adapter with two wallet tabs. Position 0 creates a new BuyCreditsTab and position 1 a new
 * TransferCreditTab on each call, while the page count comes from the constructor.
 */
package com.quasatec.cooee.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class WalletPager extends FragmentStatePagerAdapter {

    int tabCount;

    public WalletPager(FragmentManager fm, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
    }


    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                BuyCreditsTab buyCreditsTab= new BuyCreditsTab();
                return buyCreditsTab;
            case 1:
                TransferCreditTab transferCreditTab = new TransferCreditTab();
                return transferCreditTab;
        }
        // Any position other than 0 or 1 yields null, so only a tabCount of 1 or 2 stays within
        // the tabs built above.
        return null;
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
