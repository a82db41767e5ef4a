/*
 * A check box whose drawing is replaced: when checked it paints one fixed drawable stretched over
 * the whole canvas.
 */
package biz.valnonix.mdplayer.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import biz.valnonix.mdplayer.R;

public class CustomCheckBox extends AppCompatCheckBox {
    private final Context mContext;
    private Drawable mCheckedDrawable;

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    private void init() {
        // Loaded once, so every draw reuses the same Drawable instance.
        mCheckedDrawable = ContextCompat.getDrawable(mContext, R.drawable.checkbox_ic_on);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isChecked()) {
            mCheckedDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            mCheckedDrawable.draw(canvas);
        }
    }
}
