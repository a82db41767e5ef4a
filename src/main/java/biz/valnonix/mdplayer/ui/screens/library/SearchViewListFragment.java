/*
 * Runs the library search screen: an empty query lists saved search history by newest timestamp,
 * and any other query merges matching genres, artists, folders, playlists and tracks into one
 * MergeCursor for SearchListAdapter, limited to the categories enabled in SearchFilterSaver.
 * Typing reloads the cursor at once. Provider changes and the filter dialog's OK button go through
 * the content observer, which hops through the io scheduler and back to the main thread before
 * reloading. Row clicks are dispatched by which columns the row carries, and an IME search action
 * records the query in the history table.
 */
package biz.valnonix.mdplayer.ui.screens.library;

import android.animation.Animator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.SearchListAdapter;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.dialogs.AbstractOkCancelDialog;
import biz.valnonix.mdplayer.dialogs.DialogIdEnum;
import biz.valnonix.mdplayer.dialogs.SearchFilterDialog;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.DialogFragmentsInit;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.tracks.LibraryTracksViewListFragment;
import biz.valnonix.mdplayer.ui.screens.playback.PlaybackFragment;
import biz.valnonix.mdplayer.ui.views.CustomTextWatcher;
import biz.valnonix.mdplayer.ui.views.SimpleAnimationListener;
import biz.valnonix.mdplayer.ui.views.SimpleDividerItemDecoration;
import biz.valnonix.utils.RxUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Set;

