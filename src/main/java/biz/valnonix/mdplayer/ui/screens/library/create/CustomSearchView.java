/*
 * Wraps a SearchView listener so that query text and submit events reach the caller's listener
 * only while the action view is expanded. The caller's listener is stored separately, and an
 * internal listener is installed on the base class in its place. That internal listener checks the
 * expansion flag before forwarding. The flag is set after expansion completes and cleared before
 * collapse starts, so text changes made by the base class during those steps are not forwarded.
 */
package biz.valnonix.mdplayer.ui.screens.library.create;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SearchView;

import java8.util.Optional;

public class CustomSearchView extends SearchView {

    // Text events are only forwarded to the external listener while the action view is expanded
    private boolean mReadyToFireTextEvents = false;
    /**
     * Empty when no listener was set or null was passed.
     */
    private Optional<OnQueryTextListener> mExternalQueryTextListener = Optional.empty();
    /**
     * Returns false when there is no external listener or the view is collapsed, which leaves the
     * SearchView to its default handling.
     */
    private OnQueryTextListener mInternalQueryTextListener = new OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return mExternalQueryTextListener
                    .filter(listener -> mReadyToFireTextEvents)
                    .map(listener -> listener.onQueryTextSubmit(query))
                    .orElse(false);
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return mExternalQueryTextListener
                    .filter(listener -> mReadyToFireTextEvents)
                    .map(listener -> listener.onQueryTextChange(newText))
                    .orElse(false);
        }

    };

    public CustomSearchView(Context context) {
        super(context);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();
        // Set only after the base class has expanded, so any text event raised during that
        // expansion finds the flag still false and is dropped.
        mReadyToFireTextEvents = true;
    }

    @Override
    public void onActionViewCollapsed() {
        // Cleared before the base class collapses, so text changes made while collapsing are not
        // forwarded.
        mReadyToFireTextEvents = false;
        super.onActionViewCollapsed();
    }

    @Override
    public void setOnQueryTextListener(OnQueryTextListener listener){
        // A null listener removes the internal wrapper too, while a non-null one is only stored,
        // with the gated wrapper installed on the base class.
        mExternalQueryTextListener = Optional.ofNullable(listener);
        if (listener == null) {
            super.setOnQueryTextListener(null);
        } else {
            super.setOnQueryTextListener(mInternalQueryTextListener);
        }
    }

}
