/*
 * Drives a fast-scroll track beside a RecyclerView in both directions. Dragging maps the touch y
 * to a proportion of this view's height, moves the handle and bubble there, turns the proportion
 * into an adapter position, scrolls the list to it and shows that position's text in the bubble.
 * When the list scrolls by other means, a scroll listener moves the handle to match the list's
 * offset, except while the handle is selected during a drag. Callers need setViewsToUse for the
 * handle and bubble, setRecyclerView to link the list, and setCursorRecyclerAdapter, without which
 * touches get default handling.
 */
package biz.valnonix.mdplayer.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class RecyclerViewFastScroller extends LinearLayout {

    private static final int BUBBLE_ANIMATION_DURATION = 100;

    private TextView mBubble;
    private View mHandle;
    private RecyclerView mRecyclerView;
    /**
     * Track length in pixels, used by every y-to-proportion mapping; it stays 0 until the first
     * size change.
     */
    private int mHeight;
    private boolean mIsInitialized = false;
    private ObjectAnimator mCurrentAnimator = null;
    private static final float ANIMATION_ALPHA_START = 0;
    private static final float ANIMATION_ALPHA_END = 1;
    private static final int OFFSET = 0;
    private static final float PROPORTION_ZERO = 0f;
    private static final float PROPORTION_ONE = 1f;
    private OnFastScrollerInteract scrollerInteract;
    /**
     * Only gates touch handling; positions and texts come from the RecyclerView's own adapter.
     */
    private RecyclerView.Adapter mAdapter;

    /**
     * Pixels from the bottom within which the handle's lower edge counts as reaching the end.
     */
    private final static int TRACK_SNAP_RANGE = 5;

    /**
     * The RecyclerView's adapter must implement this. Its item count is what the track maps onto,
     * which may differ from the adapter's own count.
     */
    public interface BubbleTextGetter {

        int getBubbleTextItemsCount();

        String getTextToShowInBubble(int pos);
        boolean isBubbleEnabled();
    }

    public RecyclerViewFastScroller(Context context) {
        super(context);
        init();
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setScrollerInteract(final OnFastScrollerInteract listener) {
        scrollerInteract = listener;
    }

    private void init() {
        // Keeps setup from running twice if init is reached again.
        if (mIsInitialized) {
            return;
        }
        mIsInitialized = true;
        setOrientation(LinearLayout.HORIZONTAL);
        // Children are not clipped to their own bounds when drawn.
        setClipChildren(false);
    }

    public void setViewsToUse(@LayoutRes int layoutResId, @IdRes int bubbleResId,
                              @IdRes int handleResId) {
        // Inflates straight into this layout. The bubble starts INVISIBLE so it only appears while
        // dragging. The handle must exist, because touch and scroll handling use it without a null
        // check.
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        mBubble = (TextView) findViewById(bubbleResId);
        if (mBubble != null) {
            mBubble.setVisibility(INVISIBLE);
        }
        mHandle = findViewById(handleResId);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action;
        // With no adapter set, or one item or fewer, there is nothing to scroll, so the event gets
        // default handling.
        if (mAdapter == null || mAdapter.getItemCount() <= 1) {
            return super.onTouchEvent(event);
        }
        action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Touches left of the handle's padded start are refused so they pass to views
                // beneath; the rest of that gesture then never arrives here.
                if (event.getX() < mHandle.getX() - ViewCompat.getPaddingStart(mHandle)) {
                    return false;
                }
                if (scrollerInteract != null) {
                    scrollerInteract.onInteract(true);
                }
                // Cancelling first lets a running hide fade fire its cancel callback, which sets
                // the bubble INVISIBLE, so the visibility check below shows it again.
                if (mCurrentAnimator != null) {
                    mCurrentAnimator.cancel();
                }
                // The RecyclerView's adapter is cast to BubbleTextGetter here without a check, so
                // when a bubble is present it must implement that interface.
                if (mBubble != null && mBubble.getVisibility() == INVISIBLE
                        && mRecyclerView.getAdapter() != null
                        && ((BubbleTextGetter)mRecyclerView.getAdapter()).isBubbleEnabled()) {
                    showBubble();
                }
                mHandle.setSelected(true);
                float y = event.getY();
                // The handle is moved before the list, because setRecyclerViewPosition reads the
                // handle's new y to decide snapping.
                setBubbleAndHandlePosition(y);
                setRecyclerViewPosition(y);
                return true;

            case MotionEvent.ACTION_MOVE:
                float y1 = event.getY();
                setBubbleAndHandlePosition(y1);
                setRecyclerViewPosition(y1);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrollerInteract != null) {
                    scrollerInteract.onInteract(false);
                }
                mHandle.setSelected(false);
                if (mBubble != null && mBubble.getVisibility() != INVISIBLE) {
                    hideBubble();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(onScrollListener);
        }
        mRecyclerView = recyclerView;
        recyclerView.addOnScrollListener(onScrollListener);
        // This one-shot pre-draw listener places the handle for the list's current offset before
        // the first frame. It removes itself first so it runs only once, and returning true lets
        // the draw go ahead.
        recyclerView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (mBubble != null && !mHandle.isSelected()) {
                            int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
                            int verticalScrollRange = recyclerView.computeVerticalScrollRange();

                            float proportion = (float) verticalScrollOffset
                                    / ((float) verticalScrollRange - mHeight);
                            setBubbleAndHandlePosition(mHeight * proportion);
                        }
                        return true;
                    }
                });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mRecyclerView != null) {
            // Removing before adding keeps the listener from being registered twice across attach
            // cycles.
            mRecyclerView.removeOnScrollListener(onScrollListener);
            mRecyclerView.addOnScrollListener(onScrollListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(onScrollListener);
        }
    }

    private final RecyclerView.OnScrollListener onScrollListener
            = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // While the handle is selected the user is dragging, so list scrolls must not move the
            // handle under the finger.
            if (mBubble == null || mHandle.isSelected()) {
                return;
            }
            int verticalScrollOffset = rv.computeVerticalScrollOffset();
            int verticalScrollRange = rv.computeVerticalScrollRange();
            // Offset divided by (range minus track height) gives 0 at the top. For range 2000,
            // height 500 and offset 750, the proportion is 0.5 and the handle centres at y 250.
            float proportion = (float) verticalScrollOffset
                    / ((float) verticalScrollRange - mHeight);
            setBubbleAndHandlePosition(mHeight * proportion);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (scrollerInteract != null) {
                // RecyclerView's idle state is 0, so true is reported while the list is being
                // dragged or is settling.
                scrollerInteract.onInteract(newState > 0);
            }
        }

    };

    private void setRecyclerViewPosition(float y) {
        if (mRecyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter == null || !(adapter instanceof BubbleTextGetter)) {
            return;
        }
        BubbleTextGetter bubbleTextGetter = ((BubbleTextGetter) adapter);
        int itemCount = bubbleTextGetter.getBubbleTextItemsCount();
        float proportion;
        // The handle touching the top snaps to the first item, and its lower edge within
        // TRACK_SNAP_RANGE of the end snaps to the last, so both ends stay reachable despite the
        // handle's height. Otherwise y over track height is used: for 40 items, y 300 on a 600
        // track gives 0.5 and position 20, and proportion 1 gives 40, clamped to 39.
        if (mHandle.getY() <= 0) {
            proportion = PROPORTION_ZERO;
        } else if (mHandle.getY() + mHandle.getHeight() >= mHeight - TRACK_SNAP_RANGE) {
            proportion = PROPORTION_ONE;
        } else {
            proportion = y / (float)mHeight;
        }
        int targetPos = getValueInRange(0, itemCount - 1, (int)(proportion * (float)itemCount));
        scrollTo(targetPos);

        String bubbleText = bubbleTextGetter.getTextToShowInBubble(targetPos);
        if (mBubble != null) {
            mBubble.setText(bubbleText);
        }
    }

    private void scrollTo(int targetPos) {
        if (mRecyclerView == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager manager = (LinearLayoutManager)layoutManager;
            // Offset 0 puts the target item at the top edge. Other layout managers are not
            // scrolled, though the bubble text is still updated.
            manager.scrollToPositionWithOffset(targetPos, OFFSET);
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager)layoutManager;
            manager.scrollToPositionWithOffset(targetPos, OFFSET);
        }
    }

    /**
     * Clamps value to min..max; if min exceeds max, max is returned.
     */
    private int getValueInRange(int min, int max, int value) {
        int minimum = Math.max(min, value);
        return Math.min(minimum, max);
    }

    private void setBubbleAndHandlePosition(float y) {
        int handleHeight = mHandle.getHeight();
        int handleMaxY = mHeight - handleHeight;
        int handleHalfH = handleHeight / 2;
        // Centres the handle on y and keeps it inside the track: on a 600 track with a 40 px
        // handle, y 10 gives -10, clamped to 0.
        mHandle.setY(getValueInRange(0, handleMaxY, (int)(y - handleHalfH)));
        if (mBubble != null) {
            int bubbleHeight = mBubble.getHeight();
            int bubbleMaxY = mHeight - bubbleHeight - handleHalfH;
            // The bubble's bottom edge follows y, and the bubble stays at least half a handle
            // above the track bottom.
            mBubble.setY(getValueInRange(0, bubbleMaxY, (int)(y - bubbleHeight)));
        }
    }

    private void showBubble() {
        if (mBubble == null) {
            return;
        }
        mBubble.setVisibility(VISIBLE);
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        // Fades alpha from 0 to 1 over 100 ms.
        mCurrentAnimator = ObjectAnimator.ofFloat(mBubble, "alpha",
                ANIMATION_ALPHA_START, ANIMATION_ALPHA_END).setDuration(BUBBLE_ANIMATION_DURATION);
        mCurrentAnimator.start();
    }

    private void hideBubble() {
        if (mBubble == null) {
            return;
        }
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        mCurrentAnimator = ObjectAnimator.ofFloat(mBubble, "alpha",
                ANIMATION_ALPHA_END, ANIMATION_ALPHA_START).setDuration(BUBBLE_ANIMATION_DURATION);
        // Both end and cancel hide the bubble and clear the animator, so a later ACTION_DOWN sees
        // INVISIBLE and shows the bubble again.
        mCurrentAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mBubble.setVisibility(INVISIBLE);
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                mBubble.setVisibility(INVISIBLE);
                mCurrentAnimator = null;
            }
        });
        mCurrentAnimator.start();
    }

    public void setCursorRecyclerAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Receives true when a drag starts or the list starts moving, and false when the finger lifts
     * or the list goes idle.
     */
    public interface OnFastScrollerInteract {

        void onInteract(boolean interact);
    }
}
