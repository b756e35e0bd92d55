package com.quasatec.cooee.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

import com.quasatec.cooee.android.AndroidUtilities;

/**
 * A number (the count of selected messages) drawn at the left edge, centred vertically.
 */
public class NumberTextView extends View {

    private TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private String text = "";

    public NumberTextView(Context context) {
        super(context);
    }

    /**
     * The number is shown at once; animated is accepted for the callers that ask for it.
     */
    public void setNumber(int number, boolean animated) {
        text = String.valueOf(number);
        invalidate();
    }

    public void setTextSize(int size) {
        textPaint.setTextSize(AndroidUtilities.dp(size));
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float baseline = (getHeight() - textPaint.descent() - textPaint.ascent()) / 2;
        canvas.drawText(text, 0, baseline, textPaint);
    }
}
