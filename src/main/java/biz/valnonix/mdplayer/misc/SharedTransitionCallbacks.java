/*
 * Callbacks for a shared-element transition and its reveal target.
 */
package biz.valnonix.mdplayer.misc;

import android.view.View;

public interface SharedTransitionCallbacks {

    void onRevealTargetMeasured(View v, int revealHideAfter);

    String getSharedItemArtworkId();

    String getSharedItemLibraryId();
}
