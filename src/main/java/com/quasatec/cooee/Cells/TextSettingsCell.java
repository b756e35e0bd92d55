/*
 * Builds a fixed-height row with a left label and a right-aligned value in one FrameLayout, and
 * draws its own one-pixel divider. setTextAndValue sets both texts and the divider flag, then
 * requests a layout so onMeasure can add room for the line, and onDraw paints it.
 */
package com.quasatec.cooee.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quasatec.cooee.android.AndroidUtilities;

/**
 * A one-line row with a text at the left and a value at the right (a language and its code),
 * 48dp high, with an optional divider under it. The row's padding moves both.
 */
public class TextSettingsCell extends FrameLayout {

    public TextView textView;
    private TextView valueTextView;
    private boolean needDivider;
    /**
     * Static, so every cell shares one Paint, and the first constructor to run creates it.
     */
    private static Paint paint;

    public TextSettingsCell(Context context) {
        super(context);
        if (paint == null) {
            paint = new Paint();
            paint.setColor(0xffd9d9d9);
            paint.setStrokeWidth(1);
        }
        textView = new TextView(context);
        textView.setTextColor(0xff212121);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        textView.setSingleLine(true);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Keeps the label out of the last 64dp, where the value is drawn.
        textParams.rightMargin = AndroidUtilities.dp(64);
        addView(textView, textParams);

        valueTextView = new TextView(context);
        valueTextView.setTextColor(0xff2f8cc9);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        valueTextView.setSingleLine(true);
        valueTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(valueTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP));
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is 48dp plus one extra pixel when a divider is needed, so the line gets a row of
        // its own below the texts.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(48) + (needDivider ? 1 : 0), MeasureSpec.EXACTLY));
    }

    public void setTextAndValue(String text, String value, boolean divider) {
        textView.setText(text);
        valueTextView.setText(value);
        needDivider = divider;
        // A ViewGroup skips onDraw while will-not-draw is set, so this flag turns drawing on only
        // for rows that have a divider.
        setWillNotDraw(!divider);
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needDivider) {
            // The line is drawn at height minus one, in the pixel added by onMeasure, and is inset
            // by the padding on each side.
            canvas.drawLine(getPaddingLeft(), getHeight() - 1, getWidth() - getPaddingRight(), getHeight() - 1, paint);
        }
    }
}
