/*
 * Builds a contact picker for forwarding a message: a teal action bar titled "Select Contact" and
 * a three-tab icon strip above a ViewPager of three ListViews. Each list is backed by a
 * ForwardListAdapter built with its position plus one. Tapping a row casts the adapter item to
 * RosterDetails and passes it to ForwardViewDelegate.needForwardMessage. The action bar's back
 * item calls needFinishFragment. Page 0 is wrapped with a "No Recent" label shown while its list
 * is empty.
 */
package com.quasatec.cooee.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.Adapter.ForwardListAdapter;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;

import java.util.ArrayList;

public class ForwardView extends LinearLayout {

    private LinearLayout localLinearLayout;
    private ViewPager pager;
    private FrameLayout recentsWrap;
    private ArrayList<ListView> views = new ArrayList<ListView>();
    /**
     * May be unset; row taps and back presses are then ignored.
     */
    private ForwardViewDelegate delegate;
    /**
     * One icon per tab, looked up by page position.
     */
    private int[] icons = {
        R.drawable.ic_action_forward_recent,
        R.drawable.ic_action_forward_group,
        R.drawable.ic_action_forward_person
    };

    public ForwardView(Context context) {
        super(context);
        init();
    }

    public ForwardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ForwardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        // Three lists whose adapters get modes 1, 2 and 3 in page order.
        for (int i = 0; i < 3; i++) {
            final ListView listView = new ListView(getContext());
            listView.setVerticalScrollBarEnabled(false);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        if (delegate == null) {
                            return;
                        }

                        // The item must be a RosterDetails; any other type throws here and is
                        // logged and reported by the catch below.
                        RosterDetails user = (RosterDetails) adapterView.getAdapter().getItem(position);

                        delegate.needForwardMessage(user);

                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            });
            listView.setAdapter(new ForwardListAdapter(getContext(), i + 1));
            views.add(listView);
        }

        pager = new ViewPager(getContext());
        pager.setAdapter(new EmojiPagesAdapter());

        // Holds the action bar and the tab row; WRAP_CONTENT height leaves the rest of the view to
        // the pager added after it.
        LinearLayout llWrap = new LinearLayout(getContext());
        llWrap.setOrientation(LinearLayout.VERTICAL);
        llWrap.setBackgroundColor(0xff4db6ac);
        addView(llWrap, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ActionBar actionBar = new ActionBar(getContext());
        actionBar.setBackgroundColor(0xff4db6ac);
        actionBar.setItemsBackground(R.drawable.bar_selector);
        actionBar.setBackgroundColor(Color.parseColor("#4db6ac"));
        actionBar.setBackButtonImage(R.drawable.ic_action_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle("Select Contact");
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only id -1 is handled; it asks the delegate to close the screen.
                if (id == -1) {
                    if (delegate != null) {
                        delegate.needFinishFragment();
                    }
                }
            }
        });

        llWrap.addView(actionBar);

        ForwardPagerSlidingTab tabs = new ForwardPagerSlidingTab(getContext());
        tabs.setViewPager(pager);
        tabs.setShouldExpand(true);
        tabs.setIndicatorColor(Color.parseColor("#ff0068"));
        tabs.setIndicatorHeight(AndroidUtilities.dp(2));
        tabs.setUnderlineHeight(AndroidUtilities.dp(2));
        tabs.setTabBackground(0xff4db6ac);

        localLinearLayout = new LinearLayout(getContext());
        localLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        localLinearLayout.setBackgroundColor(0xff4db6ac);
        localLinearLayout.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Puts list 0 and an empty-state label in a FrameLayout; setEmptyView shows the label
        // while that list's adapter has no rows.
        recentsWrap = new FrameLayout(getContext());
        recentsWrap.addView(views.get(0));
        TextView textView = new TextView(getContext());
        textView.setText("No Recent");
        textView.setTextSize(18);
        textView.setTextColor(0xff777778);
        textView.setGravity(Gravity.CENTER);
        recentsWrap.addView(textView);
        views.get(0).setEmptyView(textView);
        llWrap.addView(localLinearLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48)));

        addView(pager);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces EXACTLY on both axes, so the picker fills the full size its parent offers.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    public void setDelegate(ForwardViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Serves the three lists as pages, using recentsWrap for page 0 and reusing the same View
     * objects each time a page is created or destroyed.
     */
    private class EmojiPagesAdapter extends PagerAdapter implements ForwardPagerSlidingTab.IconTabProvider {

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView(position == 0 ? recentsWrap : views.get(position));
        }

        @Override
        public int getCount() {
            // Fixed at 3 to match the three lists built in init and the three icons.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = position == 0 ? recentsWrap : views.get(position);
            container.addView(view);

            return view;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public int getPageIconResId(int index) {
            return icons[index];
        }

    }

    /**
     * Implemented by the host screen to receive the chosen contact and the close request.
     */
    public interface ForwardViewDelegate {

        abstract void needForwardMessage(RosterDetails user);

        abstract void needFinishFragment();

    }

}
