/*
 * Lists folder track lists from the provider's folders-with-track-count view in a checkable list,
 * sorted by name and narrowed by the search text. Unlike the artist and genre lists, a click or a
 * check-all step changes the adapter's checked state itself. It then reports the full set of
 * checked ids, then that row's id with its new state. After each load the search text, or null, is
 * passed to the adapter.
 */
package biz.valnonix.mdplayer.ui.screens.library.create;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import biz.valnonix.mdplayer.adapters.CheckableFoldersListAdapter;
import biz.valnonix.mdplayer.adapters.CursorRecyclerViewAdapter;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.models.TrackList;

public class CheckableFoldersListFragment extends AbstractCheckableListFragment {

    @Override
    protected CursorRecyclerViewAdapter createAdapter() {
        return new CheckableFoldersListAdapter(getActivity());
    }

    @Override
    protected String getCategoryColumn() {
        return "file_folder_path";
    }

    @Override
    public void onItemClicked(int position) {
        // The adapter state changes first, so the reported ids already include this click's change.
        // The toggle is then reported by id.
        boolean currentlySelected = mAdapter.isItemPositionChecked(position);
        mAdapter.setItemPositionChecked(position, !currentlySelected);
        onCheckedItemsChanged(mAdapter.getCheckedItemIds());
        // The row is reported by its long id from the adapter rather than by a column string.
        onItemCheckedChanged(mAdapter.getItemId(position), !currentlySelected);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The type argument is always bound, so only rows of the folder type load. With filter
        // "rock" the selection becomes "type=? AND name LIKE ?" with two arguments, the folder
        // ordinal and "%rock%". Without a filter only the ordinal is bound.
        return new CursorLoader(getActivity(),
                MusicLibraryProvider.Tracks.CountEntry.CONTENT_URI_FOLDERS_WITH_TRACKS_COUNT,
                null,
                "type=?"
                        + (!TextUtils.isEmpty(mCurFilter) ? " AND name LIKE ?" : ""),
                !TextUtils.isEmpty(mCurFilter) ? new String[]{String.valueOf(TrackList.Type.FOLDER.ordinal()), "%" + mCurFilter + "%"} : new String[]{String.valueOf(TrackList.Type.FOLDER.ordinal())},
                "name COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // Passes the search text to the adapter after the base class has handled the new cursor,
        // or null when the filter is empty.
        if (!TextUtils.isEmpty(mCurFilter)) {
            ((CheckableFoldersListAdapter) mAdapter).setSearchFilter(mCurFilter);
        } else {
            ((CheckableFoldersListAdapter) mAdapter).setSearchFilter(null);
        }
    }

    @Override
    protected void itemToggleCheckAll(int position, boolean value) {
        // Uses the same order as a click: update the adapter, report all checked ids, then report
        // this row's id.
        mAdapter.setItemPositionChecked(position, value);
        onCheckedItemsChanged(mAdapter.getCheckedItemIds());
        onItemCheckedChanged(mAdapter.getItemId(position), value);
    }
}
