package biz.valnonix.mdplayer.misc;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a group of views line up to the widest one by adding right padding. Each added block waits
 * for its first global layout, records its width if it is the widest seen, and then re-pads every
 * block. With widths 80 and 120, the 80 px block gets 40 px of right padding.
 */
public class ViewBlocksWidthEqualizer {

    private final List<View> mBlocks = new ArrayList<>();

    private int mMaxWidth = 0;

    public void addBlock(final View block) {
        mBlocks.add(block);
        final ViewTreeObserver viewTreeObserver = block.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            recalculateWidths(block);
                            // The listener removes itself, so each block adds to the maximum only
                            // once, after its first layout.
                            block.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }
    }

    private void recalculateWidths(final View view) {
        if (view.getWidth() > mMaxWidth) {
            mMaxWidth = view.getWidth();
        }
        for (View block : mBlocks) {
            // Left, top and bottom padding are set to 0, replacing any padding the block had.
            block.setPadding(0, 0, mMaxWidth - block.getWidth(), 0);
        }
    }
}
