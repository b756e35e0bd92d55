package com.quasatec.cooee.component;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that keeps its last visible row in place at the bottom when it gets shorter (the
 * keyboard or the emoji panel opening), so the newest messages stay in view.
 */
public class LayoutListView extends ListView {

    private int height = -1;

    public LayoutListView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View lastChild = getChildAt(getChildCount() - 1);
        int newHeight = bottom - top;
        if (lastChild != null && height > 0 && changed && newHeight < height) {
            // The last row keeps its distance from the bottom edge.
            int lastTop = newHeight - (height - lastChild.getTop()) - getPaddingTop();
            setSelectionFromTop(getLastVisiblePosition(), lastTop);
        }
        super.onLayout(changed, left, top, right, bottom);
        height = newHeight;
    }
}
