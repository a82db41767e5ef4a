/*
 * Drive-mode grid of artists, filled by a cursor loader over the artists-with-count URI; tapping
 * an artist opens that artist's track list. As on the folders-and-playlists screen, onViewCreated
 * builds the grid and starts the loader, and onLoadFinished fills the adapter and scrolls back to
 * mCurrentAdapterPosition, which is carried across pause, saved state and reloads. This screen
 * keeps its adapter in the inherited mAdapter, which is also the field the base touch interceptor
 * reads.
 */
package biz.valnonix.mdplayer.ui.screens.drivemode;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.drivemode.DriveModeArtistsGridAdapter;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;
import biz.valnonix.mdplayer.ui.views.RecyclerScrollAwareDelegate;

public class DriveModeLibraryArtistsViewFragment extends DriveModeAbstractFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ActionBarTitlePressedListener {

    private static final String ADAPTER_POSITION = "adapter_position";
    private static final String TAG = DriveModeLibraryArtistsViewFragment.class.getSimpleName();

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mContentView;
    private View mEmptyView;
    /**
     * First visible grid position to scroll back to. It starts at 0, is updated on pause and
     * before a reload, and is saved under ADAPTER_POSITION.
     */
    private int mCurrentAdapterPosition = 0;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Turns on the drive-mode options menu and sets the artists title and up indicator on the
        // host, which must be a MainFragmentHolderActivity.
        setHasOptionsMenu(true);

        MainFragmentHolderActivity mainFragmentHolderActivity = (MainFragmentHolderActivity) getActivity();
        mainFragmentHolderActivity.setActionBarTitle(R.string.artists_title);
        mainFragmentHolderActivity.setUpIndicatorEnabled(true);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent; the scroll-aware delegate inside it is handed to the bottom
        // panel controller.
        final View deferredContent = View.inflate(getActivity(), R.layout.recycler_view_library, null);
        ((MainFragmentHolderActivity) getActivity()).getBottomPanelController().setRecyclerScrollAwareDelegate((RecyclerScrollAwareDelegate) deferredContent.findViewById(R.id.recycler_scroll_aware_delegate));

        return deferredContent;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The toolbar becomes the activity's support action bar and is kept in the inherited
        // mToolbar.
        mToolbar = view.findViewById(R.id.toolbar);
        ((MainFragmentHolderActivity) getActivity()).setSupportActionBar(mToolbar);

        mContentView = view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);

        final boolean isLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final int spanCount = isLand ? SPAN_COUNT_LAND : SPAN_COUNT_VERT;
        // Two columns in portrait and three in landscape, read from the current orientation each
        // time the view is built.
        mLayoutManager = new GridLayoutManager(getActivity(), spanCount);

        mContentView.setHasFixedSize(true);
        mContentView.setLayoutManager(mLayoutManager);

        // Stored in the inherited mAdapter, so the base touch interceptor sends its
        // press-animation dismissals to this adapter.
        mAdapter = new DriveModeArtistsGridAdapter(getActivity());
        // Top padding is the action-bar size plus the status-bar height; the other three sides
        // keep their layout values.
        final int topPadding = getResources().getDimensionPixelSize(R.dimen.action_bar_size) + MDPlayerApplication.getStatusBarHeight();
        mContentView.setPadding(mContentView.getPaddingLeft(), topPadding, mContentView.getPaddingRight(), mContentView.getPaddingBottom());
        mContentView.setAdapter(mAdapter);
        mContentView.setOnTouchListener(mGridViewTouchInterceptor);
        mAdapter.setOnClickListener(this);
        mContentView.focusableViewAvailable(mContentView);
        // Loader id 0 with no arguments; its results arrive in onLoadFinished below.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        // A restored position replaces the default 0, so the first load scrolls back to it.
        if (savedInstanceState != null) {
            mCurrentAdapterPosition = savedInstanceState.getInt(ADAPTER_POSITION);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Captured on pause so the saved state and the next load both use where the user left the
        // grid.
        mCurrentAdapterPosition = mLayoutManager.findFirstVisibleItemPosition();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(this.getClass().getSimpleName(), "onSaveInstanceState");
        outState.putInt(ADAPTER_POSITION, mCurrentAdapterPosition);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onClick(View view) {

        // The artist name is read from the view's R.id.name tag, not from the cursor, and it
        // selects the artist's TrackList.
        String artist = (String) view.getTag(R.id.name);
        TrackList trackList = TrackListsManager.getArtistTrackList(artist);

        // Artist lists open with album view off. The fragment goes on the back stack under this
        // class's tag, so back returns to this grid.
        final boolean isAlbumView = false;
        MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, DriveModeLibraryTracksViewListFragment.newInstance(trackList, isAlbumView), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }


    //LoaderManager.LoaderCallbacks<Cursor>
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

        String sortColumn;
        final SortStateSaver.SortOrderLibrary sortOrderLibrary = SortStateSaver.getSortOrderLibrary();

        // Date order sorts by _id and every other order by artist. Example: an ascending artist
        // sort gives "artist COLLATE LOCALIZED ASC".
        switch (sortOrderLibrary) {
            case date:
                sortColumn = "_id";
                break;

            default:
                sortColumn = "artist";
        }

        final String sortOrder = sortColumn + " COLLATE LOCALIZED " + (sortOrderLibrary.descending ? "DESC" : "ASC");

        // A null projection, selection and arguments request every column and every row of the
        // artists-with-count URI.
        return new CursorLoader(getActivity(), MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_ARTISTS_WITH_COUNT, null, null, null, sortOrder);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The placeholder shows only when the new cursor has no rows.
        prepareEmptyView(mEmptyView, data.getCount() == 0);
        // On the first load the adapter is empty, so the restored or default position is used
        // unchanged.
        if (mAdapter.getItemCount() > 0) {
            // The grid already shows items, so keep the user's current scroll.
            mCurrentAdapterPosition = mLayoutManager.findFirstVisibleItemPosition();
        }
        mAdapter.swapCursor(data);

        // Posted so the scroll runs after the view has taken in the swapped data; here it goes
        // through the RecyclerView, which passes it to its layout manager.
        mContentView.post(new Runnable() {

            @Override
            public void run() {
                mContentView.scrollToPosition(mCurrentAdapterPosition);
            }
        });
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter stops reading it once the loader resets.
        mAdapter.swapCursor(null);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.drivemode, menu);
        // The icon is set after inflation, once the keep-screen item exists at its index.
        setOnScreenIcon(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onActionBarTitlePressed() {
        // A press on the title pops the back stack, like back.
        getFragmentManager().popBackStack();
    }


    @Override
    public boolean isBottomPanelEnabled() {
        // The bottom panel stays enabled on this screen.
        return true;
    }
}
