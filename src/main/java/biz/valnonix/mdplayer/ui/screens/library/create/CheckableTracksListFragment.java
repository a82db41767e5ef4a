/*
 * Lists every track in the music library in a checkable list and keeps the adapter's checked state
 * as the record of the selection. Each change is reported through the checked ids. A row is
 * toggled by position, tracks can be checked or unchecked in bulk by id, and check-all flips every
 * loaded row. The loader picks its search column and sort order from the track display preference.
 * After each load the search text, or null, is passed to the adapter.
 */
package biz.valnonix.mdplayer.ui.screens.library.create;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import biz.valnonix.mdplayer.adapters.CheckableTracksListAdapter;
import biz.valnonix.mdplayer.adapters.CursorRecyclerViewAdapter;
import biz.valnonix.mdplayer.models.QueryParams;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import java.util.List;

public class CheckableTracksListFragment extends AbstractCheckableListFragment {

    @Override
    protected CursorRecyclerViewAdapter createAdapter() {
        return new CheckableTracksListAdapter(getActivity());
    }

    @Override
    public void onItemClicked(int position) {
        // Flips the row in the adapter first, so the reported ids already include this click.
        boolean currentlySelected = mAdapter.isItemPositionChecked(position);
        mAdapter.setItemPositionChecked(position, !currentlySelected);
        onCheckedItemsChanged(mAdapter.getCheckedItemIds());
    }

    /**
     * Marks each loaded row whose id appears in the list, then updates the adapter's
     * selected-track list for all given ids, including ids with no loaded row. The nested loops
     * cost rows times ids. Duplicate ids just set the same row again.
     */
    public void checkTracks(List<Long> trackIds, boolean value) {
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            for (long trackId : trackIds) {
                if (mAdapter.getItemId(i) == trackId) {
                    mAdapter.setItemPositionChecked(i, value);
                }
            }
        }

        if (value) {
            mAdapter.addSelectedTracks(trackIds);
        } else {
            mAdapter.removeUnselectedTracks(trackIds);
        }
        // Reported once, after both the row states and the selected-track list are updated.
        onCheckedItemsChanged(mAdapter.getCheckedItemIds());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the content URI from these query parameters is used; the projection, selection and
        // sort order are built below.
        QueryParams queryParams = TrackListsManager.getQueryParamsTracksTable(TrackListsManager.getAllMusicTrackList(),
                SortStateSaver.getSortOrderTracks(), SortStateSaver.getSortOrderPlayList());

        String likeQueryColumnName = "title";
        String[] projection = {"_id", "file_name", "title", "artist", "duration"};
        String sortOrder = null;
        // For title, the search matches titles and rows sort by title then artist. For filename,
        // it matches file names sorted by file name. Any other setting keeps the title search and
        // leaves sortOrder null, so the provider's default order applies.
        MDPlayerPreferences.TrackDisplayOption setting = MDPlayerPreferences.getTrackDisplayOption();
        if (setting == MDPlayerPreferences.TrackDisplayOption.title) {
            likeQueryColumnName = "title";
            sortOrder = "title COLLATE LOCALIZED ASC, artist COLLATE LOCALIZED ASC";
        } else if (setting == MDPlayerPreferences.TrackDisplayOption.filename) {
            likeQueryColumnName = "file_name";
            sortOrder = "file_name COLLATE LOCALIZED ASC";
        }

        // With the filename option and filter "mix" the selection is "file_name LIKE ?" bound to
        // "%mix%"; an empty filter loads all tracks.
        return new CursorLoader(getActivity(),
                queryParams.getContentUri(),
                projection,
                !TextUtils.isEmpty(mCurFilter) ? likeQueryColumnName + " LIKE ?" : null,
                !TextUtils.isEmpty(mCurFilter) ? new String[]{"%" + mCurFilter + "%"} : null,
                sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        if (!TextUtils.isEmpty(mCurFilter)) {
            ((CheckableTracksListAdapter) mAdapter).setSearchFilter(mCurFilter);
        } else {
            ((CheckableTracksListAdapter) mAdapter).setSearchFilter(null);
        }
    }

    @Override
    public void toggleCheckAll() {
        // If every row is already checked, all rows are unchecked; otherwise all loaded rows are
        // checked. The ids are reported once after the loop, then the new state is passed to
        // onAllChecked.
        boolean setTick = !isAllChecked();
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            mAdapter.setItemPositionChecked(i, setTick);
        }
        onCheckedItemsChanged(mAdapter.getCheckedItemIds());
        onAllChecked(setTick);
    }
}
