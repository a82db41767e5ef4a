/*
 * Lists artists from the provider's artists-with-track-count view in a checkable list, sorted by
 * name and narrowed by the search text when one is set. Clicks and check-all steps identify a row
 * by its artist string, read from the adapter's cursor, and report that string with its new state
 * to the inherited hooks. After every load the current search text is passed to the adapter, or
 * null when there is none.
 */
package biz.valnonix.mdplayer.ui.screens.library.create;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import biz.valnonix.mdplayer.adapters.CheckableArtistsListAdapter;
import biz.valnonix.mdplayer.adapters.CursorRecyclerViewAdapter;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;

public class CheckableArtistsListFragment extends AbstractCheckableListFragment {

    @Override
    protected CursorRecyclerViewAdapter createAdapter() {
        return new CheckableArtistsListAdapter(getActivity());
    }

    @Override
    protected String getCategoryColumn() {
        return "artist";
    }

    @Override
    public void onItemClicked(int position) {
        // A result of -1 skips the click entirely, so nothing is reported for that row.
        int columnIdx = extractColumnIdx(position, "artist");
        if (columnIdx != -1) {
            boolean currentlySelected = mAdapter.isItemPositionChecked(position);
            String value = mAdapter.getCursor().getString(columnIdx);
            // The adapter's checked state is not changed here; only the artist name and its
            // flipped state are reported, followed by the adapter's current checked ids.
            onItemCheckedChanged(value, !currentlySelected);
            onCheckedItemsChanged(mAdapter.getCheckedItemIds());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With filter "ab" the selection is "artist LIKE ?" bound to "%ab%", which matches any
        // artist containing "ab"; a null or empty filter passes no selection and loads every
        // artist.
        return new CursorLoader(getActivity(),
                MusicLibraryProvider.Tracks.CountEntry.CONTENT_URI_ARTISTS_WITH_TRACKS_COUNT,
                null,
                !TextUtils.isEmpty(mCurFilter) ? "artist LIKE ?" : null,
                !TextUtils.isEmpty(mCurFilter) ? new String[]{"%" + mCurFilter + "%"} : null,
                "artist COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // The filter is handed to the adapter only after the new cursor is in place, and null
        // stands for no filter.
        if (!TextUtils.isEmpty(mCurFilter)) {
            ((CheckableArtistsListAdapter) mAdapter).setSearchFilter(mCurFilter);
        } else {
            ((CheckableArtistsListAdapter) mAdapter).setSearchFilter(null);
        }
    }

    @Override
    protected void itemToggleCheckAll(int position, boolean value) {
        // Sets one row to the given value by artist name; unlike a click, it does not report the
        // checked ids afterwards.
        int columnIdx = extractColumnIdx(position, "artist");
        if (columnIdx != -1) {
            String selectedValue = mAdapter.getCursor().getString(columnIdx);
            onItemCheckedChanged(selectedValue, value);
        }
    }
}
