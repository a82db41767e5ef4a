package biz.valnonix.mdplayer.ui.views;

import android.animation.Animator;

/**
 * Class simplifies creation of a class implementing the AnimatorListener interface.
 */
public class SimpleAnimationListener implements Animator.AnimatorListener {
    /**
     * Empty callbacks, so subclasses override only the ones they need.
     */
    @Override
    public void onAnimationStart(Animator animation) {}

    @Override
    public void onAnimationEnd(Animator animation) {}

    @Override
    public void onAnimationCancel(Animator animation) {}

    @Override
    public void onAnimationRepeat(Animator animation) {}
}
