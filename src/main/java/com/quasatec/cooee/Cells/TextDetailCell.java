/*
 * Builds a fixed-height row with an icon at the left and two stacked single-line texts placed at
 * fixed offsets from the top, a dark main line over a smaller grey one. setTextAndValueAndIcon
 * binds all three at once, so a reused row keeps nothing from before.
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
 * A two-line info row (a phone number over "Mobile", …) with an icon at the left, 64dp high.
 */
public class TextDetailCell extends FrameLayout {

    private TextView textView;
    private TextView valueTextView;
    private ImageView imageView;

    public TextDetailCell(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams imageParams = new LayoutParams(AndroidUtilities.dp(36), AndroidUtilities.dp(36), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        imageParams.leftMargin = AndroidUtilities.dp(16);
        // The 36dp icon starts at a 16dp inset and is centred vertically, so within the 64dp
        // height it spans 14dp to 50dp.
        addView(imageView, imageParams);

        textView = new TextView(context);
        textView.setTextColor(0xff212121);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        textView.setSingleLine(true);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        textParams.leftMargin = AndroidUtilities.dp(72);
        // The two texts are placed by top margins rather than by gravity: the 16dp main line
        // starts 10dp down and the 13dp line starts 35dp down.
        textParams.topMargin = AndroidUtilities.dp(10);
        textParams.rightMargin = AndroidUtilities.dp(16);
        addView(textView, textParams);

        valueTextView = new TextView(context);
        valueTextView.setTextColor(0xff8a8a8a);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        valueTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        valueTextView.setSingleLine(true);
        LayoutParams valueParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        valueParams.leftMargin = AndroidUtilities.dp(72);
        // Both texts share the 72dp left inset, so they line up past the icon, which ends at 52dp.
        valueParams.topMargin = AndroidUtilities.dp(35);
        valueParams.rightMargin = AndroidUtilities.dp(16);
        addView(valueTextView, valueParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to 64dp because the top margins above assume it, and width comes from
        // the parent.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(64), MeasureSpec.EXACTLY));
    }

    public void setTextAndValueAndIcon(String text, String value, int resId) {
        textView.setText(text);
        valueTextView.setText(value);
        imageView.setImageResource(resId);
    }
}
