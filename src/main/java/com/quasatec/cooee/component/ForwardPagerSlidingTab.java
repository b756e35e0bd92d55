package com.quasatec.cooee.component;

import android.content.Context;
import android.view.View;

/**
 * The tab row of the forward and album screens. It works as PagerSlidingTabStrip does (icon tabs
 * for an IconTabProvider adapter, title tabs otherwise), except that its tab background is a
 * colour.
 */
public class ForwardPagerSlidingTab extends PagerSlidingTabStrip {

    public ForwardPagerSlidingTab(Context context) {
        super(context);
    }

    @Override
    protected void applyTabBackground(View tab) {
        tab.setBackgroundColor(tabBackground);
    }
}
