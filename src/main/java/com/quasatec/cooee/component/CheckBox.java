/*
 * Draws itself from two fields: checked decides whether the fill and tick appear, and progress
 * scales the fill's radius. setChecked either sets progress to its end value straight away or, for
 * an animated check, steps it with a Runnable that reposts itself. The tick appears only once
 * progress reaches 1, and every size scales with the smaller side of the view.
 */
package com.quasatec.cooee.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A round check mark for picker cells: an empty ring when unchecked, a filled circle with a tick
 * when checked. An animated change grows the filled circle in.
 */
public class CheckBox extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path tick = new Path();
    private boolean checked;
    /**
     * Fraction of the fill radius, 0 to 1; it is only drawn while checked.
     */
    private float progress;

    public CheckBox(Context context) {
        super(context);
    }

    public void setChecked(boolean checked, boolean animated) {
        this.checked = checked;
        if (animated && checked) {
            progress = 0;
            // Adds 0.25 every 16 ms, giving 0.25, 0.5, 0.75 and 1 over four frames. Unchecking
            // midway ends the loop at its next step.
            post(new Runnable() {
                @Override
                public void run() {
                    progress = Math.min(1, progress + 0.25f);
                    invalidate();
                    if (progress < 1 && CheckBox.this.checked) {
                        postDelayed(this, 16);
                    }
                }
            });
        } else {
            // An unanimated change and any uncheck jump straight to the end state.
            progress = checked ? 1 : 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Insets by one stroke width. A 48 px view gets a 4 px stroke and radius 20, so the
        // centred stroke ends 2 px inside the edge.
        float radius = size / 2f - size / 12f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size / 12f);
        paint.setColor(0xffffffff);
        canvas.drawCircle(cx, cy, radius, paint);
        if (checked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff26a69a);
            canvas.drawCircle(cx, cy, radius * progress, paint);
            // The tick waits until the fill has fully grown.
            if (progress >= 1) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xffffffff);
                tick.reset();
                tick.moveTo(cx - radius / 2, cy);
                tick.lineTo(cx - radius / 8, cy + radius / 3);
                tick.lineTo(cx + radius / 2, cy - radius / 3);
                canvas.drawPath(tick, paint);
            }
        }
    }
}
