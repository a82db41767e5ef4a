/*
 * Drive-mode grid of folders and playlists, filled by a cursor loader over the track-lists table;
 * tapping an item opens its track list. onViewCreated builds the grid and starts the loader, and
 * onLoadFinished fills the adapter and scrolls to mCurrentAdapterPosition. That position is
 * carried across pause, saved state and reloads, so the grid returns to where the user left it. A
 * tap maps the item's position to its row id, loads the matching TrackList, and pushes the tracks
 * screen onto the back stack in album view.
 */
package biz.valnonix.mdplayer.ui.screens.drivemode;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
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
import biz.valnonix.mdplayer.adapters.drivemode.DriveModeFoldersPlaylistsGridAdapter;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;
import biz.valnonix.mdplayer.ui.views.RecyclerScrollAwareDelegate;

public class DriveModeFoldersPlaylistsViewFragment extends DriveModeAbstractFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ActionBarTitlePressedListener {

    private static final String ADAPTER_POSITION = "adapter_position";
    private static final String TAG = DriveModeFoldersPlaylistsViewFragment.class.getSimpleName();

    /**
     * Hides the inherited mAdapter, so code in this class uses this field with its
     * folder-and-playlist adapter type.
     */
    private DriveModeFoldersPlaylistsGridAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mContentView;
    private View mEmptyView;
    /**
     * First visible grid position to scroll back to. It starts at 0, is updated on pause and
     * before a reload, and goes to and from saved state.
     */
    private int mCurrentAdapterPosition = 0;

    // Lets touches pass through without touching the base adapter
    private final View.OnTouchListener mGridViewTouchInterceptor = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            event.getAction();
            return false;
        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Turns on onCreateOptionsMenu so the drive-mode menu appears. The title and up indicator
        // are set on the host activity, which must be a MainFragmentHolderActivity or the cast
        // throws.
        setHasOptionsMenu(true);

        MainFragmentHolderActivity mainFragmentHolderActivity = (MainFragmentHolderActivity) getActivity();
        mainFragmentHolderActivity.setActionBarTitle(R.string.folders_playlists_title);
        mainFragmentHolderActivity.setUpIndicatorEnabled(true);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent; the scroll-aware delegate inside it is registered with the
        // activity's bottom panel controller.
        final View deferredContent = View.inflate(getActivity(), R.layout.recycler_view_library, null);
        ((MainFragmentHolderActivity) getActivity()).getBottomPanelController().setRecyclerScrollAwareDelegate((RecyclerScrollAwareDelegate) deferredContent.findViewById(R.id.recycler_scroll_aware_delegate));

        return deferredContent;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // This screen's toolbar becomes the activity's support action bar and is also kept in the
        // inherited mToolbar.
        mToolbar = view.findViewById(R.id.toolbar);
        ((MainFragmentHolderActivity) getActivity()).setSupportActionBar(mToolbar);

