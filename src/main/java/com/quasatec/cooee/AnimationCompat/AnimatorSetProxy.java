/*
 * Each instance owns one AnimatorSet. Callers add animators with playTogether, may set a duration
 * and a listener, then start it; cancel stops it. setDuration and addListener return this, so
 * calls chain.
 */
package com.quasatec.cooee.AnimationCompat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

import java.util.ArrayList;

/**
 * Thin wrapper over android.animation.AnimatorSet. The animators passed in are the objects that
 * ObjectAnimatorProxy.ofFloat returns.
 */
public class AnimatorSetProxy {

    private final AnimatorSet animatorSet = new AnimatorSet();

    public void playTogether(Object... items) {
        Animator[] animators = new Animator[items.length];
        for (int a = 0; a < items.length; a++) {
            // Anything that is not an Animator, such as an AnimatorSetProxy, throws
            // ClassCastException here.
            animators[a] = (Animator) items[a];
        }
        animatorSet.playTogether(animators);
    }

    public void playTogether(ArrayList<Object> items) {
        playTogether(items.toArray());
    }

    public AnimatorSetProxy setDuration(long duration) {
        animatorSet.setDuration(duration);
        return this;
    }

    public AnimatorSetProxy addListener(final AnimatorListenerAdapterProxy listener) {
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener gets this proxy rather than the inner AnimatorSet, so it can
                // compare it with the proxy it started; an AnimatorSet also reports end after
                // cancel.
                listener.onAnimationEnd(AnimatorSetProxy.this);
            }
        });
        return this;
    }

    public void start() {
        animatorSet.start();
    }

    public void cancel() {
        animatorSet.cancel();
    }
}
