/*
 * Grey section header: one text view fills a fixed 36dp band, with the text vertically centred and
 * padded 16dp on each side.
 */
package com.quasatec.cooee.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quasatec.cooee.android.AndroidUtilities;

/**
 * A section title in grey on a light grey band, 36dp high.
 */
public class GreySectionCell extends FrameLayout {

    private TextView textView;

    public GreySectionCell(Context context) {
        super(context);
        // The band colour sits on the frame, so it covers the full row width behind the padded
        // text.
        setBackgroundColor(0xfff2f2f2);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Medium.ttf"));
        textView.setTextColor(0xff8a8a8a);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The exact spec fixes the height at 36dp whatever the parent offers.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(36), MeasureSpec.EXACTLY));
    }

    /**
     * Replaces the title only; the band keeps its size.
     */
    public void setText(String text) {
        textView.setText(text);
    }
}
