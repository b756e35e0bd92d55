package com.quasatec.cooee.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on/off switch: a rounded track with a round knob at its left (off) or right (on) end. While
 * slideable, a tap or a slide toward the other end switches it and tells the listener (open for on,
 * close for off). setState only changes what is shown.
 */
public class SlideSwitch extends View {

    public interface SlideListener {
        void open();

        void close();
    }

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();
    private boolean state;
    private boolean slideable = true;
    private SlideListener listener;
    private float downX;

    public SlideSwitch(Context context) {
        super(context);
    }

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(boolean state) {
        this.state = state;
        invalidate();
    }

    public void setSlideable(boolean slideable) {
        this.slideable = slideable;
    }

    public void setSlideListener(SlideListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!slideable) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float moved = event.getX() - downX;
            // A slide (more than a quarter of the width) sets the side it went to; a tap toggles.
            boolean newState = Math.abs(moved) > getWidth() / 4f ? moved > 0 : !state;
            if (newState != state) {
                state = newState;
                invalidate();
                if (listener != null) {
                    if (state) {
                        listener.open();
                    } else {
                        listener.close();
                    }
                }
            }
            return true;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight();
        float width = getWidth();
        if (height <= 0 || width <= 0) {
            return;
        }
        paint.setColor(state ? 0xff80cbc4 : 0xffbdbdbd);
        rect.set(0, height / 4, width, height * 3 / 4);
        canvas.drawRoundRect(rect, height / 4, height / 4, paint);
        paint.setColor(state ? 0xff009688 : 0xfff5f5f5);
        float radius = height / 2 - 1;
        canvas.drawCircle(state ? width - radius - 1 : radius + 1, height / 2, radius, paint);
    }
}
