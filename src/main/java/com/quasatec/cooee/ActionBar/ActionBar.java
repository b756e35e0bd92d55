/*
 * Lays out a fixed set of optional child views inside one FrameLayout. Each child is created on
 * first request and then kept, and onMeasure rewrites the children's layout params on every pass
 * so that all of them sit in one row of the current action bar height, below the status-bar
 * offset. The menu's measured width sets the title's right margin, so a long title ellipsizes
 * before it reaches the icons. Search items in the menu call back into
 * onSearchFieldVisibilityChanged, which hides the title, makes the back button close the search
 * and forces a new measure. Tap ids reach the one shared ActionBarMenuOnItemClick, from the back
 * button here and from the menus' items.
 */
package com.quasatec.cooee.ActionBar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasatec.cooee.android.AndroidUtilities;

/**
 * The bar at the top of a screen: the back-button slot (reports id -1), the title, the menu on
 * the right and an action mode that covers the bar while it is shown. From API 21 on the bar
 * also covers the status bar, whose height it adds on top. The extra height is added below the
 * bar's row for screens with a taller header.
 */
public class ActionBar extends FrameLayout {

    /**
     * Told the id of the item tapped: -1 for the back-button slot, else the menu or action-mode
     * item's id.
     */
    public static class ActionBarMenuOnItemClick {
        public void onItemClick(int id) {
        }
    }

    /**
     * Created by the first setBackButtonImage or setBackButtonDrawable call; while it is null the
     * title and the open search menu start 16 dp from the left instead of beside it.
     */
    private ImageView backButtonImageView;
    private TextView titleTextView;
    private ActionBarMenu menu;
    /**
     * A second ActionBarMenu stacked over the same row; it stays GONE until showActionMode.
     */
    private ActionBarMenu actionMode;
    /**
     * When true, every child gets a top margin of the status bar height and the bar grows by that
     * height.
     */
    private boolean occupyStatusBar = Build.VERSION.SDK_INT >= 21;
    private boolean allowOverlayTitle;
    /**
     * Set only through onSearchFieldVisibilityChanged; it widens the menu to the full row and
     * makes the back button close the search.
     */
    private boolean isSearchFieldVisible;
    /**
     * Pixels added below the row; the children keep the row height and top gravity, so the extra
     * space stays at the bottom.
     */
    private int extraHeight;
    /**
     * 0 means no background is set on the back button or on new items.
     */
    protected int itemsBackgroundResId;
    /**
     * ActionBarMenu and its items read this at tap time, so a listener set after the items were
     * added still gets their taps.
     */
    public ActionBarMenuOnItemClick actionBarMenuOnItemClick;

    public ActionBar(Context context) {
        super(context);
    }

