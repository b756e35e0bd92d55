/*
 * Side menu row whose single label carries its icon as a left compound drawable, 34dp before the
 * text, in a row forced to 48dp high.
 */
package com.quasatec.cooee.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quasatec.cooee.android.AndroidUtilities;

/**
 * A row of the side menu: its icon and label on one line, 48dp high.
 */
public class DrawerActionCell extends FrameLayout {

    private TextView textView;

    public DrawerActionCell(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextColor(0xff444444);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Medium.ttf"));
        textView.setSingleLine(true);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setCompoundDrawablePadding(AndroidUtilities.dp(34));
        // The label fills the row, inset 14dp on the left and 16dp on the right, and is centred
        // vertically.
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        textParams.leftMargin = AndroidUtilities.dp(14);
        textParams.rightMargin = AndroidUtilities.dp(16);
        addView(textView, textParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is fixed whatever the parent offers, while the width follows the parent.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(48), MeasureSpec.EXACTLY));
    }

    /**
     * A resId of 0 shows the label without an icon. Each call replaces both the text and the icon,
     * so a reused row shows no trace of its earlier item.
     */
    public void setTextAndIcon(String text, int resId) {
        textView.setText(text);
        textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }
}
