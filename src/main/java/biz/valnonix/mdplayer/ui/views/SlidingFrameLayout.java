package biz.valnonix.mdplayer.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout exposing its X position as a fraction of its width, for animating it in and out.
 */
public class SlidingFrameLayout extends FrameLayout {

    /**
     * Absolute X in pixels, not a fraction.
     */
    private static final int OFFSCREEN_X = -9999;

    public SlidingFrameLayout(Context context) {
        super(context);
    }

    public SlidingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With width 400 and X -200 this gives -0.5; at width 0 it returns raw X, so getter and setter
     * are not inverses before layout.
     */
    public float getXFraction() {
        return getWidth() != 0 ? getX() / getWidth() : getX();
    }

    public void setXFraction(float xFraction) {
        final int width = getWidth();
        // before the first layout the width is unknown, so move the view far off screen
        setX((width > 0) ? (xFraction * width) : OFFSCREEN_X);
    }
}
