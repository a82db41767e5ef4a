/*
 * Radio button where a click on an unchecked button checks it, and a click on a checked button
 * flips an extra flag while the button stays checked. The flag is exposed as a custom drawable
 * state, so state-list artwork can show it. Its initial value comes from an XML attribute, and
 * onCreateDrawableState adds the state whenever the flag is set.
 */
package biz.valnonix.mdplayer.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import biz.valnonix.mdplayer.R;

/**
 * Radio button with an extra state: clicking it while checked toggles the second state.
 */
public class TwoStateRadioButton extends AppCompatRadioButton {

    /**
     * One-element state set merged into the drawable state while the flag is set.
     */
    private static final int[] SECOND_STATE = {R.attr.second_state};

    private boolean mSecondState = false;

    /**
     * Creates the button from XML attributes.
     */
    public TwoStateRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TwoStateRadioButton, 0, 0);

        try {
            // An absent attribute leaves the flag false, and the finally block recycles the array
            // even if the read throws.
            mSecondState = a.getBoolean(0, false);
        }
        finally {
            a.recycle();
        }
    }


    @Override
    public void toggle() {
        // Checking an unchecked button clears the flag, so every fresh selection starts in the
        // first state.
        if (!isChecked()) {
            super.toggle();
            mSecondState = false;
        } else {
            toggleState();
        }
    }

    private void toggleState() {
        mSecondState = !mSecondState;
        refreshDrawableState();
    }

    public boolean isSecondState() {
        return mSecondState;
    }

    /**
     * Stores the flag without calling refreshDrawableState, unlike toggleState, so the artwork
     * changes only on the next drawable-state refresh.
     */
    public void setSecondState(final boolean secondState) {
        mSecondState = secondState;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room for SECOND_STATE.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if(mSecondState) {
            mergeDrawableStates(drawableState, SECOND_STATE);
        }
        return drawableState;
    }
}
