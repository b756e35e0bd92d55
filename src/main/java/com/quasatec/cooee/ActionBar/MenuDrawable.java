/*
 * Paints three horizontal strokes from one shared white paint, centred on whatever bounds the
 * drawable gets, so the icon stays centred at any size; alpha and colour-filter changes go to that
 * paint and so reach all three strokes.
 */
package com.quasatec.cooee.ActionBar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.quasatec.cooee.android.AndroidUtilities;

/**
 * White menu icon (three bars) for the action bar's back-button slot.
 */
public class MenuDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MenuDrawable() {
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(AndroidUtilities.dp(2));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // Each stroke runs 9dp either side of the centre, so it is 18dp long. The outer two sit
        // 5dp above and below the middle one, so with the 2dp stroke the bars span about 12dp
        // inside the 24dp intrinsic box.
        float half = AndroidUtilities.dp(9);
        float gap = AndroidUtilities.dp(5);
        canvas.drawLine(cx - half, cy - gap, cx + half, cy - gap, paint);
        canvas.drawLine(cx - half, cy, cx + half, cy, paint);
        canvas.drawLine(cx - half, cy + gap, cx + half, cy + gap, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(24);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(24);
    }
}
