package biz.valnonix.mdplayer.ui.views.imagepager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages moving left slide normally. The page to the right stays in place while it fades and
 * shrinks, so the incoming page appears from underneath.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    private static final int TRANSLATION_X = 0;
    private static final int ALPHA_FULL = 1;
    private static final int ALPHA_ZERO = 0;
    private static final int SCALE_X = 1;
    private static final int SCALE_Y = 1;

    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        // position is the page's offset from centre in page widths: 0 centred, -1 one page left, 1
        // one page right.
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(ALPHA_ZERO);

        } else if (position <= 0) { // [-1,0]
            // Use the default slide transition when moving to the left page
            view.setAlpha(ALPHA_FULL);
            // Restores values that the (0,1] branch may have left on the same view.
            view.setTranslationX(TRANSLATION_X);
            view.setScaleX(SCALE_X);
            view.setScaleY(SCALE_Y);

        } else if (position <= 1) { // (0,1]
            // Fade the page out.
            view.setAlpha(1 - position);

            // Counteract the default slide transition
            view.setTranslationX(pageWidth * -position);

            // Scale the page down (between MIN_SCALE and 1)
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            // Example: position 0.5 gives 0.75 + 0.25 * 0.5 = 0.875.
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(ALPHA_ZERO);
        }
    }
}
