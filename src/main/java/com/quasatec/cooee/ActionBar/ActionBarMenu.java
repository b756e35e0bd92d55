package com.quasatec.cooee.ActionBar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import com.quasatec.cooee.android.AndroidUtilities;

/**
 * A row of icon items in an ActionBar: its menu on the right, or its action mode. Each item is
 * found again by its id; a tap reports the id to the bar's ActionBarMenuOnItemClick, opens the
 * item's sub-items, or opens its search field.
 */
public class ActionBarMenu extends LinearLayout {

    protected ActionBar parentActionBar;

    public ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        parentActionBar = actionBar;
    }

    public ActionBarMenuItem addItem(int id, int icon) {
        return addItem(id, icon, parentActionBar.itemsBackgroundResId, null, AndroidUtilities.dp(48));
    }

    public ActionBarMenuItem addItemWithWidth(int id, int icon, int width) {
        return addItem(id, icon, parentActionBar.itemsBackgroundResId, null, width);
    }

    /**
     * The icon is the drawable when one is given, else the icon resource; width is in pixels.
     */
    public ActionBarMenuItem addItem(int id, int icon, int backgroundResource, Drawable drawable, int width) {
        final ActionBarMenuItem menuItem = new ActionBarMenuItem(getContext(), this, backgroundResource);
        menuItem.setTag(id);
        if (drawable != null) {
            menuItem.iconView.setImageDrawable(drawable);
        } else if (icon != 0) {
            menuItem.iconView.setImageResource(icon);
        }
        addView(menuItem, new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
        menuItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuItem.hasSubItems()) {
                    menuItem.toggleSubMenu();
                } else if (menuItem.isSearchField()) {
                    menuItem.openSearch();
                } else {
                    onItemClick((Integer) view.getTag());
                }
            }
        });
        return menuItem;
    }

    public ActionBarMenuItem getItem(int id) {
        View view = findViewWithTag(id);
        if (view instanceof ActionBarMenuItem) {
            return (ActionBarMenuItem) view;
        }
        return null;
    }

    public void clearItems() {
        removeAllViews();
    }

    public void onItemClick(int id) {
        if (parentActionBar.actionBarMenuOnItemClick != null) {
            parentActionBar.actionBarMenuOnItemClick.onItemClick(id);
        }
    }

    public void closeSearchField() {
        for (int a = 0; a < getChildCount(); a++) {
            View view = getChildAt(a);
            if (view instanceof ActionBarMenuItem) {
                ActionBarMenuItem item = (ActionBarMenuItem) view;
                if (item.isSearchOpen()) {
                    item.closeSearch();
                    break;
                }
            }
        }
    }
}
