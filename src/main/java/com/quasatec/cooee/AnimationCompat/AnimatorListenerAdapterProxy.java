package com.quasatec.cooee.AnimationCompat;

/**
 * Listener for an AnimatorSetProxy. onAnimationEnd gets the AnimatorSetProxy that ended.
 */
public class AnimatorListenerAdapterProxy {

    public void onAnimationEnd(Object animation) {
    }
}
