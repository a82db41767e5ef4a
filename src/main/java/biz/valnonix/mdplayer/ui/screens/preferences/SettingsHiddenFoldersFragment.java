/*
 * Shows the folders hidden from the music library and lets the user check some and make them
 * visible again, with an optional name filter. onCreateView binds and pads the list, restores the
 * saved filter and pending checks, and starts loader 0. onCreateLoader turns the current filter
 * into a provider query. onLoadFinished applies any pending checked ids, swaps in the cursor and
 * refreshes the empty view and menu state. Typing in the search field stores the filter, resets
 * pending checks to an empty set and restarts the same loader. The "show" action deletes the
 * checked ids from the hidden list, clears the saved permission-denied flag and leaves the screen.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.HiddenFoldersAdapter;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.AbstractLibraryFragment;
import biz.valnonix.mdplayer.ui.views.SimpleDividerItemDecoration;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.HashSet;

public class SettingsHiddenFoldersFragment extends AbstractLibraryFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ActionBarTitlePressedListener {

    /**
     * Bundle key for the search filter text.
     */
    private static final String CUR_FILTER = "cur_filter";
    /**
     * Bundle key for the set of checked folder ids.
     */
    private static final String CHECKED_ITEMS = "checked_items";

    @BindView(android.R.id.list)
    RecyclerView mContentView;

    private HiddenFoldersAdapter mAdapter;

    private SearchView mSearchView;

    private String mCurFilter;

    /**
     * Checked ids waiting to be pushed into the adapter on the next load finish; null means
     * nothing is pending.
     */
    private HashSet<Long> mChecked;
    private View mEmptyView;

    /**
     * Menu items stay null until onPrepareOptionsMenu runs, which is why both update helpers check
     * for null first.
     */
    private MenuItem mSelectAll;

    private MenuItem mShow;

    public SettingsHiddenFoldersFragment() {

    }

    /**
     * Saves the filter and the adapter's checked ids so a recreated fragment can restore both; the
     * ids are skipped when no adapter was created.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(CUR_FILTER, mCurFilter);
        if (mAdapter != null) {
            outState.putSerializable(CHECKED_ITEMS, mAdapter.getChecked());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view_checkable_library_toolbar, container, false);

        ButterKnife.bind(this, view);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((MainFragmentHolderActivity) getActivity()).setSupportActionBar(toolbar);

        // The adapter's onCheck hook keeps the "show" item enabled only while something is checked
        // and mirrors the all-checked state on the select-all icon.
        mAdapter = new HiddenFoldersAdapter(view.getContext()) {
            @Override
            public void onCheck() {
                updateShowEnabled(mAdapter.getChecked().size() > 0);
                updateSelectAll(mAdapter.isAllChecked());
            }
        };

        // Keep the list clear of the toolbar and the status bar
        final int extraHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_size)
                + MDPlayerApplication.getStatusBarHeight();
        // The top padding is the action bar height plus the status bar height; for example, a 168
        // px bar plus a 72 px status bar gives 240 px.
        mContentView.setPadding(
                mContentView.getPaddingLeft(),
                extraHeight,
                mContentView.getPaddingRight(),
                mContentView.getPaddingBottom()
        );

        mContentView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mContentView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        mContentView.setAdapter(mAdapter);
        mAdapter.setOnClickListener(this);

        mEmptyView = view.findViewById(android.R.id.empty);

        {
            // The empty view is only pushed below the status bar, not below the toolbar as the
            // list is.
            int topOffset = MDPlayerApplication.getStatusBarHeight();
            mEmptyView.setPadding(
                    mEmptyView.getPaddingLeft(),
                    topOffset,
                    mEmptyView.getPaddingRight(),
                    mEmptyView.getPaddingBottom());

            ((ImageView) mEmptyView.findViewById(android.R.id.icon))
                    .setImageResource(R.drawable.settings_ic_no_hidden);
        }

        // Restored checks are held in mChecked rather than given to the adapter now, because the
        // adapter has no cursor until the loader delivers one.
        if (savedInstanceState != null) {
            mCurFilter = savedInstanceState.getString(CUR_FILTER);
            mChecked = (HashSet<Long>) savedInstanceState.getSerializable(CHECKED_ITEMS);
        }

        // Loader id 0 is the same id the search listener restarts, so a restart replaces this
        // query instead of adding a second loader.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        MainFragmentHolderActivity ma = (MainFragmentHolderActivity) getActivity();
        ma.setActionBarTitle(R.string.settings_hidden_folders);
        ma.setUpIndicatorEnabled(true);
    }

    @Override
    public void onClick(View view) {
        // Maps the tapped row to its item id and toggles that id in the adapter's checked set.
        int position = mContentView.getChildAdapterPosition(view);
        long id = mAdapter.getItemId(position);
        if (mAdapter.getChecked().contains(id)) {
            mAdapter.getChecked().remove(id);
        } else {
            mAdapter.getChecked().add(id);
        }

        // A full refresh redraws the check marks, then the menu state is synced to the new set.
        mAdapter.notifyDataSetChanged();
        updateSelectAll(mAdapter.isAllChecked());
        updateShowEnabled(mAdapter.getChecked().size() > 0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader;

        // An empty or null filter loads all rows; a filter such as "rock" becomes selection "name
        // LIKE ?" with argument "%rock%", matching names that contain it. Rows are sorted by name
        // using localized collation.
        cursorLoader = new CursorLoader(getActivity(),
                MusicLibraryProvider.HiddenFolders.HiddenFoldersEntry.CONTENT_URI,
                null,
                !TextUtils.isEmpty(mCurFilter) ? "name LIKE ?" : null,
                !TextUtils.isEmpty(mCurFilter)
                        ? new String[]{"%" + mCurFilter + "%"} : null,
                "name COLLATE LOCALIZED ASC");

        return cursorLoader;
    }

    /**
     * Picks the empty message by cause: no hidden folders at all, or no match for the current
     * filter.
     */
    private void updateEmptyView(boolean isEmpty) {
        if (isEmpty) {
            mEmptyView.setVisibility(View.VISIBLE);
            final TextView text = mEmptyView.findViewById(android.R.id.text1);
            if (TextUtils.isEmpty(mCurFilter)) {
                text.setText(R.string.no_hidden_folders);
            } else {
                text.setText(R.string.search_result_empty);
            }
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The empty view follows the row count; a cursor with zero rows shows it.
        updateEmptyView(data.getCount() == 0);

        // Pending checks are applied once, then cleared, so later loads keep whatever the adapter
        // already holds.
        if (mChecked != null) {
            mAdapter.setChecked(mChecked);
            mChecked = null;
        }

        mAdapter.swapCursor(data);
        // Menu state is refreshed after the swap so it reflects the new rows.
        updateSelectAll(mAdapter.isAllChecked());
        updateShowEnabled(mAdapter.getChecked().size() > 0);

        // The adapter gets the filter text, or null when there is none.
        if (!TextUtils.isEmpty(mCurFilter)) {
            mAdapter.setSearchFilter(mCurFilter);
        } else {
            mAdapter.setSearchFilter(null);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader is reset so no closed cursor stays in use.
        mAdapter.swapCursor(null);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.hidden, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem searchItem = menu.findItem(R.id.action_search_field);
        // Restyles parts of the search view: the input background, no hint, and the close button
        // background.
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        View searchPlate = mSearchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundResource(R.drawable.tf_input_bg);

        EditText editText = mSearchView.findViewById(R.id.search_src_text);
        editText.setHint(null);

        ImageView closeBtn = mSearchView.findViewById(R.id.search_close_btn);
        closeBtn.setBackgroundResource(R.drawable.selector_action_bar_item);

        // A restored non-empty filter reopens the search field so the user sees why the list is
        // filtered.
        if (!TextUtils.isEmpty(mCurFilter)) {
            searchItem.expandActionView();
        }
        mSearchView.setQuery(mCurFilter, false);
        mSearchView.setOnQueryTextListener(mSearchListener);

        // The menu items are looked up here and then synced immediately, since adapter state may
        // have changed before the menu existed.
        mShow = menu.findItem(R.id.action_show);
        updateShowEnabled(mAdapter.getChecked().size() > 0);
        mSelectAll = menu.findItem(R.id.action_select_all);
        updateSelectAll(mAdapter.isAllChecked());
    }

    private void updateSelectAll(boolean checked) {
        if (mSelectAll != null) {
            mSelectAll.setChecked(checked);
            // Sets the selector drawable to the checked or empty state and uses its current frame
            // as the icon. For example, checked true selects the state_checked image.
            StateListDrawable drawable = (StateListDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.btn_select_all);
            int[] state = new int[] {checked ?
                    android.R.attr.state_checked :
                    android.R.attr.state_empty};
            if (drawable != null) {
                drawable.setState(state);
                mSelectAll.setIcon(drawable .getCurrent());
            }
        }
    }

    private void updateShowEnabled(boolean val) {
        if (mShow != null) {
            mShow.setEnabled(val);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_show:
                hideSoftInput();
                // Checked ids are removed from the hidden list, the permission-denied flag is
                // reset, and the back stack is popped to return to the previous screen.
                DatabaseUtils.deleteFromHidden(mAdapter.getChecked());

                MDPlayerPreferences.savePermissionDenied(false);

                getFragmentManager().popBackStack();
                return true;
            case R.id.action_select_all:
                // Checks every row in the adapter; the option is consumed here.
                mAdapter.checkAll();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the search view's window token, so it relies on onPrepareOptionsMenu having set
     * mSearchView.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager)
                mSearchView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
    }

    private final SearchView.OnQueryTextListener mSearchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Each edit stores the filter and replaces pending checks with an empty set, so the
            // next load clears the adapter's selection. Restarting loader 0 makes onCreateLoader
            // read the new filter.
            mCurFilter = newText;
            mChecked = new HashSet<>();
            getLoaderManager().restartLoader(0, null, SettingsHiddenFoldersFragment.this);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting does nothing extra, because filtering already happens on every text
            // change.
            return true;
        }
    };

    /**
     * Pressing the action bar title leaves the screen the same way a completed "show" does.
     */
    @Override
    public void onActionBarTitlePressed() {
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean isBottomPanelEnabled() {
        return true;
    }
}
