package biz.valnonix.mdplayer.adapters;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import biz.valnonix.mdplayer.misc.SharedTransitionCallbacks;
import biz.valnonix.mdplayer.misc.SharedTransitionParams;

/**
 * Return side of the shared cover transition for library adapters.
 */
public interface Transitional {

    /**
     * When the item is the one the screen opened (the user is returning from it), its cover gets
     * the shared transition name and the reveal starts once the item is laid out. Other items lose
     * any transition name left on the recycled view.
     *
     * @return the artwork id to load the cover with, or null to let the cache manager compute it
     */
    default String setTransition(String artworkId, String libraryId, SharedTransitionCallbacks callbacks,
                                 ImageView coverImage, View itemView) {
        if (callbacks == null || libraryId == null || !libraryId.equals(callbacks.getSharedItemLibraryId())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                coverImage.setTransitionName(null);
            }
            return artworkId;
        }
        String sharedArtworkId = callbacks.getSharedItemArtworkId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            coverImage.setTransitionName(sharedArtworkId);
        }
        itemView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                callbacks.onRevealTargetMeasured(v, SharedTransitionParams.REVEAL_HIDE_AFTER_2);
            }
        });
        // The placeholder name is no artwork id.
        if (artworkId == null && !SharedTransitionParams.DEFAULT_TRANSITION_NAME.equals(sharedArtworkId)) {
            return sharedArtworkId;
        }
        return artworkId;
    }
}
