/*
 * Shows the tracks of one TrackList as a drive-mode list and starts playback of the tapped track.
 * The list and an album flag come in through newInstance. They are written to the saved state and
 * read back in onViewCreated before the loader starts, so onCreateLoader queries with the right
 * list. A CursorLoader built from TrackListsManager query parameters feeds the adapter.
 * onLoadFinished toggles the empty view and restores the scroll position kept by onPause or the
 * saved state. Tapping a row sets the PlaybackManager list, broadcasts the change and opens the
 * playback fragment.
 */
package biz.valnonix.mdplayer.ui.screens.drivemode;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.drivemode.DriveModeTracksListAdapter;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.models.QueryParams;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;
import biz.valnonix.mdplayer.ui.views.RecyclerScrollAwareDelegate;
import biz.valnonix.mdplayer.ui.views.SimpleDividerItemDecoration;

public class DriveModeLibraryTracksViewListFragment extends DriveModeAbstractFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ActionBarTitlePressedListener {

    /**
     * Bundle keys for the list, the album flag and the first visible row, written in
     * onSaveInstanceState and read in onViewCreated.
     */
    private static final String TRACK_LIST = "tracks_list";
    private static final String ALBUM_VIEW = "album_view";
    private static final String ADAPTER_POSITION = "adapter_position";
    private RecyclerView mContentView;
    private View mEmptyView;
    private TrackList mTrackList;
    private DriveModeTracksListAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * First visible row to scroll back to. It is set in onPause, from saved state, or in
     * onLoadFinished when the list already has rows; it starts at 0, so a fresh screen opens at
     * the top.
     */
    private int mCurrentAdapterPosition = 0;
    private boolean mIsAlbumView;

    @Override
    public boolean isBottomPanelEnabled() {
        return true;
    }

