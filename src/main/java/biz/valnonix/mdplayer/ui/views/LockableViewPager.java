/*
 * A CyclicViewPager whose swiping and touch handling can be switched off at runtime, and which
 * reports a tap to a click listener it keeps itself. onTouchEvent compares movement since the down
 * event against the system touch slop to tell a tap from a drag. It then forwards the event to the
 * pager only while paging is enabled.
 */
package biz.valnonix.mdplayer.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;

import biz.valnonix.mdplayer.ui.views.imagepager.CyclicViewPager;

public class LockableViewPager extends CyclicViewPager {
    private boolean pagingEnabled;
    private boolean touchEnabled;
    /**
     * Distance in pixels a finger may move before the gesture stops counting as a tap.
     */
    private final int mSlop;
    private float mDownX;
    private float mDownY;
    private boolean mClicked;
    private View.OnClickListener mOnClickListener;

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagingEnabled = true;
        touchEnabled = true;
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With touch disabled every event is refused. Example: with a slop of 24 px, a move 30 px
        // right of the down point clears mClicked, so the up event fires no click.
        if (!touchEnabled)
            return false;

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                float dX = ev.getRawX() - mDownX;
                float dY = ev.getRawY() - mDownY;
                if (Math.abs(dX) > mSlop || Math.abs(dY) > mSlop) {
                    mClicked = false;
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // Raw screen coordinates are used so the pager's own scrolling does not shift the
                // measured distance.
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                mClicked = true;
                break;
            }
            case MotionEvent.ACTION_UP:
                mDownX = 0f;
                mDownY = 0f;
                if (mClicked && mOnClickListener != null) {
                    mOnClickListener.onClick(this);
                }
                break;
        }
        try {
            // While paging is off, only the up event reaches the pager, turned into a cancel, so a
            // gesture under way ends without a page change. An IllegalArgumentException from the
            // pager is caught and the event reported as unhandled.
            if (pagingEnabled) {
                return super.onTouchEvent(ev);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                ev.setAction(MotionEvent.ACTION_CANCEL);
                return super.onTouchEvent(ev);
            }
        } catch (IllegalArgumentException ex) {
            return false;
        }
        return false;
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        if (!isClickable())
            setClickable(true);
        mOnClickListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The pager never intercepts while touch or paging is off, so children keep their touches
        // then.
        return touchEnabled && (pagingEnabled && super.onInterceptTouchEvent(ev));
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

}
