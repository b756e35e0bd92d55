/*
 * Stores a progress value and its max; the setters only store and invalidate, and onDraw turns
 * progress/max into a sweep angle. Stroke width and arc bounds follow the smaller side of the
 * view, so the ring stays round and centred at any aspect ratio.
 */
package com.quasatec.cooee.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transfer progress as an arc that grows clockwise from the top over a faint full circle.
 */
public class CircleProgress extends View {

    private Paint trackPaint;
    private Paint progressPaint;
    private RectF rect = new RectF();
    /**
     * With the default max of 100, progress reads as a percentage until setMax changes it.
     */
    private int max = 100;
    private int progress;

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0x33ffffff);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xffffffff);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float stroke = size / 12f;
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        float left = (getWidth() - size) / 2f + stroke;
        float top = (getHeight() - size) / 2f + stroke;
        // Inset by one stroke: in a 120 px square the stroke is 10 px and the oval spans 10 to
        // 110, leaving the stroke's outer edge 5 px inside.
        rect.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
        canvas.drawOval(rect, trackPaint);
        // With a max of 0 or less only the faint track is drawn, which avoids a division by zero.
        if (max > 0) {
            // Progress is clamped to 0..max. Example: 25 of 100 sweeps 90° clockwise from -90°
            // (the top), and 150 of 100 draws the full circle.
            float fraction = Math.max(0, Math.min(progress, max)) / (float) max;
            canvas.drawArc(rect, -90, 360 * fraction, false, progressPaint);
        }
    }
}
