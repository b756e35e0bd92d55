/*
 * Keeps a scrolling row of tab views in step with a ViewPager. setViewPager must come first: it
 * registers a page listener and then calls notifyDataSetChanged, which reads pager with no null
 * check. The listener records the page and the fraction scrolled, scrolls the row and redraws;
 * onDraw reads those fields to place the indicator. Setters that change the tab views rebuild
 * them, while the colour and height setters only redraw.
 */
package com.quasatec.cooee.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.cooee.android.AndroidUtilities;

/**
 * The tab row of a ViewPager: one tab per page, an icon when the pager's adapter is an
 * IconTabProvider and the page title otherwise. A tap on a tab opens its page; an indicator
 * under the tabs follows the pager as it scrolls, above a thin full-width underline.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Adapters that implement this get icon tabs; getPageIconResId returns the drawable resource
     * shown for each page.
     */
    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    protected LinearLayout tabsContainer;
    protected ViewPager pager;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The number of tabs as of the last rebuild; onDraw draws nothing while it is zero.
     */
    private int tabCount;
    private int currentPosition;
    /**
     * The fraction, from 0 toward 1, of the way from currentPosition to the next page, as the
     * pager reports while scrolling.
     */
    private float currentPositionOffset;
    private int indicatorColor = 0xff666666;
    private int underlineColor = 0x1a000000;
    private int indicatorHeight;
    private int underlineHeight;
    private boolean shouldExpand;
    private boolean allCaps;
    private int textColor = 0xff666666;
    /**
     * Its meaning depends on applyTabBackground: a drawable resource id here, a colour in
     * ForwardPagerSlidingTab. It is 0 by default.
     */
    protected int tabBackground;

    public PagerSlidingTabStrip(Context context) {
        super(context);
        // Stretches the tab container to the strip's width when the tabs are narrower; the
        // weighted tabs of shouldExpand need this to share the space.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorHeight = AndroidUtilities.dp(2);
        underlineHeight = AndroidUtilities.dp(1);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentPositionOffset = positionOffset;
                // Moves the scroll by the same fraction of the tab's width as the page has
                // scrolled. Position 1, offset 0.5 and a 200 px tab scroll to that tab's left edge
                // plus 100.
                scrollToChild(position, (int) (positionOffset * tabWidth(position)));
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                updateSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once scrolling stops, the row snaps so the current tab's left edge sits at the
                // left, dropping any partial offset.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollToChild(PagerSlidingTabStrip.this.pager.getCurrentItem(), 0);
                }
            }
        });
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        tabCount = pager.getAdapter().getCount();
        for (int a = 0; a < tabCount; a++) {
            View tab;
            if (pager.getAdapter() instanceof IconTabProvider) {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageResource(((IconTabProvider) pager.getAdapter()).getPageIconResId(a));
                tab = imageView;
            } else {
                TextView textView = new TextView(getContext());
                CharSequence title = pager.getAdapter().getPageTitle(a);
                // A null title shows as empty text. allCaps uppercases through toString, which
                // drops any spans in the title.
                textView.setText(title == null ? "" : (allCaps ? title.toString().toUpperCase() : title));
                textView.setTextColor(textColor);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textView.setGravity(Gravity.CENTER);
                textView.setSingleLine(true);
                tab = textView;
            }
            addTab(a, tab);
        }
        // Syncs the indicator and the selected state to the pager's current page before any scroll
        // callback arrives.
        currentPosition = pager.getCurrentItem();
        updateSelection(currentPosition);
    }

    private void addTab(final int position, View tab) {
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the page fires the listener above, which moves the indicator and the
                // selection; the tab does not update itself.
                pager.setCurrentItem(position);
            }
        });
        tab.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
        applyTabBackground(tab);
        // With shouldExpand each tab gets width 0 and weight 1, so all tabs share the width
        // equally. Otherwise each tab is as wide as its content plus 12 dp of padding on each
        // side.
        tabsContainer.addView(tab, position, shouldExpand
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The tab background is a drawable resource here; 0 leaves the tabs without one.
     */
    protected void applyTabBackground(View tab) {
        if (tabBackground != 0) {
            tab.setBackgroundResource(tabBackground);
        }
    }

    private void updateSelection(int position) {
        for (int a = 0; a < tabsContainer.getChildCount(); a++) {
            tabsContainer.getChildAt(a).setSelected(a == position);
        }
    }

    private int tabWidth(int position) {
        View tab = tabsContainer.getChildAt(position);
        return tab == null ? 0 : tab.getWidth();
    }

    private void scrollToChild(int position, int offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            scrollTo(tab.getLeft() + offset, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode() || tabCount == 0) {
            return;
        }
        int height = getHeight();
        paint.setColor(underlineColor);
        // The underline spans the whole tab container, which can be wider than the strip when the
        // row scrolls.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);

        View currentTab = tabsContainer.getChildAt(currentPosition);
        if (currentTab == null) {
            return;
        }
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // Between two pages the indicator slides from the current tab toward the next one.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            // A linear blend of the two tabs' edges: current left 0, next left 200 and offset 0.25
            // give 0.25*200 + 0.75*0 = 50.
            lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, paint);
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    public void setIndicatorHeight(int indicatorHeightPx) {
        // Takes pixels, unlike the 2 dp default set in the constructor; setUnderlineHeight does
        // the same.
        this.indicatorHeight = indicatorHeightPx;
        invalidate();
    }

    public void setUnderlineColor(int underlineColor) {
        this.underlineColor = underlineColor;
        invalidate();
    }

    public void setUnderlineHeight(int underlineHeightPx) {
        this.underlineHeight = underlineHeightPx;
        invalidate();
    }

    public void setShouldExpand(boolean shouldExpand) {
        // This setter and the next three rebuild every tab because they change the tab views.
        // Before setViewPager they only store the value for the first build.
        this.shouldExpand = shouldExpand;
        if (pager != null) {
            notifyDataSetChanged();
        }
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        if (pager != null) {
            notifyDataSetChanged();
        }
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        if (pager != null) {
            notifyDataSetChanged();
        }
    }

    public void setTabBackground(int tabBackground) {
        this.tabBackground = tabBackground;
        if (pager != null) {
            notifyDataSetChanged();
        }
    }
}
