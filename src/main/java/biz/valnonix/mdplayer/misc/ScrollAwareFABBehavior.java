/*
 * Keeps the floating action button above bottom panels and hides or shows it as content scrolls.
 * CoordinatorLayout calls layoutDependsOn to link the button to any RecyclerScrollAwareDelegate
 * view, then calls onDependentViewChanged whenever such a view moves, which recomputes the
 * button's vertical offset. Separately, vertical nested scrolls reach onNestedScroll, which hides
 * the button when content scrolls one way and shows it when content scrolls back. The offset last
 * applied is kept in mTranslationY so repeated dependency callbacks skip unchanged values.
 */
package biz.valnonix.mdplayer.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import biz.valnonix.mdplayer.ui.views.RecyclerScrollAwareDelegate;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    /**
     * Last translation written to the button; starts at 0, matching an untranslated view.
     */
    private float mTranslationY;

    public ScrollAwareFABBehavior() {

    }

    /**
     * CoordinatorLayout needs this (Context, AttributeSet) constructor to create the behavior when
     * it is named in a layout attribute; the arguments are ignored.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attributeSet) {
        this();
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull FloatingActionButton child,
                                   @NonNull View dependency) {
        // Adds delegate views to the default dependencies, so the button is notified when a panel
        // moves as well as for whatever the base behavior already tracks.
        return super.layoutDependsOn(parent, child, dependency) || dependency instanceof RecyclerScrollAwareDelegate;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull FloatingActionButton child,
                                          @NonNull View dependency) {
        super.onDependentViewChanged(parent, child, dependency);
        if (dependency instanceof RecyclerScrollAwareDelegate) {
            updateFabTranslationForBottomPanelController(parent, child);
        }
        // Returns false whatever translation was applied, after the base class has done its own
        // handling.
        return false;
    }

    private void updateFabTranslationForBottomPanelController(@NonNull CoordinatorLayout parent,
                                                              @NonNull FloatingActionButton fab) {
        // We must translate only a visible FAB.
        if (fab.getVisibility() != View.VISIBLE) {
            return;
        }

        // Applying only when the value differs avoids a redundant setTranslationY on every
        // dependency callback.
        float translation = getFabTranslationYForRecyclerScrollAwareDelegate(parent, fab);
        if (translation != mTranslationY) {
            ViewCompat.setTranslationY(fab, translation);
            mTranslationY = translation;
        }
    }

    /**
     * Returns the most negative lift among overlapping delegate views, or 0 when none overlap. For
     * a 100 px panel at translation 0 this gives 0 - 100 = -100, raising the button by the panel's
     * full height; if the panel has slid down by 40 the result is -60.
     */
    private float getFabTranslationYForRecyclerScrollAwareDelegate(@NonNull CoordinatorLayout parent,
                                                                   @NonNull FloatingActionButton fab) {
        float minOffset = 0;
        final List<View> dependencies = parent.getDependencies(fab);
        for (int i = 0, z = dependencies.size(); i < z; i++) {
            final View view = dependencies.get(i);
            // Panels that do not overlap the button are skipped, so a panel elsewhere on screen
            // cannot push it up.
            if (view instanceof RecyclerScrollAwareDelegate && parent.doViewsOverlap(fab, view)) {
                minOffset = Math.min(minOffset, ViewCompat.getTranslationY(view) - view.getHeight());
            }
        }

        return minOffset;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                       @NonNull FloatingActionButton child,
                                       @NonNull View directTargetChild,
                                       @NonNull View target,
                                       int nestedScrollAxes,
                                       int type) {
        // Only a scroll on the vertical axis alone is claimed here; any other axis combination
        // falls back to the base behavior's decision.
        if (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL)
            return true;
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target,
                nestedScrollAxes, type);
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                               @NonNull FloatingActionButton child,
                               @NonNull View target,
                               int dxConsumed,
                               int dyConsumed,
                               int dxUnconsumed,
                               int dyUnconsumed,
                               int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        MiscUtils.stopNestedScrollIfNeeded(dyConsumed, target, type);

        // A positive dyConsumed hides a visible button and a negative one shows a hidden one; zero
        // leaves it unchanged.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide(fabVisibilityChangedBehavior);
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }

    private FloatingActionButton.OnVisibilityChangedListener fabVisibilityChangedBehavior
            = new FloatingActionButton.OnVisibilityChangedListener() {
        @Override
        public void onHidden(FloatingActionButton fab) {
            super.onHidden(fab);
            // Leaves the hidden button INVISIBLE, which the show branch above treats as not
            // visible, so the next reverse scroll shows it again.
            fab.setVisibility(View.INVISIBLE);
        }
    };
}
