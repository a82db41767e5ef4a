/*
 * Base fragment for a multi-select list fed by a cursor loader. Subclasses supply the adapter, the
 * loader and click handling. This class wires the RecyclerView, keeps the search filter, checked
 * ids and scroll position in a Parcelable state, and reports checks, counts and the all-checked
 * state to an optional Events listener. Each finished load swaps in the cursor, rebuilds
 * per-category position and count maps when a subclass names a category column, reapplies restored
 * checked ids once and scrolls back. checkCategoryItems uses those maps to check a category row
 * only when all of its tracks are among the given ids.
 */
package biz.valnonix.mdplayer.ui.screens.library.create;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.CursorRecyclerViewAdapter;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.ui.screens.BaseFragment;
import biz.valnonix.mdplayer.ui.views.SimpleDividerItemDecoration;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractCheckableListFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final String TAG = AbstractCheckableListFragment.class.getSimpleName();
    private static final String CUR_FILTER = "cur_filter";
    private static final String CHECKED_ITEMS = "checked_items";
    private static final String ADAPTER_POSITION = "adapter_position";

    private Events mEvents;
    private View mEmptyView;
    private RecyclerView mContentView;
    private LinearLayoutManager mLayoutManager;
    CursorRecyclerViewAdapter mAdapter;
    /**
     * Current search text; null or empty selects the empty-library message instead of the
     * empty-search one.
     */
    String mCurFilter;
    /**
     * Checked ids waiting to be reapplied by the next load; set to null once applied.
     */
    private long[] mCheckedItems;

    /**
     * Category value to row position, and category value to track count; rebuilt on loads that
     * have a category column, null before the first such load.
     */
    private Map<String, Integer> mCategoryPosition;
    private Map<String, Integer> mCategoryTotalCount;
    /**
     * First visible row, saved in onPause, written into the saved state and scrolled back to after
     * each load.
     */
    private int mCurrentAdapterPosition = 0;

    protected abstract void onItemClicked(int position);

    protected abstract CursorRecyclerViewAdapter createAdapter();

    @Override
    public abstract Loader<Cursor> onCreateLoader(int id, Bundle args);

    /**
     * String.valueOf turns a null search into "null", so null never matches a null filter and
     * always proceeds; the comparison ignores case, so a change in letter case alone does not
     * reload.
     */
    public void updateSearch(String newSearch) {
        if (String.valueOf(newSearch).equalsIgnoreCase(mCurFilter)) {
            return;
        }

        updateSearchFilter(newSearch);
        restartLoader();
    }

    private void updateSearchFilter(String newSearch) {
        mCurFilter = newSearch;
    }

    /**
     * Checked ids are read from the adapter only once the view exists; without them, CHECKED_ITEMS
     * is absent and restoreState gets null for it.
     */
    public SavedState getSavedState() {
        SavedState ss = new SavedState(new Bundle());
        ss.mState.putString(CUR_FILTER, mCurFilter);
        ss.mState.putInt(ADAPTER_POSITION, mCurrentAdapterPosition);

        if (mContentView != null) {
            mCheckedItems = mAdapter.getCheckedItemIds();
            ss.mState.putLongArray(CHECKED_ITEMS, mCheckedItems);
        }
        return ss;
    }

    /**
     * Only stores the values; the next onLoadFinished applies the checked ids and scrolls to the
     * position, which reads as 0 when absent.
     */
    public void restoreState(SavedState ss) {
        updateSearchFilter(ss.mState.getString(CUR_FILTER));
        mCheckedItems = ss.mState.getLongArray(CHECKED_ITEMS);
        mCurrentAdapterPosition = ss.mState.getInt(ADAPTER_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list and starts loader 0 with this fragment as callbacks; initLoader reuses
        // an existing loader, which can deliver its last cursor to onLoadFinished again.
        View view = inflater.inflate(R.layout.list_view_checkable_library, container, false);

        mContentView = (RecyclerView) view.findViewById(android.R.id.list);

        mEmptyView = view.findViewById(android.R.id.empty);

        mAdapter = createAdapter();
        mAdapter.setChoiceMode(CursorRecyclerViewAdapter.CHOICE_MODE_MULTIPLE);

        SimpleDividerItemDecoration dividerItemDecoration = new SimpleDividerItemDecoration(getActivity());
        mContentView.addItemDecoration(dividerItemDecoration);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mContentView.setLayoutManager(mLayoutManager);

        mContentView.setAdapter(mAdapter);
        mAdapter.setOnClickListener(this);
        mContentView.focusableViewAvailable(mContentView);

        LoaderManager.getInstance(this).initLoader(0, null, this);

        return view;
    }

    public long[] getCheckedItemIds() {
        return mAdapter.getCheckedItemIds();
    }

    /**
     * Scans rows until the first unchecked one. An empty list counts as all checked here, while
     * the check in onLoadFinished reports an empty list as not all checked.
     */
    public boolean isAllChecked() {
        if (null == mAdapter) {
            return false;
        }
        int i = 0;
        while (i < mAdapter.getItemCount()) {
            if (!mAdapter.isItemPositionChecked(i)) {
                break;
            }
            i++;
        }
        if (i == mAdapter.getItemCount()) { //if all checked
            return true;
        }

        return false;
    }

    public void setEvents(Events events) {
        mEvents = events;
    }

    /**
     * Each forwarder does nothing while no Events listener is set.
     */
    void onCheckedItemsChanged(long[] items) {
        if (null != mEvents) {
            mEvents.onCheckedItemsChanged(items);
        }
    }

    void onItemCheckedChanged(Object item, boolean checked) {
        if (null != mEvents) {
            mEvents.onItemCheckedChanged(item, checked);
        }
    }

    private void onListItemsCountChanged(int items) {
        if (null != mEvents) {
            mEvents.onListItemsCountChanged(items);
        }
    }

    void onAllChecked(boolean allChecked) {
        if (null != mEvents) {
            mEvents.onAllChecked(allChecked);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Read here so getSavedState and the next load's scroll can use it.
        mCurrentAdapterPosition = mLayoutManager.findFirstVisibleItemPosition();
    }

    /**
     * With no filter the message says the library is empty, in a light font; with a filter it says
     * the search found nothing.
     */
    private void updateEmptyView(boolean show) {

        if (!show) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            TextView tvEmpty = mEmptyView.findViewById(android.R.id.text1);
            if(TextUtils.isEmpty(mCurFilter)) {
                tvEmpty.setText(R.string.music_library_is_empty);
                CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, tvEmpty);
            } else {
                tvEmpty.setText(R.string.search_result_empty);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // The subclass handles the click first, so the all-checked report reflects the new state;
        // the position is RecyclerView.NO_POSITION (-1) when the view is no longer bound.
        int position = mContentView.getChildAdapterPosition(v);
        onItemClicked(position);
        onAllChecked(isAllChecked());
    }

    /**
     * Subclasses that list categories return the cursor column naming them; null skips both
     * category maps.
     */
    String getCategoryColumn() {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Order matters: the cursor is swapped in before the maps that checkCategoryItems reads
        // are rebuilt, and restored ids are applied against the new rows.
        updateEmptyView(data.getCount() == 0);
        mAdapter.swapCursor(data);
        initCategoryPositionMap(data);
        initCategoryCountMap(data);

        if (mCheckedItems != null) {
            for (long id : mCheckedItems) {
                mAdapter.setItemChecked(id, true);
            }

            // Set to null so a later reload does not re-check ids unchecked since.
            mCheckedItems = null;
        }

        if (isVisible()) {
            onListItemsCountChanged(mAdapter.getItemCount());
            onCheckedItemsChanged(getCheckedItemIds());

            // An empty list reports not all checked. Example: with three rows of which 0 and 2 are
            // checked, the loop stops at row 1 and reports false.
            boolean allChecked = mAdapter.getItemCount() != 0;
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                if (!mAdapter.isItemPositionChecked(i)) {
                    allChecked = false;
                    break;
                }
            }
            onAllChecked(allChecked);
        }

        // Posted to the view's queue so the scroll runs after this callback returns, against the
        // new rows.
        mContentView.post(new Runnable() {
            @Override
            public void run() {
                mLayoutManager.scrollToPosition(mCurrentAdapterPosition);
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Hook called per row by toggleCheckAll; it is empty here, so without an override the toggle
     * only reports the new state.
     */
    void itemToggleCheckAll(int position, boolean isChecked) {
    }

    public void toggleCheckAll() {

        // Target state is the inverse: if all rows are checked they get unchecked, otherwise all
        // get checked.
        boolean allChecked = !isAllChecked();

        //toggle all
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            itemToggleCheckAll(i, allChecked);
        }
        onAllChecked(allChecked);
    }

    public void restartLoader() {
        // While not visible nothing reloads; the new filter stays in mCurFilter for whichever load
        // runs next.
        if(isVisible()) {
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    public void checkCategoryItems(Set<Long> checkedIDs) {
        // Counts the given track ids per value of getCategoryColumn() through DatabaseUtils, then
        // marks the category rows.
        Map<Pair<String, Long>, Integer> tracksCount
                = DatabaseUtils.tracksCountByCategory(getCategoryColumn(), checkedIDs);

        checkCategoryItems(tracksCount);
    }

    /**
     * Every row is unchecked first, so categories absent from the counts end unchecked. A row is
     * checked only when its selected count equals its total: an artist with count 5 and 5 selected
     * ids is checked, while 3 of 5 leaves it unchecked.
     */
    private void checkCategoryItems(Map<Pair<String, Long>, Integer> tracksCount) {
        //uncheck all
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            mAdapter.setItemPositionChecked(i, false);
        }

        //check category items
        for (Map.Entry<Pair<String, Long>, Integer> pair : tracksCount.entrySet()) {
            int totalTracksInCategory = getCategoryTotalCount(pair.getKey().first);
            int position = getCategoryPosition(pair.getKey().first);

            // Categories missing from the current cursor, for example hidden by the search filter,
            // are skipped.
            if (position <= -1) {  //not found in library
                continue;
            }

            //if all tracks in category are selected check category title
            if(pair.getValue() == totalTracksInCategory) {
                mAdapter.setItemPositionChecked(position, true);
            } else {
                mAdapter.setItemPositionChecked(position, false);
            }
        }

        onCheckedItemsChanged(getCheckedItemIds());
    }

    /**
     * Unknown categories, or a map not built yet, give a total of 0 and a position of -1.
     */
    private int getCategoryTotalCount(String category) {
        if (null != mCategoryTotalCount) {
            if (mCategoryTotalCount.containsKey(category)) {
                return mCategoryTotalCount.get(category);
            }
        }
        return 0;
    }

    private int getCategoryPosition(String category) {
        if (null != mCategoryPosition) {
            if (mCategoryPosition.containsKey(category)) {
                return mCategoryPosition.get(category);
            }
        }
        return -1;
    }

    /**
     * As a side effect, moves the adapter's cursor to the row so the caller can read that row's
     * column next; returns -1 for an out-of-range position or an absent column.
     */
    int extractColumnIdx(int position, String columnName) {
        Cursor cursor = mAdapter.getCursor();

        if (!cursor.moveToPosition(position)) {
            return -1;
        }

        return cursor.getColumnIndex(columnName);
    }

    /**
     * Maps each category value to its row position in the cursor;
     * a repeated value keeps its last position.
     */
    private void initCategoryPositionMap(Cursor cursor) {
        String category = getCategoryColumn();
        if (category == null) {
            return;
        }

        int categoryColumnIndex = cursor.getColumnIndex(category);
        if (categoryColumnIndex == -1) {
            Logger.w(TAG, "initCategoryPositionMap: Category column is absent!");
            return;
        }

        // Replaced rather than cleared, so the early returns above keep the previous load's map.
        mCategoryPosition = new HashMap<>();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            String prevCategory = cursor.getString(categoryColumnIndex);
            mCategoryPosition.put(prevCategory, i);
        }
    }

    /**
     * Maps each category value to the track count from its "count" column.
     */
    private void initCategoryCountMap(Cursor cursor) {
        String category = getCategoryColumn();
        if (category == null) {
            return;
        }

        // Created before the column checks, so a missing column leaves an empty map and every
        // category total reads 0.
        mCategoryTotalCount = new HashMap<>();

        int categoryColumnIndex = cursor.getColumnIndex(category);
        if (categoryColumnIndex == -1) {
            Logger.w(TAG, "initCategoryCountMap: Category column is absent!");
            return;
        }

        int countColumnIndex = cursor.getColumnIndex("count");
        if (countColumnIndex == -1) {
            Logger.w(TAG, "initCategoryCountMap: Count column is absent!");
            return;
        }

        if (cursor.moveToFirst()) {
            do {
                String artistName = cursor.getString(categoryColumnIndex);
                int tracksCount = cursor.getInt(countColumnIndex);
                mCategoryTotalCount.put(artistName, tracksCount);
            } while (cursor.moveToNext());
        }
    }


    /**
     * Wraps the state Bundle so the result of getSavedState can be written into a Parcel and read
     * back.
     */
    public static class SavedState implements Parcelable {

        final Bundle mState;

        SavedState(Bundle state) {
            mState = state;
        }

        /**
         * When a class loader is given, it is set on the Bundle so the Bundle's contents can be
         * unparceled with it.
         */
        SavedState(Parcel in, ClassLoader loader) {
            mState = in.readBundle();
            if (loader != null && mState != null) {
                mState.setClassLoader(loader);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(mState);
        }

        /**
         * The ClassLoaderCreator variant receives the caller's class loader, while the plain
         * variant passes null and leaves the Bundle's loader unset.
         */
        public static final Parcelable.ClassLoaderCreator<SavedState> CREATOR
                = new Parcelable.ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in, null);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Callbacks from this fragment; they are only invoked through the null-checked forwarders
     * above.
     */
    public interface Events {

        void onCheckedItemsChanged(long[] items);

        void onItemCheckedChanged(Object item, boolean checked);

        void onListItemsCountChanged(int items);

        void onAllChecked(boolean allChecked);
    }
}