public class SearchViewListFragment
        extends AbstractLibraryFragment
        implements View.OnClickListener, ActionBarTitlePressedListener, DialogFragmentsInit {
    private static final String TAG = SearchViewListFragment.class.getSimpleName();

    /**
     * Base time for the entry animation; the derived durations are 1000 ms for the text fade, 500
     * ms for the close icon, 2000 ms for the list fade and 1500 ms for the list slide.
     */
    private static final int ANIMATION_VIEWS_TIME = 2000;
    /**
     * Delay before the soft keyboard is requested, measured after the edit text has been asked for
     * focus.
     */
    private static final int SHOW_KEYBOARD_DELAY = 200;
    private static final long ANIMATION_DURATION_SEARCH_TEXT_EDIT_ALPHA = ANIMATION_VIEWS_TIME / 2;
    private static final long ANIMATION_DURATION_CLOSE_ICON_ALPHA = ANIMATION_VIEWS_TIME / 4;
    private static final long ANIMATION_DURATION_CONTENT_VIEW_ALPHA = ANIMATION_VIEWS_TIME;
    private static final long ANIMATION_DURATION_CONTENT_VIEW_TRANSLATION = ANIMATION_VIEWS_TIME * 3 / 4;
    /**
     * Starting Y position of the result list, from which it slides back to its laid-out place.
     */
    private static final int CONTENT_VIEW_Y = 400;

    private ImageView mSearchIcon;
    private ImageView mSearchFilterIcon;
    private ImageView mSearchCloseIcon;
    private EditText mSearchEditText;
    private RecyclerView mContentView;
    private View mEmptyView;

    private SearchListAdapter mAdapter;
    /**
     * Cursor currently handed to the adapter, either the history cursor or the merged result
     * cursor. initCursor closes it before replacing it, and onDestroyView closes it for good.
     */
    private Cursor mExtendedCursor;
    /**
     * Current query after LIKE wildcards are stripped; null or empty selects the history view.
     */
    private String mCurFilter;
    private Disposable mInitCursorDisposable;
    private boolean mSearchFocused = true;
    private boolean mSearchExpanded = true;

    /**
     * Reloads results when the tracks or track-lists tables change. onChange and onPause both
     * synchronize on this object, so replacing and disposing the pending refresh never overlap.
     */
    private final ContentObserver mContentObserver = new ContentObserver(null) {
        @Override
        public synchronized void onChange(boolean selfChange) {
            // Drops any refresh still in flight so that only the latest change is applied.
            if (mInitCursorDisposable != null) {
                mInitCursorDisposable.dispose();
            }
            // The callable only builds an Action on the io thread, and initCursor itself runs on
            // the main thread when that Action is run, because it touches the adapter and views.
            mInitCursorDisposable = Observable.<Action>fromCallable(() -> () -> initCursor())
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action::run, e -> Log.e(TAG, e.getMessage(), e));
        }
    };

    @NonNull
    public static SearchViewListFragment newInstance() {
        return new SearchViewListFragment();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keys written here are read back in onViewCreated for the two booleans.
        outState.putString("filter", mCurFilter);
        outState.putBoolean("search_focused", mSearchFocused);
        outState.putBoolean("search_expanded", mSearchExpanded);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_view_library_search, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so changes made while the screen is
        // paused do not trigger reloads; notifyForDescendants is false, so only the exact URIs
        // fire.
        getActivity().getContentResolver().registerContentObserver(
                MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI, false, mContentObserver);
        getActivity().getContentResolver().registerContentObserver(
                MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, false, mContentObserver);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Transition names are set only on Lollipop and later, where shared-element transitions
        // exist, letting the toolbar and search icon animate in from the previous screen.
        if (MDPlayerApplication.isVersionCodeLollipop()) {
            toolbar.setTransitionName("toolbar");
        }
        ((MainFragmentHolderActivity) getActivity()).setSupportActionBar(toolbar);

        mSearchIcon = (ImageView) view.findViewById(R.id.search_icon);
        if (MDPlayerApplication.isVersionCodeLollipop()) {
            mSearchIcon.setTransitionName("search");
        }

        mSearchEditText = (EditText) view.findViewById(R.id.search_edit_text);
        mSearchFilterIcon = (ImageView) view.findViewById(R.id.search_filter_icon);
        mSearchCloseIcon = (ImageView) view.findViewById(R.id.search_close_icon);

        mSearchEditText.setVisibility(View.VISIBLE);
        mSearchEditText.animate().alpha(1f).setDuration(ANIMATION_DURATION_SEARCH_TEXT_EDIT_ALPHA).start();

        // The close icon's listener fires when its 500 ms fade ends; that is when the touch lock
        // is released and the keyboard is raised.
        mSearchCloseIcon.animate().alpha(1f).setDuration(ANIMATION_DURATION_CLOSE_ICON_ALPHA).setListener(mSearchCloseIconAnimationListener).start();

        mSearchFilterIcon.setVisibility(View.GONE);

        mContentView = (RecyclerView) view.findViewById(android.R.id.list);
        // setY puts the list at 400 px, and the translationY animation to 0 then slides it back to
        // its layout position over 1500 ms while the alpha fade runs for 2000 ms.
        mContentView.setY(CONTENT_VIEW_Y);
        mContentView.animate().alpha(1f).setDuration(ANIMATION_DURATION_CONTENT_VIEW_ALPHA).start();
        mContentView.animate().translationY(0f).setDuration(ANIMATION_DURATION_CONTENT_VIEW_TRANSLATION).start();

        SimpleDividerItemDecoration dividerItemDecoration = new SimpleDividerItemDecoration(getActivity());
        mEmptyView = view.findViewById(android.R.id.empty);

        mContentView.addItemDecoration(dividerItemDecoration);
        int padding = getResources().getDimensionPixelSize(R.dimen.recycler_view_padding);
        // Replaces only the left padding with the dimension resource; top, right and bottom keep
        // their layout values.
        mContentView.setPadding(padding, mContentView.getPaddingTop(), mContentView.getPaddingRight(), mContentView.getPaddingBottom());

        mAdapter = new SearchListAdapter(getActivity());
        // The adapter reports row clicks to this fragment, so onClick's default branch handles
        // list items.
        mAdapter.setOnClickListener(this);
        mContentView.focusableViewAvailable(mContentView);
        mContentView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mContentView.setAdapter(mAdapter);

        if (savedInstanceState != null) {
            mSearchFocused = savedInstanceState.getBoolean("search_focused");
            mSearchExpanded = savedInstanceState.getBoolean("search_expanded");
        }

        // Fills the list before the text watcher is attached, so the first load comes from here
        // and not from a text change.
        initCursor();

        setListeners();
    }

    /**
     * Runs after the entry animation. It returns early if the fragment is already detached,
     * otherwise it unlocks touch on the host activity and opens the keyboard on the search field.
     */
    private final SimpleAnimationListener mSearchCloseIconAnimationListener = new SimpleAnimationListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (activity instanceof MainFragmentHolderActivity) {
                ((MainFragmentHolderActivity) activity).enableTouchScreenLock(false);
            }
            showKeyboard(mSearchEditText);
        }
    };

    private void setListeners() {
        mSearchIcon.setOnClickListener(this);
        mSearchCloseIcon.setOnClickListener(this);
        mSearchFilterIcon.setOnClickListener(this);
        mSearchEditText.addTextChangedListener(new CustomTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores the raw text; initCursor strips wildcards from it later. The isAdded
                // check skips reloads once the fragment is no longer attached.
                mCurFilter = s.toString();
                if (isAdded()) {
                    initCursor();
                }
            }
        });
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed by returning true; any other action falls
                // through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    queryButtonSubmit();
                    hideKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Shows or hides the empty placeholder. With no query, the placeholder stays visible but its
     * icon and text are hidden, so empty history shows a blank area; with a query, it shows the
     * no-results message.
     */
    private void updateEmptyView(boolean visible) {
        if (!visible) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            View view = mEmptyView;
            view.setVisibility(View.VISIBLE);
            ImageView imageView = view.findViewById(android.R.id.icon);
            TextView textView = view.findViewById(android.R.id.text1);

            // Both children are reset to visible first, because an earlier call with an empty
            // filter may have hidden them.
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(mCurFilter)) {
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(R.string.search_result_empty);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainFragmentHolderActivity activity = (MainFragmentHolderActivity) getActivity();
        activity.setActionBarTitle(R.string.search);
        activity.setUpIndicatorEnabled(true);
        setHasOptionsMenu(true);

        setToolbarBackButtonVisible(false);

        // ADJUST_RESIZE makes the window shrink when the keyboard opens, keeping the result list
        // visible above it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void setToolbarBackButtonVisible(boolean visible) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(visible);
        }
    }

    /**
     * Records the submitted query in search history. Empty input is ignored. The lookup uses a
     * contains-match, so submitting "rock" when "rock ballads" exists finds that row, sorted first
     * by case-insensitive order, and overwrites its query and timestamp instead of inserting a new
     * row.
     */
    private void queryButtonSubmit() {
        String query = mSearchEditText.getText().toString();
        if (TextUtils.isEmpty(query)) {
            return;
        }
        ContentResolver contentResolver = MDPlayerApplication.getInstance().getContentResolver();
        Cursor cursor = contentResolver.query(MusicLibraryProvider.SearchHistory.SearchHistoryEntry.CONTENT_URI,
                null, "query" + " LIKE ?", new String[]{"%" + query + "%"},
                "query" + " COLLATE NOCASE ASC");
        ContentValues searchFilterValues = new ContentValues();
        searchFilterValues.put("query", query);
        searchFilterValues.put("timestamp", System.currentTimeMillis());
        // The cursor is closed on both branches; the update targets the found row by appending its
        // _id to the history URI.
        if (cursor != null && cursor.moveToFirst()) {
            int idColumnIndex = cursor.getColumnIndex("_id");
            long id = cursor.getLong(idColumnIndex);
            contentResolver.update(
                    Uri.withAppendedPath(MusicLibraryProvider.SearchHistory.SearchHistoryEntry.CONTENT_URI, String.valueOf(id)),
                    searchFilterValues, null, null);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            contentResolver.insert(MusicLibraryProvider.SearchHistory.SearchHistoryEntry.CONTENT_URI, searchFilterValues);
        }
    }

    @Override
    public void onPause() {
        // Shares the observer's monitor with onChange, so a refresh cannot be created while this
        // one is being disposed.
        synchronized (mContentObserver) {
            RxUtils.dispose(mInitCursorDisposable);
        }

        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
        hideKeyboard(getActivity());
    }

    @Override
    public void onDestroyView() {
        // Nulled after closing so initCursor will not close the same cursor again if it runs
        // later.
        if (mExtendedCursor != null) {
            mExtendedCursor.close();
            mExtendedCursor = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Runs for every click, including list rows, so the keyboard closes before any navigation.
        hideKeyboard(getActivity());

        switch (v.getId()) {
            // The search icon and close icon toggle between editing mode (edit text and close icon
            // shown, back button hidden) and collapsed mode (filter icon and back button shown).
            case R.id.search_icon:
                mSearchEditText.setVisibility(View.VISIBLE);
                mSearchCloseIcon.setVisibility(View.VISIBLE);
                mSearchFilterIcon.setVisibility(View.GONE);

                setToolbarBackButtonVisible(false);

                showKeyboard(mSearchEditText);
                break;
            case R.id.search_filter_icon:
                openSearchFilterDialog();
                break;
            case R.id.search_close_icon:
                mSearchEditText.setVisibility(View.GONE);
                mSearchCloseIcon.setVisibility(View.GONE);
                mSearchFilterIcon.setVisibility(View.VISIBLE);

                setToolbarBackButtonVisible(true);
                break;
            default:
                onItemClick(v);
                break;
        }
    }

    private void onItemClick(View v) {
        // Clicks can arrive for a view no longer bound, or after the cursor changed, so the
        // position is checked against the current cursor before it is moved.
        int position = mContentView.getChildAdapterPosition(v);
        Cursor cursor = mAdapter.getCursor();

        if (cursor == null) return;

        if (position < 0 || position >= cursor.getCount()) {
            return;
        }

        cursor.moveToPosition(position);

        int idColumnIndex = cursor.getColumnIndex("_id");
        int titleColumnIndex = cursor.getColumnIndex("title");
        int artistColumnIndex = cursor.getColumnIndex("artist");
        int genreColumnIndex = cursor.getColumnIndex("genre");
        int nameColumnIndex = cursor.getColumnIndex("name");
        int typeColumnIndex = cursor.getColumnIndex("type");
        int queryColumnIndex = cursor.getColumnIndex("query");

        // The merged cursor mixes row kinds; the available columns tell which one was clicked
        if (queryColumnIndex != -1) {
            mCurFilter = cursor.getString(queryColumnIndex);
            mSearchEditText.setText(mCurFilter);
            mSearchEditText.setSelection(mCurFilter.length());
            if (isAdded()) {
                initCursor();
            }
        } else if (titleColumnIndex == -1 && artistColumnIndex != -1 && genreColumnIndex == -1) {
            String artist = cursor.getString(artistColumnIndex);
            TrackList trackList = TrackListsManager.getArtistTrackList(artist);
            openTrackListScreen(trackList);
        } else if (titleColumnIndex == -1 && genreColumnIndex != -1 && artistColumnIndex == -1) {
            String genre = cursor.getString(genreColumnIndex);
            TrackList trackList = TrackListsManager.getGenreTrackList(genre);
            openTrackListScreen(trackList);
        } else if (nameColumnIndex != -1 && typeColumnIndex != -1 && idColumnIndex != -1) {
            TrackList trackList = TrackListsManager.getTrackListFromTable(cursor.getLong(idColumnIndex));
            openTrackListScreen(trackList);
        } else if (idColumnIndex != -1) {
            openTrack(cursor.getLong(idColumnIndex));
        }
    }

    /**
     * Reuses a tracks fragment already in the fragment manager under its class-name tag, otherwise
     * creates one, then refreshes its parameters and pushes it onto the back stack.
     */
    private void openTrackListScreen(TrackList trackList) {
        LibraryTracksViewListFragment fragment = getTracksViewListFragment(trackList);
        fragment.updateParameters(trackList, false, true);
        MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, fragment, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    @NonNull
    private LibraryTracksViewListFragment getTracksViewListFragment(TrackList trackList) {
        LibraryTracksViewListFragment fragment = (LibraryTracksViewListFragment) getFragmentManager().findFragmentByTag(LibraryTracksViewListFragment.class.getSimpleName());
        if (fragment == null) {
            fragment = LibraryTracksViewListFragment.newInstance(trackList, true);
        }
        return fragment;
    }

    /**
     * Replaces the playback list with a single-track list, broadcasts the list-changed action so
     * receivers can react, then opens the playback screen on the back stack.
     */
    private void openTrack(long id) {
        PlaybackManager playbackManager = PlaybackManager.getInstance();
        TrackList trackList = TrackListsManager.getTrackListSingleTrack(id);
        playbackManager.setCurrentPlaybackList(trackList);

        Intent intent = new Intent("biz.valnonix.mdplayer.PLAYBACK_LIST_CHANGED");
        getActivity().sendBroadcast(intent);

        MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, PlaybackFragment.newInstance(true), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    /**
     * Rebuilds the adapter's cursor from mCurFilter. The old cursor is closed first because the
     * adapter is handed a new one each time and nothing else releases the previous one.
     */
    private void initCursor() {
        if (mExtendedCursor != null) {
            mExtendedCursor.close();
        }

        Context context = MDPlayerApplication.getInstance();

        // Strip LIKE wildcards typed by the user
        if (!TextUtils.isEmpty(mCurFilter)) {
            // Removes % and _ so typed text cannot act as LIKE wildcards; "50%_off" becomes
            // "50off", and input made only of these characters becomes empty and falls back to
            // history.
            mCurFilter = mCurFilter.replaceAll("[\\%\\_]", "");
        }
        // An empty query shows all history, newest first, with no highlight filter, and the empty
        // view appears only when the history table has no rows.
        if (TextUtils.isEmpty(mCurFilter)) {
            mExtendedCursor = context.getContentResolver().query(
                    MusicLibraryProvider.SearchHistory.SearchHistoryEntry.CONTENT_URI,
                    null, null, null, "timestamp" + " DESC");
            mAdapter.swapCursor(mExtendedCursor);
            mAdapter.setSearchFilter(null);
            updateEmptyView(mExtendedCursor.getCount() == 0);
            return;
        }

        ArrayList<Cursor> cursorList = new ArrayList<>();

        // Each enabled category adds its cursor in a fixed order (genres, artists, folders,
        // playlists, tracks), which is the order rows appear in the merged list; null cursors are
        // skipped, and with no categories enabled the MergeCursor is empty and the no-results
        // message shows.
        Set<SearchFilterSaver.SearchFilter> searchFilterSet = SearchFilterSaver.getSearchFilterSet();

        if (searchFilterSet.contains(SearchFilterSaver.SearchFilter.genres)) {
            Cursor genresCursor = getByColumnAndUriCursor(mCurFilter, "genre",
                    MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_GENRES);
            if (genresCursor != null) {
                cursorList.add(genresCursor);
            }
        }
        if (searchFilterSet.contains(SearchFilterSaver.SearchFilter.artists)) {
            Cursor artistsCursor = getByColumnAndUriCursor(mCurFilter, "artist",
                    MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_ARTISTS);
            if (artistsCursor != null) {
                cursorList.add(artistsCursor);
            }
        }
        if (searchFilterSet.contains(SearchFilterSaver.SearchFilter.folders)) {
            Cursor foldersCursor = getTrackListCursor(mCurFilter, TrackList.Type.FOLDER);
            if (foldersCursor != null) {
                cursorList.add(foldersCursor);
            }
        }
        if (searchFilterSet.contains(SearchFilterSaver.SearchFilter.playlists)) {
            Cursor playlistsCursor = getTrackListCursor(mCurFilter, TrackList.Type.CUSTOM);
            if (playlistsCursor != null) {
                cursorList.add(playlistsCursor);
            }
        }
        if (searchFilterSet.contains(SearchFilterSaver.SearchFilter.tracks)) {
            Cursor tracksCursor = getTracksCursor(mCurFilter);
            if (tracksCursor != null) {
                cursorList.add(tracksCursor);
            }
        }
        mExtendedCursor = new MergeCursor(
                cursorList.toArray(new Cursor[cursorList.size()]));

        mAdapter.swapCursor(mExtendedCursor);
        if (!TextUtils.isEmpty(mCurFilter)) {
            // The filter is passed to the adapter along with the new cursor.
            mAdapter.setSearchFilter(mCurFilter);
        } else {
            mAdapter.setSearchFilter(null);
        }

        updateEmptyView(mExtendedCursor.getCount() == 0);
    }

    /**
     * Queries one grouped column, such as genre or artist, sorted by locale and excluding rows
     * whose value equals the localized unknown string. For genre and "rock" the selection is
     * "genre LIKE ? AND genre<> ?" with arguments "%rock%" and the unknown text. Returns null when
     * detached, and the caller skips that category.
     */
    private Cursor getByColumnAndUriCursor(String filter, String column, Uri contentUri) {
        if (getActivity() == null) return null;

        Cursor cursor;

        String sortOrder = column + " COLLATE LOCALIZED ASC";
        String selection = column + "<> ?";
        String searchSelection = column + " LIKE ? AND " + selection;
        if (!TextUtils.isEmpty(filter)) {
            selection = searchSelection;
        }

        String unknown = getString(R.string.system_unknown);
        String[] selectionArgs = !TextUtils.isEmpty(filter) ?
                new String[]{"%" + filter + "%", unknown} :
                new String[]{unknown};
        cursor = getActivity().getContentResolver().query(contentUri,
                null, selection, selectionArgs, sortOrder);
        return cursor;
    }

    /**
     * Queries track lists of one type whose name contains the filter, leaving out rows marked
     * excluded. The type is matched by enum ordinal, so FOLDER with "live" binds the FOLDER
     * ordinal and "%live%". Returns null when detached.
     */
    private Cursor getTrackListCursor(String filter, TrackList.Type trackListType) {
        if (getActivity() == null) return null;

        Cursor cursor;

        String selection = "type" + "=?";
        if (!TextUtils.isEmpty(filter)) {
            selection += " AND " + "name" + " LIKE ?";
        }
        selection += " AND track_lists.excluded = 0";

        String[] selectionArgs;
        if (!TextUtils.isEmpty(filter)) {
            selectionArgs = new String[]{String.valueOf(trackListType.ordinal()), "%" + filter + "%"};
        } else {
            selectionArgs = new String[]{String.valueOf(trackListType.ordinal())};
        }

        String sortOrder = "name" + " COLLATE LOCALIZED ASC";
        cursor = getActivity().getContentResolver().query(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI,
                null, selection, selectionArgs, sortOrder);
        return cursor;
    }

    /**
     * Matches tracks against whichever column the display preference selects, so the search
     * follows what the list shows, either titles or file names.
     */
    private Cursor getTracksCursor(String filter) {
        if (getActivity() == null) return null;

        Cursor cursor;

        String trackTitleColumnName = getTracksTitleColumn();
        String sortOrder = trackTitleColumnName + " COLLATE LOCALIZED ASC";
        String selection = null;
        if (!TextUtils.isEmpty(filter)) {
            selection = trackTitleColumnName + " LIKE ?";
        }

        String[] selectionArgs = !TextUtils.isEmpty(filter) ?
                new String[]{"%" + filter + "%"} :
                null;

        cursor = getActivity().getContentResolver().query(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI,
                null, selection, selectionArgs, sortOrder);
        return cursor;
    }

    /**
     * Maps the track display preference to a column name: title gives "title", filename gives
     * "file_name", and an unset or other value gives null.
     */
    private String getTracksTitleColumn() {
        MDPlayerPreferences.TrackDisplayOption trackDisplayOption = MDPlayerPreferences.getTrackDisplayOption();
        if (trackDisplayOption == null) {
            return null;
        }
        switch (trackDisplayOption) {
            case title:
                return "title";
            case filename:
                return "file_name";
            default:
                return null;
        }
    }

    /**
     * The dialog starts with the saved filter set checked; its OK handling is attached through
     * initDialogFragments after it is shown.
     */
    private void openSearchFilterDialog() {
        SearchFilterDialog searchFilterDialog = SearchFilterDialog.newInstance(SearchFilterSaver.getSearchFilterSet());
        searchFilterDialog.show(getFragmentManager(), null);
        searchFilterDialog.setId(DialogIdEnum.SearchViewFilterDialog);
        initDialogFragments(searchFilterDialog);
    }

    @Override
    public void onActionBarTitlePressed() {
        ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(true);

        getFragmentManager().popBackStack();
    }

    @Override
    public void initDialogFragments(final AbstractOkCancelDialog dialog) {
        // Only the search filter dialog is wired; dialogs with any other id are left without an OK
        // listener here.
        switch (dialog.getDialogId()) {
            case SearchViewFilterDialog:
                dialog.setOnOkButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        Set<SearchFilterSaver.SearchFilter> checkedSearchFilters = ((SearchFilterDialog) dialog)
                                .getCheckedFilters();

                        // The saved set is read by initCursor; calling the observer directly
                        // reuses its dispose-and-reload path, so results follow the new filters at
                        // once.
                        SearchFilterSaver.saveSearchFilterSet(checkedSearchFilters);

                        mContentObserver.onChange(false);
                    }
                });
                break;
        }
    }

    /**
     * Hides the keyboard only when a view holds focus, since its window token is needed.
     */
    private void hideKeyboard(Activity activity) {
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            getInputMethodManager().hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Focus is requested at once, but the keyboard is shown 200 ms later, after the field has
     * taken focus and settled.
     */
    private void showKeyboard(final EditText editText) {
        editText.requestFocus();
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                getInputMethodManager().showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, SHOW_KEYBOARD_DELAY);
    }

    /**
     * Uses the application context, so the lookup does not depend on this fragment being attached.
     */
    private static InputMethodManager getInputMethodManager() {
        return (InputMethodManager) MDPlayerApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
