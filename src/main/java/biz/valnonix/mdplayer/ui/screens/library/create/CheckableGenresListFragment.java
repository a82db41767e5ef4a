/*
 * Lists genres from the provider's genres-with-track-count view in a checkable list, sorted by
 * genre name and narrowed by the search text. Rows are identified by the genre string read from
 * the adapter's cursor at the clicked position. That string is reported with its new state to the
 * inherited hooks. Each finished load also passes the search text, or null, to the adapter.
 */
package biz.valnonix.mdplayer.ui.screens.library.create;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import biz.valnonix.mdplayer.adapters.CheckableGenresListAdapter;
import biz.valnonix.mdplayer.adapters.CursorRecyclerViewAdapter;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;

public class CheckableGenresListFragment extends AbstractCheckableListFragment {

    @Override
    protected CursorRecyclerViewAdapter createAdapter() {
        return new CheckableGenresListAdapter(getActivity());
    }

    @Override
    protected String getCategoryColumn() {
        return "genre";
    }

    @Override
    public void onItemClicked(int position) {
        // -1 means no usable column for this row, and the click is ignored.
        int columnIdx = extractColumnIdx(position, "genre");
        if (columnIdx != -1) {
            boolean currentlySelected = mAdapter.isItemPositionChecked(position);
            String value = mAdapter.getCursor().getString(columnIdx);
            // Reports the genre name with the flipped state without setting the adapter's checked
            // state, then reports the adapter's checked ids.
            onItemCheckedChanged(value, !currentlySelected);
            onCheckedItemsChanged(mAdapter.getCheckedItemIds());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A filter such as "pop" produces "genre LIKE ?" with "%pop%"; an empty filter sends no
        // selection and loads all genres.
        return new CursorLoader(getActivity(),
                MusicLibraryProvider.Tracks.CountEntry.CONTENT_URI_GENRES_WITH_TRACKS_COUNT,
                null,
                !TextUtils.isEmpty(mCurFilter) ? "genre LIKE ?" : null,
                !TextUtils.isEmpty(mCurFilter) ? new String[]{"%" + mCurFilter + "%"} : null,
                "genre COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        if (!TextUtils.isEmpty(mCurFilter)) {
            ((CheckableGenresListAdapter) mAdapter).setSearchFilter(mCurFilter);
        } else {
            ((CheckableGenresListAdapter) mAdapter).setSearchFilter(null);
        }
    }

    @Override
    protected void itemToggleCheckAll(int position, boolean value) {
        // Reports only this genre and its new value; the checked ids are not reported from here.
        int columnIdx = extractColumnIdx(position, "genre");
        if (columnIdx != -1) {
            String selectedValue = mAdapter.getCursor().getString(columnIdx);
            onItemCheckedChanged(selectedValue, value);
        }
    }
}
