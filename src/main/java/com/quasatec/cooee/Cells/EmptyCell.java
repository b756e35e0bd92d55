/*
 * Blank row whose height is stored in dp and converted to pixels only when it is measured.
 */
package com.quasatec.cooee.Cells;

import android.content.Context;
import android.widget.FrameLayout;

import com.quasatec.cooee.android.AndroidUtilities;

/**
 * Blank space of a given height in dp (8 unless told otherwise).
 */
public class EmptyCell extends FrameLayout {

    private int cellHeight;

    public EmptyCell(Context context) {
        this(context, 8);
    }

    public EmptyCell(Context context, int height) {
        super(context);
        cellHeight = height;
    }

    /**
     * requestLayout makes the parent measure again, so the new height takes effect.
     */
    public void setHeight(int height) {
        cellHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The exact spec fixes the height, and the width follows the parent.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(cellHeight), MeasureSpec.EXACTLY));
    }
}
