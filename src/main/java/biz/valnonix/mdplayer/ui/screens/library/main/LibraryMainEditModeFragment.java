/*
 * Shows the custom playlists that are not excluded, in a checkable list that can be filtered by
 * name, and deletes the checked ones after a confirmation dialog. onCreateView builds the adapter
 * and starts loader 0. onCreateLoader builds the query from the saved sort state and mCurFilter.
 * onLoadFinished applies any pending checked set, swaps in the cursor and refreshes the menu items
 * and the empty view. Typing in the search field resets the selection and restarts the loader. The
 * filter and the checked ids survive recreation through the saved-instance bundle.
 */
package biz.valnonix.mdplayer.ui.screens.library.main;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.EditModeLibraryMainAdapter;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.dialogs.AbstractOkCancelDialog;
import biz.valnonix.mdplayer.dialogs.AlertDialog;
import biz.valnonix.mdplayer.dialogs.DialogIdEnum;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.DialogFragmentsInit;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.AbstractLibraryFragment;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.HashSet;

public class LibraryMainEditModeFragment extends AbstractLibraryFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, ActionBarTitlePressedListener,
		DialogFragmentsInit
{

	/**
	 * Bundle keys under which the filter text and the checked id set are saved and restored.
	 */
	private final static String CUR_FILTER = "cur_filter";
	private final static String CHECKED_ITEMS = "checked_items";

	private View mEmptyView;

	private EditModeLibraryMainAdapter mAdapter;
	private String mCurFilter;
	/**
	 * Checked ids waiting to be applied to the adapter at the next onLoadFinished; null when
	 * nothing is pending.
	 */
	private HashSet<Long> mChecked;

	@BindView(android.R.id.list) RecyclerView mContentView;

	/**
	 * Both menu items are captured in onPrepareOptionsMenu and stay null until then, so the update
	 * methods check for null.
	 */
	private MenuItem mDelete;
	private MenuItem mSelectAll;

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString(CUR_FILTER, mCurFilter);
		// The adapter exists only after onCreateView, so a save before that stores no checked set.
		if (mAdapter != null)
			outState.putSerializable(CHECKED_ITEMS, mAdapter.getChecked());
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View rootView = inflater.inflate(R.layout.list_view_checkable_library_toolbar, container, false);
		ButterKnife.bind(this, rootView);
		((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(false);

		Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		((MainFragmentHolderActivity) getActivity()).setSupportActionBar(toolbar);

		mAdapter = new EditModeLibraryMainAdapter(rootView.getContext())
		{
			@Override
			public void onCheck()
			{
				// Each check change in the adapter refreshes both menu items, so Delete and Select
				// all follow the selection.
				updateDeleteEnabled(mAdapter.getChecked().size() > 0);
				updateSelectAll(mAdapter.isAllChecked());
			}
		};

		// Top padding is the action bar height plus the status bar height, so the first row sits
		// below the toolbar, e.g. 168 px plus 72 px gives 240 px.
		int paddingTopPx = getResources().getDimensionPixelSize(R.dimen.action_bar_size)
				+ MDPlayerApplication.getStatusBarHeight();
		mContentView.setPadding(mContentView.getPaddingLeft(), paddingTopPx, mContentView.getPaddingRight(),
				mContentView.getPaddingBottom());
		mContentView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mContentView.setAdapter(mAdapter);
		mAdapter.setOnClickListener(this);

		mEmptyView = rootView.findViewById(android.R.id.empty);
		int statusBarHeight = MDPlayerApplication.getStatusBarHeight();
		mEmptyView.setPadding(mEmptyView.getPaddingLeft(), statusBarHeight, mEmptyView.getPaddingRight(),
				mEmptyView.getPaddingBottom());

		// The restored checked set is not given to the adapter here because it has no cursor yet;
		// onLoadFinished applies it.
		if (savedInstanceState != null)
		{
			mCurFilter = savedInstanceState.getString(CUR_FILTER);
			//noinspection unchecked
			mChecked = (HashSet<Long>) savedInstanceState.getSerializable(CHECKED_ITEMS);
		}

		// The search listener restarts this same loader id 0, and initLoader reuses an existing
		// loader after a configuration change.
		LoaderManager.getInstance(this).initLoader(0, null, this);

		return rootView;
	}

	private void updateEmptyView(boolean show)
	{
		if (!show)
		{
			mEmptyView.setVisibility(View.GONE);
			return;
		}

		mEmptyView.setVisibility(View.VISIBLE);
		TextView emptyLabel = mEmptyView.findViewById(android.R.id.text1);

		// With no filter an empty list means there are no custom playlists; with a filter it means
		// the search matched nothing.
		if (TextUtils.isEmpty(mCurFilter))
			emptyLabel.setText(R.string.no_custom_playlists);
		else
			emptyLabel.setText(R.string.search_result_empty);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Without this the fragment's menu callbacks, which set up search, select all and delete,
		// are not called.
		setHasOptionsMenu(true);

		MainFragmentHolderActivity activity = (MainFragmentHolderActivity) getActivity();
		activity.setActionBarTitle(R.string.edit_mode);
		activity.setUpIndicatorEnabled(true);

	}

	private void showDeleteConfirmationDialog()
	{
		// The dialog id set here is what initDialogFragments switches on to attach the OK and
		// Cancel handlers.
		AlertDialog dialog = AlertDialog.newInstance(
				R.string.delete_playlist_dialog_title,
				getString(R.string.delete_selected_playlists_dialog_message));
		dialog.show(getFragmentManager(), null);
		dialog.setOkButtonText(R.string.delete);
		dialog.setOkButtonTextColor(ContextCompat.getColor(getActivity(), R.color.dialog_delete_button));
		dialog.setId(DialogIdEnum.LibraryMainEditDeleteConfirmationDialog);
		initDialogFragments(dialog);
	}

	@Override
	public void onClick(View view)
	{
		// Flips the clicked row's id in or out of the checked set, redraws every row, then
		// refreshes both menu items.
		int pos = mContentView.getChildAdapterPosition(view);
		long id = mAdapter.getItemId(pos);
		boolean isChecked = mAdapter.getChecked().contains(id);
		mAdapter.checkItem(pos, !isChecked);
		mAdapter.notifyDataSetChanged();
		updateSelectAll(mAdapter.isAllChecked());
		updateDeleteEnabled(mAdapter.getChecked().size() > 0);
	}

	// =============================================================================
	//	LoaderCallbacks<Cursor> implementation
	// =============================================================================

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String sortOrder;
		String sortColumn;
		SortStateSaver.SortOrderLibrary sortType = SortStateSaver.getSortOrderLibrary();

		// Date sort orders by _id; every other sort type orders by name.
		switch (sortType)
		{
			case date:
				sortColumn = "_id";
				break;
			default:
				sortColumn = "name";
				break;
		}

		// For example, descending name sort gives "name COLLATE LOCALIZED DESC".
		sortOrder = sortColumn + " COLLATE LOCALIZED " + (sortType.descending ? "DESC" : "ASC");

		String selection = "type = ?";
		// The LIKE clause and its "%filter%" argument below depend on the same isEmpty test, so
		// the count of ? always matches the argument array; filter "rock" yields args [CUSTOM
		// ordinal, "%rock%"].
		selection += (!TextUtils.isEmpty(mCurFilter) ? " AND name LIKE ?" : "");
		selection += " AND track_lists.excluded=0";

		return new CursorLoader(getActivity(), MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI, null,
				selection, !TextUtils.isEmpty(mCurFilter) ?
				new String[]{String.valueOf(TrackList.Type.CUSTOM.ordinal()), "%" + mCurFilter + "%"} :
				new String[]{String.valueOf(TrackList.Type.CUSTOM.ordinal())}, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// The pending set is applied before swapCursor so the isAllChecked and getChecked calls
		// below already see it, then cleared so later reloads keep the adapter's own selection.
		if (mChecked != null)
		{
			mAdapter.setChecked(mChecked);
			mChecked = null;
		}
		mAdapter.swapCursor(data);
		updateSelectAll(mAdapter.isAllChecked());
		updateDeleteEnabled(mAdapter.getChecked().size() > 0);
		// The empty view is shown only when the query returned zero rows.
		updateEmptyView(data.getCount() == 0);
		// An empty filter is passed as null rather than "".
		if (!TextUtils.isEmpty(mCurFilter))
			mAdapter.setSearchFilter(mCurFilter);
		else
			mAdapter.setSearchFilter(null);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		mAdapter.swapCursor(null);
	}

	// =============================================================================
	//	Options menu implementation
	// =============================================================================

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.tracks_edit_mode, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// Delete action is enabled only while something is checked
		mDelete = menu.findItem(R.id.action_delete);
		// Delete is enabled only while at least one id is checked.
		updateDeleteEnabled(mAdapter.getChecked().size() > 0);

		// Restyles the SearchView's inner plate, text field and close button, found by their
		// appcompat ids.
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(
				menu.findItem(R.id.action_search_field));
		View searchPlate = searchView.findViewById(R.id.search_plate);
		searchPlate.setBackgroundResource(R.drawable.tf_input_bg);
		EditText searchText = searchView.findViewById(R.id.search_src_text);
		searchText.setHint(null);
		ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
		closeButton.setBackgroundResource(R.drawable.selector_action_bar_item);

		// Puts the current filter back in the field without submitting it.
		searchView.setQuery(mCurFilter, false);
		searchView.setOnQueryTextListener(mSearchListener);

		mSelectAll = menu.findItem(R.id.action_select_all);
		updateSelectAll(mAdapter.isAllChecked());
	}

	private void updateSelectAll(boolean isChecked)
	{
		// Nothing to update before the menu has been prepared.
		if (mSelectAll == null) return;

		// Select all is enabled only when the list has rows; an empty list gets a dark-gray tinted
		// icon instead.
		boolean enable = mAdapter.getItemCount() > 0;
		mSelectAll.setEnabled(enable);

		if (enable)
		{
			mSelectAll.setChecked(isChecked);

			StateListDrawable drawable = (StateListDrawable) ContextCompat.getDrawable(getActivity(),
					R.drawable.btn_select_all);

			// Picks the checked or unchecked frame of the state-list icon and sets that frame as
			// the item icon.
			int state = isChecked
					? android.R.attr.state_checked
					: android.R.attr.state_empty;

			if (drawable != null)
			{
				drawable.setState(new int[]{state});
				mSelectAll.setIcon(drawable.getCurrent());
			}

		} else
		{
			Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.btn_select_all);
			if (drawable != null)
			{
				// mutate keeps the tint from spreading to other users of the same drawable.
				drawable = DrawableCompat.wrap(drawable.mutate());
				DrawableCompat.setTint(drawable, Color.DKGRAY);
				mSelectAll.setIcon(drawable);
			}

		}

	}

	private void updateDeleteEnabled(boolean isEnabled)
	{
		if (mDelete != null)
			mDelete.setEnabled(isEnabled);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_select_all:
				// The adapter's onCheck callback is left to refresh the menu items after checking
				// every row.
				mAdapter.checkAll();
				return true;
			case R.id.action_delete:
				showDeleteConfirmationDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// =============================================================================
	//	Search helpers
	// =============================================================================

	private final SearchView.OnQueryTextListener mSearchListener = new SearchView.OnQueryTextListener()
	{
		@Override
		public boolean onQueryTextSubmit(String query)
		{
			// Submitting does nothing more, since filtering already follows each text change.
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText)
		{
			// Any filter change discards the selection, applied as an empty set at the next load,
			// and restarts loader 0 so onCreateLoader rebuilds the query.
			mCurFilter = newText;
			mChecked = new HashSet<>();
			LoaderManager.getInstance(LibraryMainEditModeFragment.this)
					.restartLoader(0, null, LibraryMainEditModeFragment.this);
			return true;
		}
	};

	// =============================================================================
	//	ActionBarTitlePressedListener
	// =============================================================================

	@Override public void onActionBarTitlePressed()
	{
		((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(true);
		// Leaves edit mode by popping this fragment off the back stack, after turning the
		// touch-screen lock back on.
		getFragmentManager().popBackStack();
	}


	// =============================================================================
	//	DialogFragmentsInit
	// =============================================================================

	@Override public void initDialogFragments(AbstractOkCancelDialog dialogFragment)
	{
		// Only the delete confirmation dialog gets handlers; other dialog ids are left untouched.
		switch (dialogFragment.getDialogId())
		{
			case LibraryMainEditDeleteConfirmationDialog:
				dialogFragment.setOnOkButtonClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View view)
					{
						dialogFragment.dismiss();
						// Deletes the track lists whose ids are checked at the moment OK is
						// tapped.
						DatabaseUtils.deleteTrackLists(mAdapter.getChecked());
					}
				});
				dialogFragment.setOnCancelButtonClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View view)
					{
						dialogFragment.dismiss();
					}
				});
				break;
		}
	}
}
