/*
 * Holds an icon and, depending on the setup calls made, responds in one of three ways when its
 * menu reports a tap: it toggles a PopupWindow of sub-items once addSubItem has been called, opens
 * its search field after setIsSearchField(true), or lets the menu report its own id. The search
 * field is an EditText placed into the parent menu beside the item, not inside it. Opening the
 * search hides the menu's other visible views, and closing it restores exactly those views, then
 * tells the ActionBar so the title and back button change with it. Sub-item and search events go
 * out through the bar's click listener and an optional ActionBarMenuItemSearchListener.
 */
package com.quasatec.cooee.ActionBar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quasatec.cooee.android.AndroidUtilities;

import java.util.ArrayList;

/**
 * One icon of an ActionBarMenu. It may hold sub-items, shown in a drop-down list under it, or be
 * a search item: tapping it (or openSearch) puts a search field in the bar until the search is
 * closed with the back button or ActionBar.closeSearchField.
 */
public class ActionBarMenuItem extends FrameLayout {

    /**
     * Told when the search field opens or closes, when its text changes and when the keyboard's
     * search key is pressed.
     */
    public static class ActionBarMenuItemSearchListener {
        public void onSearchExpand() {
        }

        public void onSearchCollapse() {
        }

        public void onTextChanged(EditText editText) {
        }

        public void onSearchPressed(EditText editText) {
        }
    }

    protected ImageView iconView;
    private ActionBarMenu parentMenu;
    /**
     * Created by the first addSubItem call. Because hasSubItems reports only whether this is
     * non-null, the first sub-item turns this item's tap into opening the drop-down.
     */
    private LinearLayout popupLayout;
    /**
     * Built on the first toggleSubMenu around popupLayout, so sub-items added later still show in
     * it.
     */
    private PopupWindow popupWindow;
    private EditText searchField;
    private boolean isSearchField;
    /**
     * When true, openSearch hides no other views.
     */
    private boolean isChatSearchField;
    /**
     * Guards openSearch and closeSearch so that each runs once per open/close cycle.
     */
    private boolean searchOpen;
    private ActionBarMenuItemSearchListener listener;
    /**
     * The views that openSearch hid, so closeSearch makes only those visible again and leaves
     * items that were already hidden as they were.
     */
    private final ArrayList<View> hiddenBySearch = new ArrayList<View>();

