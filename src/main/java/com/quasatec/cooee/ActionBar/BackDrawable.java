/*
 * Draws a white, 2 dp, round-capped icon centred in its bounds: a left arrow, or an X when close
 * is set. Alpha and the colour filter apply to the one paint used for every stroke.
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
 * White back icon for the action bar: a left arrow, or a cross when close is true.
 */
public class BackDrawable extends Drawable {

    private final boolean close;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BackDrawable(boolean close) {
        this.close = close;
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(AndroidUtilities.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // Example: half is 8 dp, so each stroke spans 16 dp inside the 24 dp intrinsic box,
        // leaving 4 dp on each side. The X's diagonals run corner to corner of that 16 dp square,
        // and the arrow's two heads meet the shaft at its left tip.
        float half = AndroidUtilities.dp(8);
        if (close) {
            canvas.drawLine(cx - half, cy - half, cx + half, cy + half, paint);
            canvas.drawLine(cx - half, cy + half, cx + half, cy - half, paint);
        } else {
            canvas.drawLine(cx - half, cy, cx + half, cy, paint);
            canvas.drawLine(cx - half, cy, cx, cy - half, paint);
            canvas.drawLine(cx - half, cy, cx, cy + half, paint);
        }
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
        // Translucent because anti-aliased edges and setAlpha leave partly clear pixels.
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
