package com.quasatec.cooee.component;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import com.quasatec.cooee.android.AndroidUtilities;

/**
 * A FrameLayout that measures the soft keyboard (the part of the window it covers) and reports
 * it to its delegate after each layout, and that draws a chat wallpaper behind its children,
 * scaled to cover the view above the bottom clip.
 */
public class SizeNotifierFrameLayout extends FrameLayout {

    public interface SizeNotifierFrameLayoutDelegate {
        void onSizeChanged(int keyboardHeight, boolean isWidthGreater);
    }

    private Rect rect = new Rect();
    private Drawable backgroundDrawable;
    private int keyboardHeight;
    private int bottomClip;
    private SizeNotifierFrameLayoutDelegate delegate;

    public SizeNotifierFrameLayout(Activity activity) {
        super(activity);
        setWillNotDraw(false);
    }

    public void setBackgroundImage(Drawable bitmap) {
        backgroundDrawable = bitmap;
        invalidate();
    }

    public void setDelegate(SizeNotifierFrameLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    public void setBottomClip(int value) {
        bottomClip = value;
    }

    /**
     * The height of the window that the keyboard hides: the root view's height less the visible
     * frame (and less the status bar when the frame starts below it).
     */
    public int getKeyboardHeight() {
        View rootView = getRootView();
        getWindowVisibleDisplayFrame(rect);
        int usableViewHeight = rootView.getHeight() - (rect.top != 0 ? AndroidUtilities.statusBarHeight : 0);
        return usableViewHeight - (rect.bottom - rect.top);
    }

    public void notifyHeightChanged() {
        if (delegate != null) {
            keyboardHeight = getKeyboardHeight();
            final boolean isWidthGreater = AndroidUtilities.displaySize.x > AndroidUtilities.displaySize.y;
            post(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onSizeChanged(keyboardHeight, isWidthGreater);
                    }
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        notifyHeightChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (backgroundDrawable == null) {
            super.onDraw(canvas);
            return;
        }
        if (backgroundDrawable instanceof ColorDrawable) {
            if (bottomClip != 0) {
                canvas.save();
                canvas.clipRect(0, 0, getMeasuredWidth(), getMeasuredHeight() - bottomClip);
            }
            backgroundDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            backgroundDrawable.draw(canvas);
            if (bottomClip != 0) {
                canvas.restore();
            }
            return;
        }
        // The wallpaper keeps its aspect ratio and covers the whole view, centred; the part under
        // the keyboard height is left out, so the image does not jump when the keyboard opens.
        int viewHeight = getMeasuredHeight() + keyboardHeight;
        float scaleX = (float) getMeasuredWidth() / Math.max(1, backgroundDrawable.getIntrinsicWidth());
        float scaleY = (float) viewHeight / Math.max(1, backgroundDrawable.getIntrinsicHeight());
        float scale = Math.max(scaleX, scaleY);
        int width = (int) Math.ceil(backgroundDrawable.getIntrinsicWidth() * scale);
        int height = (int) Math.ceil(backgroundDrawable.getIntrinsicHeight() * scale);
        int x = (getMeasuredWidth() - width) / 2;
        int y = (viewHeight - height) / 2;
        if (bottomClip != 0) {
            canvas.save();
            canvas.clipRect(0, 0, width, getMeasuredHeight() - bottomClip);
        }
        backgroundDrawable.setBounds(x, y, x + width, y + height);
        backgroundDrawable.draw(canvas);
        if (bottomClip != 0) {
            canvas.restore();
        }
    }
}
