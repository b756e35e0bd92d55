/*
 * Builds a fixed-height row from an icon and a single-line label stacked in one FrameLayout.
 * setTextAndIcon fills both and can be called again when the row is reused.
 */
package com.quasatec.cooee.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasatec.cooee.android.AndroidUtilities;

/**
 * A settings menu row: an icon and the name of the screen it opens, 56dp high. The padding
 * set by the list moves both.
 */
public class SettingsCell extends FrameLayout {

    private ImageView imageView;
    private TextView textView;

    public SettingsCell(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // There is no left margin, so the icon's place depends only on the padding the list gives
        // the cell.
        addView(imageView, new LayoutParams(AndroidUtilities.dp(36), AndroidUtilities.dp(36), Gravity.LEFT | Gravity.CENTER_VERTICAL));

        textView = new TextView(context);
        textView.setTextColor(0xff212121);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        textView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        textView.setSingleLine(true);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // 56dp clears the 36dp icon plus a 20dp gap, and like the icon the label starts after the
        // cell's own left padding.
        textParams.leftMargin = AndroidUtilities.dp(56);
        textParams.rightMargin = AndroidUtilities.dp(16);
        addView(textView, textParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from the parent, and height is always 56dp whatever the label's size.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(56), MeasureSpec.EXACTLY));
    }

    public void setTextAndIcon(String text, int resId) {
        textView.setText(text);
        imageView.setImageResource(resId);
    }
}
