package com.quasatec.cooee.AnimationCompat;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Makes property animators of a view ("alpha", "scaleX", "translationX" ...) for AnimatorSetProxy.
 */
public class ObjectAnimatorProxy {

    public static Object ofFloat(View target, String propertyName, float... values) {
        return ObjectAnimator.ofFloat(target, propertyName, values);
    }

    /**
     * One property animation, ready for setDuration, addListener and start.
     */
    public static AnimatorSetProxy ofFloatProxy(View target, String propertyName, float... values) {
        AnimatorSetProxy animatorSetProxy = new AnimatorSetProxy();
        animatorSetProxy.playTogether(ofFloat(target, propertyName, values));
        return animatorSetProxy;
    }
}
