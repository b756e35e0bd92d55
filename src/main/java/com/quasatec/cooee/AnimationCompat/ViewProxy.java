/*
 * Static pass-throughs to View's own setters, so callers can set alpha, pivot and scale directly
 * for the same properties AnimatorSetProxy animates.
 */
package com.quasatec.cooee.AnimationCompat;

import android.view.View;

/**
 * Sets a view's animated properties directly.
 */
public class ViewProxy {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void setPivotX(View view, float pivotX) {
        view.setPivotX(pivotX);
    }

    public static void setScaleX(View view, float scaleX) {
        view.setScaleX(scaleX);
    }

    public static void setScaleY(View view, float scaleY) {
        view.setScaleY(scaleY);
    }
}
