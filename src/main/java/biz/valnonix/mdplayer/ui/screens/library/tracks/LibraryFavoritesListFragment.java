/*
 * Shows the favorite tracks as a list whose rows can always be checked, and removes the checked
 * tracks from favorites through the apply menu action. A tap toggles a row's check state in the
 * adapter. The apply item is shown only while at least one row is checked. Choosing apply sends
 * one provider batch that clears the favorite flag, then notifies the track-list URIs and clears
 * the checks.
 */
package biz.valnonix.mdplayer.ui.screens.library.tracks;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.CursorRecyclerViewAdapter;
import biz.valnonix.mdplayer.adapters.TracksListAdapter;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import java.util.ArrayList;

public class LibraryFavoritesListFragment extends LibraryTracksViewListFragment {
    private static final String TAG = LibraryFavoritesListFragment.class.getSimpleName();

    public LibraryFavoritesListFragment() {
        super();
        // The favorites list from TrackListsManager is what this screen shows, and its id is later
        // used to build the per-list URI that is notified.
        mTrackList = TrackListsManager.getFavoritesTrackList();
    }

    @Override
    protected CursorRecyclerViewAdapter getListViewAdapter() {
        return new TracksListAdapter(getActivity(), R.layout.list_item_library_track_favorites);
    }

    @Override
    protected void setEditMode(boolean editMode) {
        super.setEditMode(editMode);
        // True is passed whatever editMode is, so rows stay checkable both inside and outside edit
        // mode.
        if (getAdapter() instanceof TracksListAdapter) {
            ((TracksListAdapter)getAdapter()).setEditEnabled(true);
        }
    }

    /**
     * The adapter is always in edit mode here while the screen itself is not, so a tap checks or
     * unchecks the row instead of playing it.
     */
    @Override
    public void onClick(View view) {
        int position = mContentView.getChildAdapterPosition(view);
        TracksListAdapter adapter = (TracksListAdapter) getAdapter();
        // getChecked() holds no entry for an unchecked row, so the second argument flips the
        // state; for example, unchecked row 3 gets checkItem(3, true).
        adapter.checkItem(position, adapter.getChecked().get(position) == null);
    }

    @Override
    protected void updateMenuDeleteButton() {
        // mDelete stays null until onPrepareOptionsMenu finds the apply item, so calls made before
        // then do nothing.
        if (null != mDelete && getAdapter() instanceof TracksListAdapter) {
            mDelete.setVisible(((TracksListAdapter)getAdapter()).getChecked().size() > 0);
        }
    }

    @Override
    protected void updateEditModeButton() {
        if (mEditMode != null) {
            // The edit-mode toggle is hidden because checking is always on here.
            mEditMode.setVisible(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The apply item is stored as mDelete and restyled as a check "Apply" button;
        // updateMenuDeleteButton then sets its starting visibility.
        mDelete = menu.findItem(R.id.action_apply);
        if (null != mDelete) {
            mDelete.setIcon(R.drawable.btn_check);
            mDelete.setTitle(getString(R.string.apply));
            updateMenuDeleteButton();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_apply:
                unMakeFavourite();
                // Runs after the checks are cleared so the apply button's visibility matches the
                // new check state.
                updateMenuDeleteButton();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void unMakeFavourite() {
        if (!(getAdapter() instanceof TracksListAdapter)) {
            return;
        }

        TracksListAdapter listAdapter = (TracksListAdapter) getAdapter();
        // With nothing checked the method returns early, with no batch, notification or toast.
        if (listAdapter.getChecked().size() == 0) {
            return;
        }

        ArrayList<ContentProviderOperation> rowsUpdateBatch = new ArrayList<>();

        for (Integer key : listAdapter.getChecked().keySet()) {
            TracksListAdapter.TrackCheckData data = listAdapter.getChecked().get(key);

            // Adds one update per checked track: is_favorite is set to 0 on that track's row URI.
            rowsUpdateBatch.add(ContentProviderOperation
                    .newUpdate(ContentUris.withAppendedId(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, data.trackId))
                    .withValue("is_favorite", 0).build());

            // Keeps the prepared track's in-memory favorite flag in step with the database row
            // just changed.
            if (mPlaybackService.getPreparedTrackInfo().getId() == data.trackId) {
                mPlaybackService.getPreparedTrackInfo().setFavorite(false);
            }
        }

        try {
            // All updates go in one batch; on RemoteException or OperationApplicationException the
            // error is only logged, with no notification or toast.
            getActivity().getContentResolver().applyBatch("biz.valnonix.mdplayer.provider.MusicLibrary", rowsUpdateBatch);
            MiscUtils.notifyUriChange(MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_FROM_TRACK_LIST);
            // Notifies both the general tracks-from-list URI and this list's own URI, so observers
            // of either reload.
            MiscUtils.notifyUriChange(Uri.withAppendedPath(MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_FROM_TRACK_LIST, String.valueOf(mTrackList.getId())));
            ToastUtils.makeToast(R.string.removed_from_favorites);
        } catch (RemoteException | OperationApplicationException e) {
            Logger.e(TAG, e);
        }

        // Checks are cleared whether or not the batch succeeded.
        listAdapter.setChecked(null);
    }

    @Override
    public boolean isBottomPanelEnabled() {
        return true;
    }
}
