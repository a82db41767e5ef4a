/*
 * Extends the app bar's behavior with two hooks. A flag set from outside can stop the bar from
 * intercepting touch events, so drags on it are not taken over by the bar. A listener is told each
 * time the bar accepts a nested scroll. Both the legacy and the typed onStartNestedScroll
 * overloads notify it, so the callback fires whichever overload CoordinatorLayout calls.
 */
package biz.valnonix.mdplayer.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class ScrollInHeaderBehavior extends AppBarLayout.Behavior {
    /**
     * When true, touch interception is refused outright and the base class is not consulted.
     */
    private boolean mDontInterceptScroll;
    private NestedScrollStartedListener mListener;

    public interface NestedScrollStartedListener {

        void onNestedScrollStarted();
    }

    public ScrollInHeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDontInterceptScroll(boolean dontInterceptScroll) {
        mDontInterceptScroll = dontInterceptScroll;
    }

    public void setListener(NestedScrollStartedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        // The short-circuit means the base class never sees the event while interception is
        // disabled.
        return !mDontInterceptScroll && super.onInterceptTouchEvent(parent, child, ev);
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout parent, final AppBarLayout child,
                                       final View directTargetChild, final View target, final int nestedScrollAxes) {
        boolean result = super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
        // Fires only when the base behavior accepted the scroll; a refused scroll or a null
        // listener gives no callback.
        if (mListener != null && result) {
            mListener.onNestedScrollStarted();
        }
        return result;
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout parent, final AppBarLayout child,
                                       final View directTargetChild, final View target, final int nestedScrollAxes,
                                       final int type) {
        boolean result = super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
        if (mListener != null && result) {
            mListener.onNestedScrollStarted();
        }
        return result;
    }
}
