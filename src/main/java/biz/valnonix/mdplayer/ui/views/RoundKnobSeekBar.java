/*
 * Draws a circular knob from layered drawables and maps touch positions to a progress value along
 * an arc from a start angle to an end angle, measured clockwise from the positive x axis because
 * screen y grows downward. The constructor reads resource ids, range and angles from XML. onLayout
 * loads the drawables and fits their rectangles to the padded view. onDraw paints the background,
 * selector, secondary progress, a rotated progress drawable and scale dots. onTouchEvent feeds
 * each touch point to computeProgress, which turns it into a clamped progress, notifies the
 * listener and triggers a redraw; progress, max and secondary progress live in this class's own
 * fields.
 */
package biz.valnonix.mdplayer.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import biz.valnonix.mdplayer.R;

/**
 * Round knob seek bar whose progress follows the touch angle between a start and an end angle.
 */
public class RoundKnobSeekBar
        extends AppCompatSeekBar {

    // number of scale sections
    private static final int SCALE_SECTIONS_COUNT = 2;
    // tolerance in degrees past the end angle within which a touch still changes progress
    private static final int PROGRESS_ADDITION = 20;
    // largest fraction of max a single drag step may change the progress by
    private static final double PROGRESS_MULTIPLIER = 0.3;
    // default pre-rotation of the progress drawable
    private static final int DRAWABLE_PREROTATE = 0;
    // default progress drawable inset
    private static final int DRAWABLE_INSET = 0;
    // seekbar default max progress
    private static final int SEEKBAR_MAX = 100;
    // seekbar default progress
    private static final int SEEKBAR_PROGRESS = 0;
    // seekbar default start angle
    private static final int SEEKBAR_START_ANGLE = 135;
    // seekbar default end angle
    private static final int SEEKBAR_END_ANGLE = 405;
    private static final int START_ANGLE = 135;
    private static final int END_ANGLE = 405;

    private static final double HALF_DEGREES_CIRCLE = 180.0;
    private static final double FULL_DEGREES_CIRCLE = 360.0;
    private static final double PI = 3.141592653589793;

    /**
     * Number of equal sections the scale divides the arc into; drawScale places one more dot than
     * this, so the default 2 gives dots at both ends and the middle.
     */
    private final int mScaleSectionsCount;
    /**
     * Padded content box, reset on each layout; its center is the pivot for touch angles and it is
     * the base for the other drawable rectangles.
     */
    private final Rect mBackgroundDrawableRect = new Rect();
    private final Rect mProgressDrawableRect = new Rect();
    private final Rect mSecondProgressDrawableRect = new Rect();
    private final Rect mScalePointDrawableRect = new Rect();
    private final Rect mSelectorDrawableRect = new Rect();
    /**
     * Resource ids read from XML, where -1 means the attribute is absent; onLayout loads a
     * drawable only when its enabled id is not -1.
     */
    private final int mBackgroundDrawableResId;
    private final int mProgressDrawableResId;
    private final int mSecondProgressDrawableResId;
    private final int mScalePointOnDrawableResId;
    private final int mScalePointOffDrawableResId;
    private final int mSelectorDrawableResId;
    /**
     * Disabled ids default to the matching enabled id (the on dot for the scale), so a knob
     * without disabled artwork reuses its enabled artwork when disabled.
     */
    private final int mBackgroundDrawableDisableResId;
    private final int mProgressDrawableDisableResId;
    private final int mSecondProgressDrawableDisableResId;
    private final int mScalePointDrawableDisableResId;
    private final int mSelectorDrawableDisableResId;
    /**
     * Pixels trimmed from each side of the content box for the progress and selector rectangles;
     * drawScale also pulls the dots inward by half of it.
     */
    private final int mProgressDrawableInset;
    /**
     * Extra degrees added to the start-angle rotation of the progress drawable, so artwork that
     * does not point along the x axis can be lined up with the start angle.
     */
    private final int mProgressDrawablePreRotate;

    /**
     * These stay null until onLayout loads them; onDraw and drawScale skip any layer that is null.
     */
    private Drawable mBackgroundDrawable;
    private Drawable mProgressDrawable;
    private Drawable mSecondProgressDrawable;
    private Drawable mScalePointOnDrawable;
    private Drawable mScalePointOffDrawable;
    private Drawable mSelectorDrawable;
    private Drawable mBackgroundDrawableDisable;
    private Drawable mProgressDrawableDisable;
    private Drawable mSecondProgressDrawableDisable;
    private Drawable mScalePointDrawableDisable;
    private Drawable mSelectorDrawableDisable;
    /**
     * Set only when ACTION_DOWN calls onStartTrackingTouch and cleared on up or cancel; up and
     * cancel act only while it is set.
     */
    private boolean mIsDragging;

    // listener for progress changes
    private OnSeekBarChangeListener mOnSeekBarChangeListener;
    // current progress
    private int mProgress;
    // max progress
    private int mMax =  SEEKBAR_MAX;
    // start angle, which progress begins
    private int mStartAngle = SEEKBAR_START_ANGLE;
    // end angle, which progress ends
    private int mEndAngle = SEEKBAR_END_ANGLE;
    // secondary progress, kept equal to the progress. Initial value is 0.
    private int mSecondaryProgress;

    /**
     * Creates the knob with default attributes.
     */
    public RoundKnobSeekBar(@NonNull final Context context) {
        this(context, null);
    }

    /**
     * RoundKnobSeekBar using xml.
     */
    public RoundKnobSeekBar(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * RoundKnobSeekBar using xml.
     */
    public RoundKnobSeekBar(@NonNull final Context context,
                            @Nullable final AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by styleable index; defStyle is passed as the default style
        // attribute, with no default style resource.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundKnobSeekBar, defStyle, 0);

        mBackgroundDrawableResId = a.getResourceId(1, -1);
        mProgressDrawableResId = a.getResourceId(5, -1);
        mSecondProgressDrawableResId = a.getResourceId(14, -1);

        mScalePointOnDrawableResId = a.getResourceId(12, -1);
        mScalePointOffDrawableResId = a.getResourceId(11, -1);

        mSelectorDrawableResId = a.getResourceId(17, -1);
        // Each default here is the enabled id read just above, which is why the enabled ids must
        // be read first.
        mBackgroundDrawableDisableResId = a.getResourceId(0,
                mBackgroundDrawableResId);
        mProgressDrawableDisableResId = a.getResourceId(6,
                mProgressDrawableResId);
        mSecondProgressDrawableDisableResId = a.getResourceId(15,
                mSecondProgressDrawableResId);
        mScalePointDrawableDisableResId = a.getResourceId(10,
                mScalePointOnDrawableResId);
        mSelectorDrawableDisableResId = a.getResourceId(18,
                mSelectorDrawableResId);

        // Max, progress and angles are written straight to the fields, bypassing setMax and
        // setProgress, so no clamping or listener call happens during construction.
        mMax = a.getInt(3, SEEKBAR_MAX);
        mProgress = a.getInt(4, SEEKBAR_PROGRESS);
        mStartAngle = a.getInt(19, SEEKBAR_START_ANGLE);
        mEndAngle = a.getInt(2, SEEKBAR_END_ANGLE);
        mProgressDrawableInset = a.getDimensionPixelSize(7, DRAWABLE_INSET);
        mProgressDrawablePreRotate = a.getInteger(8, DRAWABLE_PREROTATE);
        mScaleSectionsCount = a.getInteger(13, SCALE_SECTIONS_COUNT);

        // The TypedArray goes back to the shared pool here; no attribute may be read from it
        // afterwards.
        a.recycle();
    }

    /**
     * Converts a touch point to progress by taking its angle around the content box center and
     * mapping the arc from start to end angle onto 0..max. With the defaults (135 to 405, max
     * 100), a touch to the right of center gives 0 + 360 - 135 = 225 degrees into the arc, and 225
     * / 270 * 100 = 83.
     */
    private void computeProgress(double x, double y, boolean fromUser) {
        final double originX = x - mBackgroundDrawableRect.centerX();
        final double originY = y - mBackgroundDrawableRect.centerY();

        final float startProgress = getProgress();

        float progress;
        // atan2 gives -180..180 degrees, growing clockwise on screen, so straight below the center
        // is 90 and straight above is -90.
        final double touchAngle = Math.atan2(originY, originX) / PI * HALF_DEGREES_CIRCLE;

        // Dead zone: an angle below the start that lies more than PROGRESS_ADDITION past the end
        // even after adding a full turn leaves progress unchanged. With the defaults this is any
        // angle from 65 to 135, the gap at the bottom of the knob.
        if (touchAngle < mStartAngle && touchAngle + FULL_DEGREES_CIRCLE > mEndAngle + PROGRESS_ADDITION) {
            progress = startProgress;
        } else {
            // Angles below the start get 360 added so the arc stays continuous across the 180/-180
            // seam; -90 becomes 270, which is 135 degrees into the arc and gives 50 with max 100.
            double progressDegree = touchAngle < mStartAngle ? FULL_DEGREES_CIRCLE + touchAngle : touchAngle;
            progressDegree -= mStartAngle;

            // Touches within the tolerance band past the end give values above max, up to 290 /
            // 270 of it with the defaults; the clamp below cuts these back to max.
            progress = (float) progressDegree / (mEndAngle - mStartAngle) * mMax;

            // while dragging, ignore jumps too large to be a continuous move
            if(Math.abs(progress - startProgress) >= mMax * PROGRESS_MULTIPLIER && fromUser) {
                // With max 100 the threshold is 30, so a drag step that would jump from 10 to 83
                // keeps 10. ACTION_DOWN passes fromUser false, so the first touch may jump
                // anywhere.
                progress = startProgress;
            }
        }
        // The float is truncated toward zero before clamping, so 16.7 becomes 16.
        mProgress = Math.min(mMax, (int) progress);
        mProgress = Math.max(0, mProgress);
        // The listener is called on every touch step, even when the value did not change.
        onProgressRefreshFromUser(mProgress);

        setSecondaryProgress(mProgress);
        invalidate();
    }

    /**
     * Gives the selector and the on-state scale dot an enabled-and-pressed state, or an empty
     * state, so state-list artwork can show the press; the other drawables keep their state.
     */
    private void setDrawablePressed(final boolean isPressed) {
        if (mSelectorDrawable != null) {
            if (isPressed) {
                mSelectorDrawable.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed});
            } else {
                mSelectorDrawable.setState(new int[]{});
            }
        }

        if (mScalePointOnDrawable != null) {
            if (isPressed) {
                mScalePointOnDrawable.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed});
            } else {
                mScalePointOnDrawable.setState(new int[]{});
            }
        }
    }

    /**
     * These four padding helpers bound the content box that onLayout assigns to the background
     * rectangle.
     */
    private int getEndX() {
        return getWidth() - getPaddingRight();
    }

    private int getEndY() {
        return getHeight() - getPaddingBottom();
    }

    private int getStartX() {
        return getPaddingLeft();
    }

    private int getStartY() {
        return getPaddingTop();
    }

    @Override
    public int getMax() {
        return mMax;
    }

    /**
     * Fraction of the arc covered, from 0 to 1 while progress stays within 0..max.
     */
    private float getPercent() {
        return ((float) mProgress / (float) mMax);
    }

    @Override
    public int getProgress() {
        return mProgress;
    }

    @Override
    public int getSecondaryProgress() {
        return mSecondaryProgress;
    }

    @Override
    protected void onDraw(@NonNull final Canvas canvas) {
        // Each layer picks its enabled or disabled drawable from the current enabled state;
        // setEnabled invalidates, so this runs again after a change.
        final boolean isEnabled = isEnabled();


        Drawable backgroundDrawable = isEnabled ? mBackgroundDrawable : mBackgroundDrawableDisable;
        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(mBackgroundDrawableRect);
            backgroundDrawable.draw(canvas);
        }

        Drawable selectorDrawable = isEnabled ? mSelectorDrawable : mSelectorDrawableDisable;
        if (selectorDrawable != null) {
            selectorDrawable.setBounds(mSelectorDrawableRect);
            selectorDrawable.draw(canvas);
        }

        // Each save/restore pair keeps a rotation local to its own layer, so the later layers and
        // the scale are drawn unrotated.
        canvas.save();

        final Drawable secondProgressDrawable = isEnabled ? mSecondProgressDrawable : mSecondProgressDrawableDisable;

        if (secondProgressDrawable != null) {
            secondProgressDrawable.setBounds(mSecondProgressDrawableRect);
            secondProgressDrawable.draw(canvas);
        }

        canvas.restore();
        canvas.save();

        final Drawable progressDrawable = isEnabled ? mProgressDrawable : mProgressDrawableDisable;

        if (progressDrawable != null) {
            progressDrawable.setBounds(mProgressDrawableRect);

            // Two rotations about the progress rectangle center: first to the start angle plus the
            // pre-rotation, then by the covered part of the sweep. With the defaults and progress
            // 50 of 100, the total is pre-rotate + 135 + 135 degrees.
            canvas.rotate(mProgressDrawablePreRotate + mStartAngle, mProgressDrawableRect.centerX(),
                    mProgressDrawableRect.centerY());
            canvas.rotate((mEndAngle - mStartAngle) * getPercent(), mProgressDrawableRect.centerX(),
                    mProgressDrawableRect.centerY());

            progressDrawable.draw(canvas);
        }

        canvas.restore();

        canvas.save();
        // The content box is offset by the padding, so its center coordinates include the left and
        // top padding.
        final int radius = Math.min(mBackgroundDrawableRect.centerX(), mBackgroundDrawableRect.centerY());

        drawScale(canvas, radius);

        canvas.restore();
    }

    /**
     * Places a bitmap dot at each section boundary on a circle around the point (radius, radius),
     * whose radius is shrunk by half the inset, and chooses on, off or disabled artwork for each
     * dot.
     */
    private void drawScale(final Canvas canvas, final int radius) {
        // Float division, so the step keeps its fraction. With max 100 and 2 sections the step
        // is 50, giving points at 135, 270 and 405 degrees.
        final float step = (float) getMax() / mScaleSectionsCount;

        /* loop draws a scale point at every section boundary,
           using the ON drawable for points the progress has passed and the OFF drawable otherwise */

        for (int i = 0; i < mScaleSectionsCount + 1; i++) {
            // A dot's angle into the arc is i * step / max * sweep, so with 2 sections and a 270
            // degree sweep the dots sit 0, 135 and 270 degrees past the start.
            final float progressAngle = ((i * step)/getMax()) * (mEndAngle - mStartAngle);

            // A dot counts as reached only when the progress angle is at least 2 degrees past it.
            // With max 100 and progress 50, the progress angle is 135, so the middle dot at 135
            // stays off and only the first dot is on; at progress 0 every dot is off.
            final boolean progressOn = (progressAngle + 2) <= getPercent() * (mEndAngle - mStartAngle);

            final float startAngle = progressAngle + mStartAngle;

            final Drawable dot = isEnabled()
                    ? progressOn ? mScalePointOnDrawable : mScalePointOffDrawable
                    : mScalePointDrawableDisable;
            if (dot == null) {
                continue;
            }

            // Cosine and sine place the dot's center on the circle, and subtracting half the
            // intrinsic size turns that into the bitmap's top-left corner; inset / 2 is integer
            // division.
            final double horizontalPoint = (radius - mProgressDrawableInset / 2) * Math.cos(Math.toRadians(startAngle))
                                            + radius
                                            - dot.getIntrinsicWidth() / 2;
            final double verticalPoint = (radius - mProgressDrawableInset / 2) * Math.sin(Math.toRadians(startAngle))
                                        + radius
                                        - dot.getIntrinsicHeight() / 2;

            // Scale point drawables must be BitmapDrawables; any other type fails this
            // cast.
            final Bitmap bmp = ((BitmapDrawable) dot).getBitmap();
            // Coordinates are truncated to whole pixels and the bitmap is drawn at its own pixel
            // size, with no paint.
            canvas.drawBitmap(bmp, (int)horizontalPoint, (int)verticalPoint, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every layout pass reloads the drawables from resources and resets their rectangles;
        // before the first layout every drawable is null and onDraw paints nothing.
        mBackgroundDrawableRect.set(getStartX(), getStartY(), getEndX(), getEndY());

        if(-1 != mBackgroundDrawableResId) {
            mBackgroundDrawable = ContextCompat.getDrawable(getContext(), mBackgroundDrawableResId);
            mBackgroundDrawableDisable = ContextCompat.getDrawable(getContext(), mBackgroundDrawableDisableResId);
        }

        if (-1 != mProgressDrawableResId) {
            mProgressDrawable = ContextCompat.getDrawable(getContext(), mProgressDrawableResId);
            mProgressDrawableDisable = ContextCompat.getDrawable(getContext(), mProgressDrawableDisableResId);
            // The progress and selector rectangles are the content box shrunk by the inset on
            // every side, while the secondary progress uses the full box.
            mProgressDrawableRect.set(mBackgroundDrawableRect);
            mProgressDrawableRect.inset(mProgressDrawableInset, mProgressDrawableInset);
        }

        if (-1 != mSecondProgressDrawableResId) {
            mSecondProgressDrawable = ContextCompat.getDrawable(getContext(), mSecondProgressDrawableResId);
            mSecondProgressDrawableDisable = ContextCompat.getDrawable(getContext(), mSecondProgressDrawableDisableResId);
            mSecondProgressDrawableRect.set(mBackgroundDrawableRect);
        }

        if (-1 != mScalePointOnDrawableResId) {
            mScalePointOnDrawable = ContextCompat.getDrawable(getContext(), mScalePointOnDrawableResId);
            mScalePointDrawableDisable= ContextCompat.getDrawable(getContext(), mScalePointDrawableDisableResId);

            if (-1 != mScalePointOffDrawableResId) {
                mScalePointOffDrawable = ContextCompat.getDrawable(getContext(), mScalePointOffDrawableResId);
            } else {
                // Without off artwork the on drawable is shared, so reached and unreached dots
                // look the same.
                mScalePointOffDrawable = mScalePointOnDrawable;
            }

            if ( mScalePointOnDrawable != null) {
                mScalePointDrawableRect.set(0, 0,
                        mScalePointOnDrawable.getIntrinsicWidth(),
                        mScalePointOnDrawable.getIntrinsicHeight());
            }
        }

        if (-1 != mSelectorDrawableResId) {
            mSelectorDrawable = ContextCompat.getDrawable(getContext(), mSelectorDrawableResId);
            mSelectorDrawableDisable = ContextCompat.getDrawable(getContext(), mSelectorDrawableDisableResId);
            mSelectorDrawableRect.set(mBackgroundDrawableRect);
            mSelectorDrawableRect.inset(mProgressDrawableInset, mProgressDrawableInset);
        }
    }

    private void onStartTrackingTouch() {
        mIsDragging = true;

        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStartTrackingTouch(this);
        }
    }

    private void onStopTrackingTouch() {
        mIsDragging = false;

        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStopTrackingTouch(this);
        }
    }

    /**
     * Reports fromUser true, while setProgress reports false.
     */
    private void onProgressRefreshFromUser(final int progress) {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onProgressChanged(this, progress, true);
        }
    }

    /**
     * Returns false while disabled; otherwise always returns true so the view keeps receiving the
     * whole gesture. ACTION_UP and
     * ACTION_CANCEL act only after ACTION_DOWN started tracking, and both apply the final position
     * first.
     */
    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {
        // Returning false on ACTION_DOWN means the rest of that gesture is not delivered to this
        // view.
        if (!isEnabled()) {
            return false;
        }
        final double x = event.getX();
        final double y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Only ACTION_DOWN sets the dragging flag, so moves without a preceding down
                // reapply the pressed look on every event, and their later up or cancel does
                // nothing.
                if (!mIsDragging) {
                    setDrawablePressed(true);
                    setPressed(true);
                    invalidate();
                }

                computeProgress(x, y, true);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    setDrawablePressed(false);
                    computeProgress(x, y, true);
                    setPressed(false);
                    onStopTrackingTouch();

                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    setDrawablePressed(false);
                    computeProgress(x, y, true);
                    setPressed(false);
                    onStopTrackingTouch();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                setDrawablePressed(true);
                // The first touch passes fromUser false, so the jump filter is off and the knob
                // snaps straight to the touched angle; later moves are filtered.
                computeProgress(x, y, false);
                setPressed(true);
                onStartTrackingTouch();
                invalidate();
                break;
        }

        return true;
    }

    @Override
    public void setEnabled(final boolean isEnabled) {
        super.setEnabled(isEnabled);
        invalidate();
    }

    @Override
    public void setMax(final int max) {
        // Progress is lowered, through setProgress and its listener call, only when it exceeds the
        // new max; a raised max leaves progress alone but shrinks the drawn fraction.
        mMax = max;
        if (mProgress > mMax) {
            setProgress(mMax);
        }
        invalidate();
    }

    @Override
    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener l) {
        mOnSeekBarChangeListener = l;
    }

    @Override
    public void setProgress(final int progress) {
        // Clamps to 0..max and notifies with fromUser false even when the value is unchanged;
        // restoring instance state also comes through here.
        mProgress = Math.min(mMax, progress);
        mProgress = Math.max(0, mProgress);

        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onProgressChanged(this, mProgress, false);
        }

        setSecondaryProgress(mProgress);
        invalidate();
    }

    @Override
    public void setSecondaryProgress(final int secondaryProgress) {
        // Clamped to 0..max like progress; nothing is invalidated here, so setProgress and
        // computeProgress redraw after calling this.
        mSecondaryProgress = Math.min(mMax, secondaryProgress);
        mSecondaryProgress = Math.max(0, mSecondaryProgress);
    }

    /**
     * Parcels the superclass state followed by one int, the progress; the Parcel constructor must
     * read in the same order that writeToParcel writes.
     */
    private static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        int stateToSave;

        SavedState(final Parcelable superState) {
            super(superState);
        }

        private SavedState(final Parcel in) {
            super(in);
            stateToSave = in.readInt();
        }

        @Override
        public void writeToParcel(@NonNull final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(stateToSave);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState savedState = new SavedState(superState);

        // Only progress is saved; max, angles and artwork are read again from XML when the view is
        // recreated.
        savedState.stateToSave = getProgress();

        return savedState;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // State from any other class goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState savedState = (SavedState)state;

        // The superclass state is restored first; setProgress then clamps the saved value and
        // notifies the listener.
        super.onRestoreInstanceState(savedState.getSuperState());
        setProgress(savedState.stateToSave);
    }
}