    public ActionBarMenuItem(Context context, ActionBarMenu menu, int backgroundResource) {
        super(context);
        parentMenu = menu;
        if (backgroundResource != 0) {
            setBackgroundResource(backgroundResource);
        }
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void changeIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public TextView addSubItem(final int id, String text, int icon) {
        if (popupLayout == null) {
            popupLayout = new LinearLayout(getContext());
            popupLayout.setOrientation(LinearLayout.VERTICAL);
            popupLayout.setBackgroundColor(0xffffffff);
        }
        TextView textView = new TextView(getContext());
        textView.setTextColor(0xff212121);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setMinWidth(AndroidUtilities.dp(196));
        textView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        if (icon != 0) {
            textView.setCompoundDrawablePadding(AndroidUtilities.dp(12));
            textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }
        textView.setText(text);
        // The tag is the id, so hideSubItem can find this row.
        textView.setTag(id);
        popupLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48)));
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the drop-down first, then reports the id through the menu to the bar's
                // listener, just as a plain item tap would.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                parentMenu.onItemClick(id);
            }
        });
        return textView;
    }

    public void hideSubItem(int id) {
        if (popupLayout == null) {
            return;
        }
        // findViewWithTag compares tags with equals, so the boxed id matches the tag set in
        // addSubItem; an unknown id does nothing.
        View view = popupLayout.findViewWithTag(id);
        if (view != null) {
            // GONE also removes the row's 48 dp from the list height.
            view.setVisibility(GONE);
        }
    }

    public boolean hasSubItems() {
        return popupLayout != null;
    }

    public void toggleSubMenu() {
        if (popupLayout == null) {
            return;
        }
        // A tap while the list is showing closes it, so the item toggles.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        if (popupWindow == null) {
            popupWindow = new PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            // Focusable and outside-touchable with a background set, the popup closes on the back
            // key or on a touch outside it.
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0xffffffff));
        }
        popupWindow.showAsDropDown(this);
    }

    public ActionBarMenuItem setIsSearchField(boolean value) {
        isSearchField = value;
        // The field is built once. Setting false later keeps the field in the menu, but taps then
        // report the id instead of opening it.
        if (value && searchField == null) {
            searchField = new EditText(getContext());
            searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            searchField.setTextColor(0xffffffff);
            searchField.setHintTextColor(0x88ffffff);
            searchField.setSingleLine(true);
            searchField.setBackgroundDrawable(null);
            searchField.setPadding(0, 0, 0, 0);
            searchField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // No full-screen editor in landscape, and the keyboard's action key acts as search.
            searchField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
            searchField.setVisibility(GONE);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (listener != null) {
                        // Fires on every change, including the clearing done by closeSearch when
                        // the field held text.
                        listener.onTextChanged(searchField);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Both the search action and a hardware Enter key-up count. Returning false
                    // leaves the default handling in place.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        AndroidUtilities.hideKeyboard(searchField);
                        if (listener != null) {
                            listener.onSearchPressed(searchField);
                        }
                    }
                    return false;
                }
            });
            // The field sits in the menu just before this item and fills the bar while open.
            parentMenu.addView(searchField, parentMenu.indexOfChild(this), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        }
        return this;
    }

    /**
     * A search item of the chat screen: the screen itself shows and hides the other menu items
     * around the search, so opening it hides none of them.
     */
    public ActionBarMenuItem setIsChatSearchField(boolean value) {
        isChatSearchField = value;
        return setIsSearchField(value);
    }

    public boolean isSearchField() {
        return isSearchField;
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public EditText getSearchField() {
        return searchField;
    }

    public ActionBarMenuItem setActionBarMenuItemSearchListener(ActionBarMenuItemSearchListener listener) {
        this.listener = listener;
        return this;
    }

    public void openSearch() {
        if (searchField == null || searchOpen) {
            return;
        }
        searchOpen = true;
        hiddenBySearch.clear();
        // The loop also hides this item's own icon, which leaves the field, with weight 1, as the
        // only view in the row.
        if (!isChatSearchField) {
            for (int a = 0; a < parentMenu.getChildCount(); a++) {
                View view = parentMenu.getChildAt(a);
                if (view != searchField && view.getVisibility() == VISIBLE) {
                    hiddenBySearch.add(view);
                    view.setVisibility(GONE);
                }
            }
        }
        searchField.setVisibility(VISIBLE);
        // The bar hides its title and measures the menu again at full width around the field.
        parentMenu.parentActionBar.onSearchFieldVisibilityChanged(true);
        searchField.requestFocus();
        // The field takes focus first so that the keyboard opens for it.
        AndroidUtilities.showKeyboard(searchField);
        if (listener != null) {
            listener.onSearchExpand();
        }
    }

    public void closeSearch() {
        if (searchField == null || !searchOpen) {
            return;
        }
        searchOpen = false;
        // The keyboard is hidden while the field is still visible and focused.
        AndroidUtilities.hideKeyboard(searchField);
        // When the field held text, clearing it makes the listener's onTextChanged see empty text
        // before onSearchCollapse.
        searchField.setText("");
        searchField.setVisibility(GONE);
        for (View view : hiddenBySearch) {
            view.setVisibility(VISIBLE);
        }
        hiddenBySearch.clear();
        // The bar shows its title again and returns the menu to its wrapped width.
        parentMenu.parentActionBar.onSearchFieldVisibilityChanged(false);
        if (listener != null) {
            listener.onSearchCollapse();
        }
    }
}
