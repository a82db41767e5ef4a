/*
 * Shows the music library's genres as a drive-mode grid, filled by a CursorLoader over the
 * genres-with-track-count provider URI, and opens a track list for the genre that is tapped.
 * onCreateLoader builds the sort clause from the saved library sort order. onLoadFinished swaps
 * the cursor into the grid adapter and restores the scroll position. The field
 * mCurrentAdapterPosition carries the first visible item through onPause, the saved-state bundle
 * and each reload, so the grid reopens near where it was left.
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
import biz.valnonix.mdplayer.adapters.drivemode.DriveModeGenresGridAdapter;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;
import biz.valnonix.mdplayer.ui.views.RecyclerScrollAwareDelegate;

public class DriveModeLibraryGenresViewFragment extends DriveModeAbstractFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ActionBarTitlePressedListener{
	

	private static final String TAG = DriveModeLibraryGenresViewFragment.class.getSimpleName();
	
	/**
	 * Bundle key under which onSaveInstanceState stores the first visible grid position and
	 * onViewCreated reads it back.
	 */
	private static final String ADAPTER_POSITION = "adapter_position";
	
	private RecyclerView mContentView;
	
	private View mEmptyView;
	
	/**
	 * Index of the grid item to scroll to after the next load; 0 means the top. It is updated in
	 * onPause, from saved state, and in onLoadFinished when items are already shown.
	 */
	private int mCurrentAdapterPosition = 0; 
	
	/**
	 * Kept as a field because onPause and onLoadFinished ask it for the first visible position,
	 * and the posted scroll runs through it.
	 */
	private LinearLayoutManager mLayoutManager;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		MainFragmentHolderActivity activity = ((MainFragmentHolderActivity) getActivity());
		activity.setActionBarTitle(R.string.genres_title);
		activity.setUpIndicatorEnabled(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the layout's scroll-aware delegate is then registered with
		// the activity's bottom panel controller.
		View view = View.inflate(getActivity(), R.layout.recycler_view_library, null);
		((MainFragmentHolderActivity) getActivity()).getBottomPanelController().setRecyclerScrollAwareDelegate((RecyclerScrollAwareDelegate) view.findViewById(R.id.recycler_scroll_aware_delegate));
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
		((MainFragmentHolderActivity) getActivity()).setSupportActionBar(mToolbar);
		mContentView = (RecyclerView) view.findViewById(android.R.id.list);
		mEmptyView = view.findViewById(android.R.id.empty);
		final boolean isLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		mLayoutManager = new GridLayoutManager(getActivity(), isLand ? SPAN_COUNT_LAND : SPAN_COUNT_VERT);
		mContentView.setHasFixedSize(true);
		mContentView.setLayoutManager(mLayoutManager);
		mAdapter = new DriveModeGenresGridAdapter(getActivity());
		// Top padding is the action bar height plus the status bar height, so the first grid row
		// starts below both bars. Left, right and bottom padding stay as inflated.
		int paddingTop = getResources().getDimensionPixelSize(R.dimen.action_bar_size) + MDPlayerApplication.getStatusBarHeight();
		mContentView.setPadding(mContentView.getPaddingLeft(), paddingTop, mContentView.getPaddingRight(), mContentView.getPaddingBottom());
		mContentView.setAdapter(mAdapter);
		mContentView.setOnTouchListener(mGridViewTouchInterceptor);
		mAdapter.setOnClickListener(this);
		mContentView.focusableViewAvailable(mContentView);
		// Loader id 0 is this fragment's only loader. If a loader with this id already exists, its
		// cursor is reused rather than queried again.
		getLoaderManager().initLoader(0, null, this);
		// It is safe to restore this after initLoader. onLoadFinished only posts the scroll, and
		// the posted Runnable reads mCurrentAdapterPosition when it runs, so the restored value is
		// still the one applied.
		if (savedInstanceState != null) {
			mCurrentAdapterPosition = savedInstanceState.getInt(ADAPTER_POSITION);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Recorded here so that onSaveInstanceState, which can run after onPause, saves the
		// position where the user actually left the grid.
		mCurrentAdapterPosition = mLayoutManager.findFirstVisibleItemPosition();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v(getClass().getSimpleName(), "onSaveInstanceState");
		outState.putInt(ADAPTER_POSITION, mCurrentAdapterPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		// The genre name comes from the clicked view's tag under R.id.name, so the adapter's item
		// views must carry it there. TrackListsManager turns it into the genre's track list, which
		// then opens on the back stack above this grid.
		String genreName = (String) v.getTag(R.id.name);
		TrackList trackList = TrackListsManager.getGenreTrackList(genreName);
		MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, DriveModeLibraryTracksViewListFragment.newInstance(trackList, false), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		SortStateSaver.SortOrderLibrary sortOrder = SortStateSaver.getSortOrderLibrary();
		String sortKey;
		// The date sort orders by _id, and every other sort order falls back to the genre name.
		// For example, a descending date sort gives "_id COLLATE LOCALIZED DESC", and an ascending
		// default gives "genre COLLATE LOCALIZED ASC".
		switch (sortOrder) {
			case date:
				sortKey = "_id";
				break;
			default:
				sortKey = "genre";
				break;
		}
		StringBuilder sortOrderBuilder = new StringBuilder();
		sortOrderBuilder.append(sortKey).append(" COLLATE " + "LOCALIZED").append(" ");
		sortOrderBuilder.append(sortOrder.descending ? "DESC" : "ASC");
		// Null projection, selection and arguments request every column of every row at that URI.
		CursorLoader loader = new CursorLoader(getActivity(), MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_GENRES_WITH_COUNT,
				null, null, null, sortOrderBuilder.toString());
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The empty view is shown exactly when the cursor has no rows.
		prepareEmptyView(mEmptyView, data.getCount() == 0);
		// On the first load the adapter is still empty, so the position from onPause or the saved
		// bundle is kept instead.
		if (mAdapter.getItemCount() > 0) {
			// The grid already shows items, so keep the user's current scroll.
			mCurrentAdapterPosition = mLayoutManager.findFirstVisibleItemPosition();
		}
		mAdapter.swapCursor(data);
		// Deferred to the view's message queue so that the scroll happens after the adapter has
		// taken the new cursor.
		mContentView.post(new Runnable() {
			
			@Override
			public void run() {
				mLayoutManager.scrollToPosition(mCurrentAdapterPosition);
			}
			
		});
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's cursor when the loader is reset, so the grid stops reading from
		// it.
		mAdapter.swapCursor(null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.drivemode, menu);
		setOnScreenIcon(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onActionBarTitlePressed() {
		// Pops the top back-stack entry, which returns to the screen that added this one.
		getFragmentManager().popBackStack();
	}
	
	@Override
	public boolean isBottomPanelEnabled() {
		return true;
	}
	
}
