/*
 * Measures a frame so that one side follows the other by a coefficient. In side mode the given
 * width is kept and the height becomes width times the coefficient; in top mode the given height
 * is kept and the width becomes height times the coefficient; in none mode the specs pass through
 * unchanged. The constructor reads the mode and coefficient from layout attributes, the setter can
 * change the coefficient, and both are saved and restored with the instance state. For example,
 * width 400 with coefficient 0.75 gives height 300.
 */
package biz.valnonix.mdplayer.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import biz.valnonix.mdplayer.R;

/**
 * Keeps a requested dimension ratio
 */
public class RectangularFrameLayout extends FrameLayout {

    /**
     * Constant order matters, because attribute values and saved state map to constants by their
     * ordinal positions.
     */
    private enum EdgeForAdjustment {
        none,
        side,
        top
    }

    public RectangularFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RectangularFrameLayout,
                0, 0);
        // Index 1 of the obtained array is read as an ordinal into the enum, defaulting to none;
        // index 0 gives the coefficient, defaulting to 1 so an unset value yields a square.
        mEdgeForAdjustment = EdgeForAdjustment.values()[a.getInt(
                1,
                EdgeForAdjustment.none.ordinal())];
        mEdgeCoefficient = a.getFloat(0, 1f);

        a.recycle();
    }

    /**
     * Field initializers run before the constructor body, so the attribute value read there
     * replaces this one.
     */
    private EdgeForAdjustment mEdgeForAdjustment = EdgeForAdjustment.none;

    private float mEdgeCoefficient;

    /**
     * Takes effect at the next measure pass.
     */
    public void setEdgeCoefficient(float coefficient) {
        mEdgeCoefficient = coefficient;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        switch (mEdgeForAdjustment) {
            case side:
                // The product is truncated toward zero, so width 333 with coefficient 0.75 gives
                // height 249, not 250. Both specs are EXACTLY, so children get this size whatever
                // the parent's height spec was.
                final int t = View.MeasureSpec.makeMeasureSpec((int)(w * mEdgeCoefficient), View.MeasureSpec.EXACTLY);
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), t);
                break;
            case top:
                final int l = View.MeasureSpec.makeMeasureSpec((int)(h * mEdgeCoefficient), View.MeasureSpec.EXACTLY);
                super.onMeasure(l, View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                break;
            case none:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                break;
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        switch (mEdgeForAdjustment) {
            case side:
                // Hands the derived height to the superclass, matching the value used in
                // onMeasure.
                super.onSizeChanged(w, (int)(w * mEdgeCoefficient), oldw, oldh);
                break;
            case top:
                super.onSizeChanged((int)(h * mEdgeCoefficient), h, oldw, oldh);
                break;
            case none:
                super.onSizeChanged(w, h, oldw, oldh);
                break;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.edgeForAdjustment = mEdgeForAdjustment.ordinal();
        ss.edgeCoefficient = mEdgeCoefficient;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        // The stored ordinal maps back through values(), so it relies on the same constant order
        // as when it was saved.
        mEdgeForAdjustment = EdgeForAdjustment.values()[ss.edgeForAdjustment];
        mEdgeCoefficient = ss.edgeCoefficient;
    }

    static class SavedState extends BaseSavedState {
        int edgeForAdjustment;
        float edgeCoefficient;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Fields are written after the superclass state and must be read back in the same
            // order in the private constructor.
            super.writeToParcel(out, flags);
            out.writeInt(edgeForAdjustment);
            out.writeFloat(edgeCoefficient);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        private SavedState(Parcel in) {
            super(in);
            edgeForAdjustment = in.readInt();
            edgeCoefficient = in.readFloat();
        }
    }
}
