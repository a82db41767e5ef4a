/*
 * A check box with a third, half-checked state exposed as a custom drawable state. Half-checked
 * and checked are kept mutually exclusive: every setChecked call clears the half flag, and turning
 * the half flag on first unchecks the box.
 */
package biz.valnonix.mdplayer.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import biz.valnonix.mdplayer.R;

public class HalfCheckableCheckBox extends AppCompatCheckBox {
    private static final int[] HALF_CHECKED = {R.attr.half_checked};
    private boolean mHalfChecked = false;

    public HalfCheckableCheckBox(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(final Context context, final AttributeSet attrs) {
        // Index 0 of the HalfCheckableCheckBox styleable gives the initial half-checked flag,
        // default false.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HalfCheckableCheckBox,
                0, 0);

        try {
            mHalfChecked = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    public void setHalfChecked(boolean halfChecked) {
        // Order matters here: setChecked(false) clears mHalfChecked, so the flag is stored only
        // afterwards.
        if (halfChecked)
            setChecked(false);
        mHalfChecked = halfChecked;
        refreshDrawableState();
    }

    @Override
    public void setChecked(boolean checked) {
        mHalfChecked = false;
        refreshDrawableState();
        super.setChecked(checked);
    }

    @Override
    public void toggle() {
        // Cycles checked to unchecked, half to unchecked, and unchecked to checked. Every branch
        // ends with the half flag off.
        if (isChecked()) {
            setChecked(false);
            setHalfChecked(false);
        } else if (mHalfChecked) {
            setChecked(false);
            setHalfChecked(false);
        } else {
            setChecked(true);
            setHalfChecked(false);
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the half_checked state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (mHalfChecked)
            mergeDrawableStates(drawableState, HALF_CHECKED);

        return drawableState;
    }
}
