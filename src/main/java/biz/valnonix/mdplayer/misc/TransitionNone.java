/*
 * A Visibility transition that animates alpha from 1 to 1 for both appearing and disappearing
 * views. Views stay fully opaque for the transition's length, with no fade, instead of vanishing
 * at once.
 */
package biz.valnonix.mdplayer.misc;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewGroup;

public class TransitionNone extends Visibility {

    private Animator createAnimation(final View view, float startAlpha, float endAlpha) {
        // Sets the start value directly, since the animator below is given only an end value.
        view.setAlpha(startAlpha);

        // Construct and return the animation
        return ObjectAnimator.ofFloat(view, View.ALPHA, endAlpha);
    }

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues,
                                   TransitionValues endValues) {
        return createAnimation(view, 1F, 1F);
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues,
                                      TransitionValues endValues) {
        return createAnimation(view, 1F, 1F);
    }
}
