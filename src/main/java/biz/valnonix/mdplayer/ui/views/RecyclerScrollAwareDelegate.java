/*
 * Slides a view between its resting position and a position pushed down by the library bottom
 * container height, by animating translationY. sendShow and sendHide act only when enabled and
 * when the state actually changes; they notify the listener first, then animate. setVisible snaps
 * to a position with no animation and no listener call, while enable and disable flip the state
 * and animate whatever the current state. mCurrentAnimator holds the last started animation so
 * setVisible can finish it before snapping.
 */
package biz.valnonix.mdplayer.ui.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import biz.valnonix.mdplayer.R;

public class RecyclerScrollAwareDelegate extends View{

    private boolean mVisible = false;
    private boolean mEnabled = false;
    private static final String PROPERTY_TRANSLATION_Y = "translationY";
    /**
     * Pixel distance the view moves down when hidden, taken from a dimension resource.
     */
    private final int mTranslationY;
    private static final int TRANSLATION_Y_VISIBLE = 0;
    private static final float TRANSLATION_Y = 0;
    private ShowHideListener mListener;
    private ObjectAnimator mCurrentAnimator;

    public RecyclerScrollAwareDelegate(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mTranslationY = getResources().getDimensionPixelSize(R.dimen.library_bottom_container_height);
    }

    public void setListener(final ShowHideListener listener) {
        mListener = listener;
    }

    public void sendShow() {
        if(!mVisible && mEnabled) {
            delegateShow();
            showAnimation();
            mVisible = true;
        }
    }

    public void sendHide() {
        if(mVisible && mEnabled) {
            delegateHide();
            hideAnimation();
            mVisible = false;
        }
    }

    public void setVisible(final boolean visible) {
        if(!mEnabled) {
            return;
        }

        // Ending a running animator jumps it to its end value first, so it cannot overwrite the
        // translation set below.
        if(mCurrentAnimator != null && mCurrentAnimator.isRunning()) {
            mCurrentAnimator.end();
        }

        mVisible = visible;

        setTranslationY(mVisible ? 0 : mTranslationY);
    }

    /**
     * Also marks the view visible, so a later sendShow is ignored until a sendHide.
     */
    public void enable() {
        mEnabled = true;
        mVisible = true;
        showAnimation();
    }

    public void disable() {
        mEnabled = false;
        mVisible = false;
        hideAnimation();
    }

    private void delegateShow() {
        if(mListener != null) {
            mListener.onShow();
        }
    }

    private void delegateHide() {
        if(mListener != null) {
            mListener.onHide();
        }
    }

    private void showAnimation() {
        // The animation starts from the current translation, so reversing mid-animation continues
        // from where the view is instead of jumping.
        mCurrentAnimator = ObjectAnimator
                .ofFloat(this, PROPERTY_TRANSLATION_Y, getTranslationY(),
                        TRANSLATION_Y);
        mCurrentAnimator.setInterpolator(new AccelerateInterpolator());
        mCurrentAnimator.start();
    }

    private void hideAnimation() {
        mCurrentAnimator = ObjectAnimator
                .ofFloat(this, PROPERTY_TRANSLATION_Y, getTranslationY(),
                        mTranslationY);
        mCurrentAnimator.setInterpolator(new DecelerateInterpolator());
        mCurrentAnimator.start();
    }

    interface ShowHideListener {
        void onShow();
        void onHide();
    }
}