        mContentView = view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);

        final boolean isLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final int spanCount = isLand ? SPAN_COUNT_LAND : SPAN_COUNT_VERT;
        // A GridLayoutManager is a LinearLayoutManager, so the field's type still offers the
        // findFirstVisibleItemPosition used for scroll restore.
        mLayoutManager = new GridLayoutManager(getActivity(), spanCount);

        mContentView.setHasFixedSize(true);
        mContentView.setLayoutManager(mLayoutManager);

        mAdapter = new DriveModeFoldersPlaylistsGridAdapter(getActivity());
        // Top padding is the action-bar size plus the status-bar height; the left, right and
        // bottom padding keep their layout values.
        final int topPadding = getResources().getDimensionPixelSize(R.dimen.action_bar_size) + MDPlayerApplication.getStatusBarHeight();
        mContentView.setPadding(mContentView.getPaddingLeft(), topPadding, mContentView.getPaddingRight(), mContentView.getPaddingBottom());
        mContentView.setAdapter(mAdapter);
        mContentView.setOnTouchListener(mGridViewTouchInterceptor);
        mAdapter.setOnClickListener(this);
        mContentView.focusableViewAvailable(mContentView);
        // Loader id 0 with no arguments; its callbacks come back to this fragment's onCreateLoader
        // and onLoadFinished.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        // A restored position replaces the default 0, and the next onLoadFinished scrolls to it.
        if (savedInstanceState != null) {
            mCurrentAdapterPosition = savedInstanceState.getInt(ADAPTER_POSITION);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Captured on pause, so the value written in onSaveInstanceState and used on the next load
        // is where the user left the grid.
        mCurrentAdapterPosition = mLayoutManager.findFirstVisibleItemPosition();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        Log.v(this.getClass().getSimpleName(), "onSaveInstanceState");
        outState.putInt(ADAPTER_POSITION, mCurrentAdapterPosition);
        super.onSaveInstanceState(outState);
    }


    private void startTracksViewFragment(TrackList trackList) {

        // Folder and playlist lists open in album view. The fragment is added to the back stack
        // under this class's tag, so going back returns to this grid.
        final boolean isAlbumView = true;
        MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, DriveModeLibraryTracksViewListFragment.newInstance(trackList, isAlbumView), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }


    @Override
    public void onClick(View view) {

        // The tapped item's row id, not its position, is used to look the TrackList up in the
        // table.
        final int adapterPosition = mContentView.getChildAdapterPosition(view);
        TrackList trackList = TrackListsManager.getTrackListFromTable(mAdapter.getItemId(adapterPosition));
        startTracksViewFragment(trackList);

    }


    //LoaderManager.LoaderCallbacks<Cursor>
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

        final String[] projection = {"_id", "name", "type", "data1"};

        final SortStateSaver.SortOrderLibrary sortOrderLibrary = SortStateSaver.getSortOrderLibrary();
        String sortColumn;

        // Date order sorts by _id and every other order by name; the direction comes from the
        // saved sort. Example: a descending name sort gives "name COLLATE LOCALIZED DESC".
        switch (sortOrderLibrary) {
            case date:
                sortColumn = "_id";
                break;

            default:
                sortColumn = "name";
        }

        final String sortOrder = sortColumn + " COLLATE LOCALIZED " + (sortOrderLibrary.descending ? "DESC" : "ASC");
        // Leaves out CUE track lists and rows marked excluded; the CUE type is bound as its enum
        // ordinal in string form, the only selection argument.
        final String where = "type != ?" + " AND track_lists.excluded = 0";
        final String[] whereArgs = {String.valueOf(TrackList.Type.CUE.ordinal())};

        return new CursorLoader(getActivity(), MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI, projection, where, whereArgs, sortOrder);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The placeholder shows only when the new cursor has no rows.
        prepareEmptyView(mEmptyView, data.getCount() == 0);
        // On the first load the adapter is still empty, so the restored or default position is
        // kept instead.
        if (mAdapter.getItemCount() > 0) {
            // The grid already shows items, so keep the user's current scroll.
            mCurrentAdapterPosition = mLayoutManager.findFirstVisibleItemPosition();
        }
        mAdapter.swapCursor(data);

        // Posted so the scroll runs after the view has taken in the swapped data and the target
        // item exists.
        mContentView.post(new Runnable() {

            @Override
            public void run() {
                mLayoutManager.scrollToPosition(mCurrentAdapterPosition);
            }
        });
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter stops reading from it once the loader resets it.
        mAdapter.swapCursor(null);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.drivemode, menu);
        // The icon is set after inflation so that the keep-screen item exists at its index.
        setOnScreenIcon(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onActionBarTitlePressed() {
        // A press on the title acts like back and returns to the screen below this one on the
        // stack.
        getFragmentManager().popBackStack();
    }


    @Override
    public boolean isBottomPanelEnabled() {
        // The bottom panel stays enabled on this screen.
        return true;
    }
}
