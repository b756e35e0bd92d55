package com.quasatec.cooee.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.quasatec.cooee.android.AndroidUtilities;

/**
 * The activity's root view: the content (the ActionBarLayout) fills it, and the drawer view set
 * with setDrawerLayout comes in over the content's left side when opened, the rest of the content
 * dimmed. A tap on the dimmed part closes the drawer. From API 21 on the content reaches under
 * the status bar (the action bars pad themselves for it); the other system bars and the soft
 * keyboard are kept clear with padding.
 */
public class DrawerLayoutContainer extends FrameLayout {

    private View drawerLayout;
    private boolean drawerOpened;
    private final Paint scrimPaint = new Paint();

    public DrawerLayoutContainer(Context context) {
        super(context);
        scrimPaint.setColor(0x99000000);
        if (Build.VERSION.SDK_INT >= 21) {
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                    return insets.consumeSystemWindowInsets();
                }
            });
        }
    }

    /**
     * Adds the drawer view over the content added before it; it stays hidden until opened.
     */
    public void setDrawerLayout(View layout) {
        drawerLayout = layout;
        drawerLayout.setVisibility(GONE);
        // Touches on the drawer must not fall through to the content beneath.
        drawerLayout.setClickable(true);
        addView(drawerLayout, new LayoutParams(AndroidUtilities.dp(320), LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP));
    }

    public void openDrawer(boolean fast) {
        if (drawerLayout == null) {
            return;
        }
        drawerOpened = true;
        drawerLayout.setVisibility(VISIBLE);
        drawerLayout.bringToFront();
        AndroidUtilities.hideKeyboard(findFocus());
        invalidate();
    }

    public void closeDrawer(boolean fast) {
        if (drawerLayout == null) {
            return;
        }
        drawerOpened = false;
        drawerLayout.setVisibility(GONE);
        invalidate();
    }

    public boolean isDrawerOpened() {
        return drawerOpened;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (drawerLayout != null) {
            // The drawer leaves a 56dp strip of the content uncovered, and is at most 320dp wide.
            LayoutParams layoutParams = (LayoutParams) drawerLayout.getLayoutParams();
            layoutParams.width = Math.min(AndroidUtilities.dp(320), MeasureSpec.getSize(widthMeasureSpec) - AndroidUtilities.dp(56));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (drawerOpened && ev.getX() > drawerLayout.getRight()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawerOpened) {
            if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > drawerLayout.getRight()) {
                closeDrawer(false);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (drawerOpened && child != drawerLayout) {
            canvas.drawRect(drawerLayout.getRight(), 0, getWidth(), getHeight(), scrimPaint);
        }
        return result;
    }
}