    /**
     * The fields are assigned directly on the new instance, so after recreation they come back
     * only through onSaveInstanceState.
     */
    public static DriveModeLibraryTracksViewListFragment newInstance(TrackList trackList, boolean isFromAlbums) {

        DriveModeLibraryTracksViewListFragment fragmentInstance = new DriveModeLibraryTracksViewListFragment();
        fragmentInstance.mTrackList = trackList;
        fragmentInstance.mIsAlbumView = isFromAlbums;
        return fragmentInstance;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putSerializable(TRACK_LIST, mTrackList);
        outState.putBoolean(ALBUM_VIEW, mIsAlbumView);
        outState.putInt(ADAPTER_POSITION, mCurrentAdapterPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, and its scroll-aware delegate is handed to the host's bottom
        // panel controller. The cast requires the host to be a MainFragmentHolderActivity.
        View view = View.inflate(getActivity(), R.layout.recycler_view_library, null);
        RecyclerScrollAwareDelegate scrollAwareDelegate = view.findViewById(R.id.recycler_scroll_aware_delegate);
        ((MainFragmentHolderActivity) getActivity()).getBottomPanelController()
                .setRecyclerScrollAwareDelegate(scrollAwareDelegate);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((MainFragmentHolderActivity) getActivity()).setSupportActionBar(mToolbar);

        mContentView = (RecyclerView) view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);
        mAdapter = new DriveModeTracksListAdapter(getActivity());

        SimpleDividerItemDecoration mSimpleDividerItemDecoration = new SimpleDividerItemDecoration(
                getActivity());
        mContentView.addItemDecoration(mSimpleDividerItemDecoration);

        // Left padding comes from recycler_view_padding. The second setPadding then replaces only
        // the top, so the first row sits below the action bar plus the status bar.
        int paddingWidth = getResources().getDimensionPixelSize(R.dimen.recycler_view_padding);
        mContentView.setPadding(paddingWidth, mContentView.getPaddingTop(), mContentView.getPaddingRight(), mContentView.getPaddingBottom());

        int barsHeightSum = getResources().getDimensionPixelSize(R.dimen.action_bar_size) + MDPlayerApplication.getStatusBarHeight();
        mContentView.setPadding(mContentView.getPaddingLeft(), barsHeightSum, mContentView.getPaddingRight(), mContentView.getPaddingBottom());

        mLayoutManager = new LinearLayoutManager(getActivity());
        mContentView.setLayoutManager(mLayoutManager);
        mContentView.setAdapter(mAdapter);
        mAdapter.setOnClickListener(this);

        mContentView.focusableViewAvailable(mContentView);
        // Restored before initLoader, so onCreateLoader and onActivityCreated read the saved list
        // instead of a null field after the fragment is recreated.
        if (savedInstanceState != null) {
            mCurrentAdapterPosition = savedInstanceState.getInt(ADAPTER_POSITION);
            mTrackList = (TrackList) savedInstanceState.getSerializable(TRACK_LIST);
            mIsAlbumView = savedInstanceState.getBoolean(ALBUM_VIEW);
        }
        // Loader id 0. initLoader reuses an existing loader and its data across configuration
        // changes; otherwise it calls onCreateLoader.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Called with true when the cursor has no rows. It shows the empty view with the label for the
     * list's type and, for ALL_MUSIC and MOST_LISTENING lists, applies a Roboto Light span.
     */
    private void prepareEmptyView(boolean visible) {
        if (visible) {
            mEmptyView.setVisibility(View.VISIBLE);
            TextView text = mEmptyView.findViewById(android.R.id.text1);
            text.setText(mTrackList.getLabelIdByType());

            if (mTrackList.getType() == TrackList.Type.ALL_MUSIC || mTrackList.getType() == TrackList.Type.MOST_LISTENING) {
                CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, text);
            }
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        MainFragmentHolderActivity actionBarActivity = (MainFragmentHolderActivity) getActivity();

        // A list whose name equals the system_unknown string gets a specific title for ARTIST or
        // GENRE; for any other type the title is left unchanged.
        if (actionBarActivity.getString(R.string.system_unknown).equals(mTrackList.getName())) {
            switch (mTrackList.getType()) {
                case ARTIST:
                    actionBarActivity.setActionBarTitle(R.string.unknown_artist);
                    break;

                case GENRE:
                    actionBarActivity.setActionBarTitle(R.string.unknown_genre);
                    break;

                default:
                    break;
            }
        } else {
            actionBarActivity.setActionBarTitle(mTrackList.getName());
        }

        actionBarActivity.setUpIndicatorEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembered so onLoadFinished can return to this row when the loader delivers data again
        // after resume.
        mCurrentAdapterPosition = mLayoutManager.findFirstVisibleItemPosition();


    }

    @Override
    public void onResume() {

        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("biz.valnonix.mdplayer.PLAYBACK_STATE_CHANGED");
    }

    @Override
    public void onClick(View v) {

        int position = mContentView.getChildAdapterPosition(v);

        // The playback list is replaced only when another list is current or a different row was
        // tapped, so tapping the playing row of this list keeps its position. The broadcast and
        // the switch to the playback fragment happen in every case.
        if (!mTrackList.equals(PlaybackManager.getInstance().getCurrentTrackList())
                || (PlaybackManager.getInstance().getCurrentPlaybackList().getPlayPos() != position)) {
            PlaybackManager.getInstance().setCurrentPlaybackList(mTrackList, position);
        }

        Intent notifyPlaybackBroadcastIntent = new Intent("biz.valnonix.mdplayer.PLAYBACK_LIST_CHANGED");
        getActivity().sendBroadcast(notifyPlaybackBroadcastIntent);

        MiscUtils.setPlayBackFragment(getFragmentManager(), this, new DriveModePlaybackFragment(), isLandOrientation);

    }



    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selection and sort order come from TrackListsManager, using the stored sort orders for
        // tracks and playlists.
        QueryParams queryParams = TrackListsManager.getQueryParamsTracksTable(mTrackList,
                SortStateSaver.getSortOrderTracks(), SortStateSaver.getSortOrderPlayList());

        String[] cursorColumns = new String[]{
                "_id",
                "file_folder_path",
                "file_name",
                "title",
                "file_name",
                "artist"
        };

        return new CursorLoader(getActivity(), queryParams.getContentUri(), cursorColumns,
                queryParams.getSelection(), queryParams.getSelectionArgs(), queryParams.getSortOrder());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor because the loader is about to close it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        prepareEmptyView(data.getCount() == 0);
        // Example: a screen restored with position 12 loads into an empty adapter, so 12 is kept.
        // A later reload while row 30 is at the top first records 30, and the list stays there.
        if (mAdapter.getItemCount() > 0) {
            // The list already shows items, so keep the user's current scroll.
            mCurrentAdapterPosition = mLayoutManager.findFirstVisibleItemPosition();
        }
        mAdapter.swapCursor(data);

        // Posted so the scroll runs after the RecyclerView has laid out the swapped cursor.
        mContentView.post(new Runnable() {
            @Override
            public void run() {
                mLayoutManager.scrollToPosition(mCurrentAdapterPosition);
            }
        });

        // Rebuilds the options menu so that onCreateOptionsMenu runs again once data is loaded.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The drivemode menu is inflated first so that setOnScreenIcon can adjust its items.
        inflater.inflate(R.menu.drivemode, menu);

        setOnScreenIcon(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActionBarTitlePressed() {
        // Tapping the title goes back by popping the top back-stack entry.
        getFragmentManager().popBackStack();
    }

}
