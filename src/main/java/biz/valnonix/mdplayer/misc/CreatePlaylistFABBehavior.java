/*
 * Moves the 'Create playlist' floating button together with a sibling view that implements
 * RecyclerScrollAwareDelegate, on top of whatever the inherited scroll-aware behavior already
 * does.
 */
package biz.valnonix.mdplayer.misc;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import biz.valnonix.mdplayer.ui.views.RecyclerScrollAwareDelegate;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Behavior for 'Create playlist' button. Reacts on scroll events received from
 * its dependent recycler views.
 */
public class CreatePlaylistFABBehavior extends ScrollAwareFABBehavior {

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent,
                                          FloatingActionButton child,
                                          View dependency) {
        // Let the parent behavior react first; its answer is kept unless the branch below
        // overrides it.
        boolean result = super.onDependentViewChanged(parent, child, dependency);
        if (dependency instanceof RecyclerScrollAwareDelegate) {
            // Keeps the button one dependency height above the dependency's shifted position, e.g.
            // height 56 and translation 0 gives -56, and translation 56 gives 0.
            child.setTranslationY(dependency.getTranslationY() -
                                          dependency.getHeight());
            // Returning true tells CoordinatorLayout that the child's position changed.
            result = true;
        }
        return result;
    }
}
