/*
 * Lets a RecyclerScrollAwareDelegate follow vertical nested scrolling in its CoordinatorLayout.
 * Only purely vertical scrolls are accepted. Each scroll step first stops a fling that has stalled
 * at the list edge, then asks the delegate to hide when content moved up under a downward scroll
 * or to show when it moved back.
 */
package biz.valnonix.mdplayer.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import biz.valnonix.mdplayer.ui.views.RecyclerScrollAwareDelegate;

/**
 * CoordinatorLayout behavior that reacts on nested scroll of
 * its dependent RecyclerView.
 */
public class RecyclerScrollAwareBehavior
        extends CoordinatorLayout.Behavior<RecyclerScrollAwareDelegate> {

    /**
     * The Context and AttributeSet constructor lets the behavior be named in layout XML.
     */
    public RecyclerScrollAwareBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(
            CoordinatorLayout coordinatorLayout,
            RecyclerScrollAwareDelegate child,
            View directTargetChild,
            View target,
            int nestedScrollAxes,
            int type) {
        // Exact equality, so a scroll that reports both axes is not accepted.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(
            final CoordinatorLayout coordinatorLayout,
            final RecyclerScrollAwareDelegate child,
            final View target,
            final int dxConsumed,
            final int dyConsumed,
            final int dxUnconsumed,
            final int dyUnconsumed,
            final int type) {
        super.onNestedScroll(
                coordinatorLayout,
                child,
                target,
                dxConsumed,
                dyConsumed,
                dxUnconsumed,
                dyUnconsumed,
                type);

        // Runs before the show/hide decision, so a fling that hits the list edge ends here.
        MiscUtils.stopNestedScrollIfNeeded(dyConsumed, target, type);

        // Positive dy (scrolling down) hides, negative shows, and zero changes nothing.
        if (dyConsumed > 0) {
            child.sendHide();
        } else if (dyConsumed < 0) {
            child.sendShow();
        }
    }
}