    /**
     * Read again on every measure, so a change of statusBarHeight or occupyStatusBar takes effect
     * on the next layout.
     */
    private int getTopOffset() {
        return occupyStatusBar ? AndroidUtilities.statusBarHeight : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int barHeight = AndroidUtilities.getCurrentActionBarHeight();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Stays 0 while the menu is absent, GONE or in search mode, which leaves the title only
        // its 8 dp right margin.
        int menuWidth = 0;
        if (menu != null && menu.getVisibility() != GONE) {
            LayoutParams layoutParams = (LayoutParams) menu.getLayoutParams();
            layoutParams.height = barHeight;
            layoutParams.topMargin = getTopOffset();
            // While searching, the menu stretches from just right of the 54 dp back button (or 16
            // dp in) to the right edge, so the field's weight fills that space.
            if (isSearchFieldVisible) {
                layoutParams.width = LayoutParams.MATCH_PARENT;
                layoutParams.leftMargin = backButtonImageView != null ? AndroidUtilities.dp(54) : AndroidUtilities.dp(16);
            } else {
                layoutParams.width = LayoutParams.WRAP_CONTENT;
                layoutParams.leftMargin = 0;
                // Measured ahead of super.onMeasure only to learn its width for the title margin;
                // AT_MOST lets it wrap its items up to the bar width.
                menu.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY));
                menuWidth = menu.getMeasuredWidth();
            }
        }
        if (backButtonImageView != null) {
            LayoutParams layoutParams = (LayoutParams) backButtonImageView.getLayoutParams();
            layoutParams.height = barHeight;
            layoutParams.topMargin = getTopOffset();
        }
        if (titleTextView != null) {
            LayoutParams layoutParams = (LayoutParams) titleTextView.getLayoutParams();
            layoutParams.height = barHeight;
            layoutParams.topMargin = getTopOffset();
            // 72 dp leaves room for the 54 dp back button plus an 18 dp gap.
            layoutParams.leftMargin = backButtonImageView != null ? AndroidUtilities.dp(72) : AndroidUtilities.dp(16);
            // Example: two 48 dp items give a 96 dp menu, so the title ends 104 dp from the right
            // edge and ellipsizes there.
            layoutParams.rightMargin = menuWidth + AndroidUtilities.dp(8);
        }
        if (actionMode != null) {
            LayoutParams layoutParams = (LayoutParams) actionMode.getLayoutParams();
            layoutParams.height = barHeight;
            layoutParams.topMargin = getTopOffset();
        }
        // Example: a 168 px row, a 72 px status bar and extraHeight 0 give 240 px; EXACTLY ignores
        // the height the parent offered.
        int height = barHeight + getTopOffset() + extraHeight;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Later calls return at once, so the listener and the background are set only once.
     */
    private void createBackButtonImage() {
        if (backButtonImageView != null) {
            return;
        }
        backButtonImageView = new ImageView(getContext());
        backButtonImageView.setScaleType(ImageView.ScaleType.CENTER);
        if (itemsBackgroundResId != 0) {
            backButtonImageView.setBackgroundResource(itemsBackgroundResId);
        }
        addView(backButtonImageView, new LayoutParams(AndroidUtilities.dp(54), AndroidUtilities.getCurrentActionBarHeight(), Gravity.LEFT | Gravity.TOP));
        backButtonImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a search is open the back button closes it and does not report -1.
                if (isSearchFieldVisible) {
                    closeSearchField();
                    return;
                }
                if (actionBarMenuOnItemClick != null) {
                    actionBarMenuOnItemClick.onItemClick(-1);
                }
            }
        });
    }

    public void setBackButtonImage(int resource) {
        createBackButtonImage();
        backButtonImageView.setImageResource(resource);
    }

    public void setBackButtonDrawable(Drawable drawable) {
        createBackButtonImage();
        backButtonImageView.setImageDrawable(drawable);
    }

    public void setTitle(String value) {
        // Built on the first call and reused; later calls change only the text and the visibility.
        if (titleTextView == null) {
            titleTextView = new TextView(getContext());
            titleTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            titleTextView.setSingleLine(true);
            titleTextView.setEllipsize(TextUtils.TruncateAt.END);
            titleTextView.setTextColor(0xffffffff);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            titleTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Medium.ttf"));
            addView(titleTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, AndroidUtilities.getCurrentActionBarHeight(), Gravity.LEFT | Gravity.TOP));
        }
        titleTextView.setText(value);
        // INVISIBLE, not GONE: a null title or an open search hides the text, and onMeasure still
        // sets its margins.
        titleTextView.setVisibility(value != null && !isSearchFieldVisible ? VISIBLE : INVISIBLE);
    }

    /**
     * This bar shows no overlay title; the setting is only kept.
     */
    public void setAllowOverlayTitle(boolean value) {
        allowOverlayTitle = value;
    }

    /**
     * Background of the back button and of the menu items added from now on.
     */
    public void setItemsBackground(int resourceId) {
        itemsBackgroundResId = resourceId;
        if (backButtonImageView != null) {
            backButtonImageView.setBackgroundResource(resourceId);
        }
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    public ActionBarMenu createMenu() {
        // Repeat calls return the same menu, so items added earlier are kept.
        if (menu != null) {
            return menu;
        }
        menu = new ActionBarMenu(getContext(), this);
        addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, AndroidUtilities.getCurrentActionBarHeight(), Gravity.RIGHT | Gravity.TOP));
        return menu;
    }

    public ActionBarMenu createActionMode() {
        if (actionMode != null) {
            return actionMode;
        }
        actionMode = new ActionBarMenu(getContext(), this);
        // Starts GONE so that it neither takes taps nor covers the bar until showActionMode.
        actionMode.setVisibility(GONE);
        // Taps on the action mode's empty parts must not reach the views beneath it.
        actionMode.setClickable(true);
        addView(actionMode, new LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.getCurrentActionBarHeight(), Gravity.LEFT | Gravity.TOP));
        return actionMode;
    }

    public void showActionMode() {
        if (actionMode == null || actionMode.getVisibility() == VISIBLE) {
            return;
        }
        // The action mode covers the bar with the bar's own background.
        Drawable background = getBackground();
        // newDrawable gives the action mode its own Drawable built from the shared state, because
        // one Drawable instance should serve one view. A background without constant state is not
        // copied.
        if (background != null && background.getConstantState() != null) {
            actionMode.setBackground(background.getConstantState().newDrawable());
        }
        // Moves it above children added later, such as a title created after createActionMode, so
        // that it covers them.
        actionMode.bringToFront();
        actionMode.setVisibility(VISIBLE);
    }

    public void hideActionMode() {
        if (actionMode == null || actionMode.getVisibility() != VISIBLE) {
            return;
        }
        // GONE takes it out of layout and touch handling, so taps reach the menu and the title
        // again.
        actionMode.setVisibility(GONE);
    }

    public boolean isActionModeShowed() {
        return actionMode != null && actionMode.getVisibility() == VISIBLE;
    }

    /**
     * Called by a search item as its field opens or closes: the field takes the title's place.
     */
    protected void onSearchFieldVisibilityChanged(boolean visible) {
        isSearchFieldVisible = visible;
        if (titleTextView != null) {
            titleTextView.setVisibility(visible ? INVISIBLE : VISIBLE);
        }
        // The menu's width and left margin depend on the flag, so the bar must be measured again.
        requestLayout();
    }

    public boolean isSearchFieldVisible() {
        return isSearchFieldVisible;
    }

    public void closeSearchField() {
        // Only the right-hand menu is asked; a search item in the action mode is not closed here.
        if (isSearchFieldVisible && menu != null) {
            menu.closeSearchField();
        }
    }

    /**
     * With layout false the new height waits for the next layout pass that something else
     * requests.
     */
    public void setExtraHeight(int value, boolean layout) {
        extraHeight = value;
        if (layout) {
            requestLayout();
        }
    }

    public int getExtraHeight() {
        return extraHeight;
    }

    public void setOccupyStatusBar(boolean value) {
        occupyStatusBar = value;
        // The top offset and the total height both change, so a new measure is needed.
        requestLayout();
    }

    public boolean getOccupyStatusBar() {
        return occupyStatusBar;
    }
}
