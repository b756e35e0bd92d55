/*
 * Builds a fixed-height action row from an icon and a one-line label in a FrameLayout.
 * setTextAndIcon binds both and may be called again when the row is reused.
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
 * An action row (New Group, Invite Friends …): an icon at the left and its label, 48dp high.
 */
public class TextCell extends FrameLayout {

    private ImageView imageView;
    private TextView textView;

    public TextCell(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams imageParams = new LayoutParams(AndroidUtilities.dp(36), AndroidUtilities.dp(36), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // A 16dp inset places the 36dp icon from 16dp to 52dp.
        imageParams.leftMargin = AndroidUtilities.dp(16);
        addView(imageView, imageParams);

        textView = new TextView(context);
        textView.setTextColor(0xff212121);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        textView.setSingleLine(true);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // 72dp starts the label 20dp past the icon's right edge at 52dp, and the 16dp right margin
        // keeps long labels off the edge.
        textParams.leftMargin = AndroidUtilities.dp(72);
        textParams.rightMargin = AndroidUtilities.dp(16);
        addView(textView, textParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is always 48dp, and width comes from the parent.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(48), MeasureSpec.EXACTLY));
    }

    /**
     * Replaces both the label and the icon, so a reused row keeps nothing from its last use.
     */
    public void setTextAndIcon(String text, int resId) {
        textView.setText(text);
        imageView.setImageResource(resId);
    }
}
