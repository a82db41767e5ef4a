/*
 * An image view that can be checked and exposes the flag as state_checked in its drawable state;
 * the starting value comes from XML attributes.
 */
package biz.valnonix.mdplayer.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

import biz.valnonix.mdplayer.R;

public class CheckableImageView extends AppCompatImageView implements Checkable {
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };
    private boolean mChecked;

    public CheckableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(final Context context, final AttributeSet attrs) {
        // Index 0 of the CheckableImageView styleable holds the initial checked flag, default
        // false. The TypedArray is recycled in finally even if reading throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CheckableImageView,
                0, 0);

        try {
            mChecked = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // One extra slot is reserved so state_checked can be merged into the returned array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked())
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);

        return drawableState;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Repeated calls with the same value return early and skip the drawable refresh.
        if (mChecked == checked)
            return;
        mChecked = checked;
        refreshDrawableState();
    }
}
