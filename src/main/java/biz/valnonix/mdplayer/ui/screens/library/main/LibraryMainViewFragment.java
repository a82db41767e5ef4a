/*
 * Shows the music library's track lists, loaded by a CursorLoader from the track-lists-with-counts
 * URI, under a tab header that opens the all music, favorites, artists, genres or most listened
 * screens with circular reveal animations. Lifecycle callbacks drive the flow: onViewCreated
 * checks the storage permission and sets up the content (scanning first if the permission was
 * missing), and onResume rebuilds the header and registers receivers. onLoadFinished swaps in the
 * cursor and attaches the header, and onPause destroys the loader and unregisters the receivers.
 * Taps open a track list, and long taps open option dialogs whose listeners initDialogFragments
 * wires by dialog id. Scan broadcasts show or hide the create-playlist FAB, while rename and
 * delete send a local broadcast that restarts the loader.
 */
package biz.valnonix.mdplayer.ui.screens.library.main;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.CursorRecyclerViewAdapter;
import biz.valnonix.mdplayer.adapters.LibraryMainGridAdapter;
import biz.valnonix.mdplayer.adapters.LibraryMainListAdapter;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.dialogs.AbstractOkCancelDialog;
import biz.valnonix.mdplayer.dialogs.AlertDialog;
import biz.valnonix.mdplayer.dialogs.DialogIdEnum;
import biz.valnonix.mdplayer.dialogs.InputDialog;
import biz.valnonix.mdplayer.dialogs.PlayListOptionsDialog;
import biz.valnonix.mdplayer.dialogs.SortOptionsDialog;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.CreatePlaylistFABBehavior;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.DialogFragmentsInit;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.SharedTransitionCallbacks;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.misc.TransitionNone;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.storage.StorageUtils;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.AbstractLibraryCursorViewFragment;
import biz.valnonix.mdplayer.ui.screens.library.LibraryArtistsViewFragment;
import biz.valnonix.mdplayer.ui.screens.library.LibraryGenresViewFragment;
import biz.valnonix.mdplayer.ui.screens.library.SearchViewListFragment;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;
import biz.valnonix.mdplayer.ui.screens.library.create.CreatePlayListFragment;
import biz.valnonix.mdplayer.ui.screens.library.tracks.LibraryFavoritesListFragment;
import biz.valnonix.mdplayer.ui.screens.library.tracks.LibraryTracksViewListFragment;
import biz.valnonix.mdplayer.ui.screens.playback.PlaybackFragment;
import biz.valnonix.mdplayer.ui.screens.preferences.AppInfoFragment;
import biz.valnonix.mdplayer.ui.screens.preferences.SettingsMainFragment;
import biz.valnonix.utils.RxUtils;
import biz.valnonix.utils.exceptions.NotImplementedException;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * As SharedTransitionCallbacks it reports the library id and cover id of the item being opened,
 * which openTrackList records and onRevealTargetMeasured clears once the reverse reveal has
 * started.
 */
public class LibraryMainViewFragment extends AbstractLibraryCursorViewFragment implements ActionBarTitlePressedListener, DialogFragmentsInit, SharedTransitionCallbacks {
    private static final String TAG = LibraryMainViewFragment.class.getSimpleName();
    /**
     * Argument keys under which the option, rename and delete dialogs carry the track list id and
     * its name; the init methods read them back from the dialog's arguments rather than from the
     * caller.
     */
    private static final String TRACK_LIST_ID = "trackListId";
    private static final String PREV_NAME = "prevName";
    private static final String NAME = "name";
    /**
     * Saved-state keys written in onSaveInstanceState and read in onCreate, onViewCreated and
     * checkStoragePermission.
     */
    private static final String PRESSED_TAB_ID = "pressed_tab_id";
    private static final String CACHED_TABS_ARTWORKS = "cached_tabs_artworks";
    private static final String STORAGE_PERMISSION_DIALOG_OPEN_KEY = "storage_dialog_key";
    /**
     * Request code handed to StorageUtils.requestWriteStoragePermission and matched in
     * onRequestPermissionsResult; any other code only clears the asked flag there.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 101;
    /**
     * Animation values for the first-start header slide-in in onLoadFinished; TRANSLATION_Y is the
     * value the toolbar's translationY is set to before another screen is opened.
     */
    private static final int HEADER_START_TRANSLATION_X = 800;
    private static final int TRANSLATE_Y_DELAY = 200;
    private static final int TRANSLATE_Y_DURATION = 1200;
    private static final float TRANSLATION_Y = .0001f;
    private static final String CREATE_PLAYLIST_OPENED = "create_playlist_opened";
    /**
     * Delay in milliseconds before a hide queued by runHideFab takes effect, giving a following
     * show a chance to cancel it.
     */
    private static final long FAB_HIDE_DELAY = 200;

    /**
     * Artwork slot indices that size and index the two artwork arrays. A tab's slot comes from its
     * title through getArtworkSlot, not from its position in the TabLayout.
     */
    private static final int TAB_ALL_MUSIC = 0;
    private static final int TAB_FAVORITES = 1;
    private static final int TAB_ARTISTS = 2;
    private static final int TAB_GENRES = 3;
    private static final int TAB_MOST_LISTENED = 4;

    private FloatingActionButton mFAB;
    private TabLayout mHeader;
    private TabLayout mTabLayout;
    private LibraryMainGridAdapter mGridAdapter;
    private LibraryMainListAdapter mListAdapter;
    /**
     * True while a storage permission request is pending. It is saved across recreation so a
     * recreated fragment does not ask again, and onRequestPermissionsResult clears it.
     */
    private boolean mAlreadyAskedForStoragePermission = false;
    /**
     * Set when the permission was missing at start, so initContentView runs a library scan once
     * the permission is granted; mScanLoaderReceiver clears it on SCAN_FINISHED.
     */
    private boolean libraryRescanNeed = false;
    /**
     * Records whether mScanLoaderReceiver is registered, so onDestroy unregisters it only when
     * registerScanReceiver ran and no scan result has unregistered it yet.
     */
    private boolean mScanReceiverRegistered = false;
    /**
     * Position of the last tapped header tab, or -1 when none is pending. initHeader reads it to
     * reveal back onto that tab, and the sort dialog receives it as its mode.
     */
    private int mPressedTabId = -1;
    /**
     * Cover id per artwork slot, five entries for the five TAB constants; it is sent as cover_id
     * to the opened screen. Only these ids are saved in the instance state, while the bitmaps in
     * mTabsCachedArtworks are refilled by the thumbnail cache callbacks.
     */
    private String[] mTabsCachedArtworksIds = new String[TAB_MOST_LISTENED + 1];
    private final Bitmap[] mTabsCachedArtworks = new Bitmap[TAB_MOST_LISTENED + 1];
    /**
     * True from startCreatePlayListFragment until onBackStackPop plays the reverse reveal from the
     * FAB; it is saved so the reveal back still happens after recreation.
     */
    private boolean mCreatePlaylistOpened;
    /**
     * Cold timer: each subscribe in runHideFab starts a new 200 ms countdown, and disposing the
     * subscription cancels that pending hide.
     */
    private final Observable<Long> mFabHideObservable = Observable.timer(FAB_HIDE_DELAY, TimeUnit.MILLISECONDS)
            .compose(RxUtils.applyDefaultAsyncSchedulers());
    /**
     * Holds mHideFabRunnable while a delayed hide is pending and returns to null once it has run
     * or runShowFab has cancelled it.
     */
    private Runnable mCurrentFabRunnable;
    private Disposable mFabHideDisposable;

    public static LibraryMainViewFragment newInstance() {
        return new LibraryMainViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment exits with a 300 ms TransitionNone and restores the pressed
        // tab, the artwork ids and the create-playlist flag that onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            int animDuration = 300;
            Transition transition = new TransitionNone();
            transition.setDuration(animDuration);
            setExitTransition(transition);
            mPressedTabId = savedInstanceState.getInt(PRESSED_TAB_ID);
            mTabsCachedArtworksIds = (String[]) savedInstanceState.getSerializable(CACHED_TABS_ARTWORKS);
            mCreatePlaylistOpened = savedInstanceState.getBoolean(CREATE_PLAYLIST_OPENED);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // The content's top padding is the action bar size plus the status bar height read from
        // MDPlayerApplication, while the empty view is padded by the reported height alone;
        // onDestroyView removes this listener again.
        MDPlayerApplication.setStatusBarHeightListener(statusBarHeight -> {
            int paddingTop = getResources().getDimensionPixelSize(R.dimen.action_bar_size) + MDPlayerApplication.getStatusBarHeight();
            mContentView.setPadding(mContentView.getPaddingLeft(), paddingTop, mContentView.getPaddingRight(), mContentView.getPaddingBottom());
            mEmptyView.setPadding(mEmptyView.getPaddingLeft(), statusBarHeight, mEmptyView.getPaddingRight(), mEmptyView.getPaddingBottom());
        });
        // A pull to refresh shows the spinner, resets the remembered position to 0 so
        // onLoadFinished scrolls back to the top, and starts a library scan; mFabHideReceiver
        // stops the spinner when SCAN_FINISHED or SCAN_FIRST_FINISHED arrives.
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                mCurrentAdapterPosition = 0;
                MusicGrabberService.startScan();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes the status bar listener before the views go away, since its lambda pads
        // mContentView and mEmptyView.
        MDPlayerApplication.removeStatusBarHeightListener();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A scan started by initContentView may still be running here, so the scan receiver is
        // unregistered only when the flag says it is still registered.
        if (mScanReceiverRegistered) {
            unregisterScanReceiver();
        }
        super.onDestroy();
    }

    /**
     * The tab layout's height is the header's share of the swipe refresh offset in
     * setSwipeUpdateProgressViewOffset.
     */
    private int getRecyclerViewHeaderHeight() {
        return mTabLayout.getHeight();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.music_library);
    }

    @Override
    public void onResume() {
        // The header is inflated anew on each resume and before super.onResume(), so mHeader and
        // mTabLayout are ready for onLoadFinished, which adds mHeader as the adapter header.
        mHeader = (TabLayout) View.inflate(getActivity(), R.layout.view_header_library_main, null);
        initHeader(mHeader);
        super.onResume();
        // Each return to this screen shows the FAB after its delay, refreshes the list rows, and
        // hides the overlay and overlay header image left from the outgoing reveal.
        showFab();
        registerReceivers();
        getAdapter().notifyDataSetChanged();
        mOverlay.setVisibility(View.GONE);
        mOverlayHeaderImage.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Loader 0 is destroyed on pause; later restarts of loader 0 come from uriUpdatedReceiver
        // and from the sort dialog's OK button.
        LoaderManager.getInstance(this).destroyLoader(0);
        unregisterReceivers();
        MDPlayerApplication.setFirstStartApp();
    }

    /**
     * Registrations here are paired one to one with unregisterReceivers in onPause, so both
     * receivers live only while the fragment is resumed.
     */
    private void registerReceivers() {
        // The action is the count URI's string, the same action that the rename and delete
        // handlers broadcast, so those edits restart the loader.
        IntentFilter countIntentFilter = new IntentFilter(MusicLibraryProvider.TrackLists.SubEntry.CONTENT_URI_TRACK_LISTS_TRACKS_COUNT.toString());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uriUpdatedReceiver, countIntentFilter);
        IntentFilter scanIntentFilter = new IntentFilter();
        scanIntentFilter.addAction("biz.valnonix.mdplayer.SCAN_IN_PROGRESS");
        scanIntentFilter.addAction("biz.valnonix.mdplayer.SCAN_FIRST_FINISHED");
        scanIntentFilter.addAction("biz.valnonix.mdplayer.SCAN_FINISHED");
        // Registered on the activity rather than through LocalBroadcastManager, so it hears the
        // three scan actions sent as ordinary broadcasts.
        getActivity().registerReceiver(mFabHideReceiver, scanIntentFilter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uriUpdatedReceiver);
        getActivity().unregisterReceiver(mFabHideReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears the target fragment before the state is written, then stores the permission flag,
        // pressed tab, artwork ids and create-playlist flag.
        setTargetFragment(null, -1);
        outState.putBoolean(STORAGE_PERMISSION_DIALOG_OPEN_KEY, mAlreadyAskedForStoragePermission);
        outState.putInt(PRESSED_TAB_ID, mPressedTabId);
        outState.putSerializable(CACHED_TABS_ARTWORKS, mTabsCachedArtworksIds);
        outState.putBoolean(CREATE_PLAYLIST_OPENED, mCreatePlaylistOpened);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(false);
        if (savedInstanceState != null) {
            mPressedTabId = savedInstanceState.getInt(PRESSED_TAB_ID);
            mTabsCachedArtworksIds = (String[]) savedInstanceState.getSerializable(CACHED_TABS_ARTWORKS);
        }
        // initFAB runs only while mFAB is null; the layout parameters and behavior are reapplied
        // on every view creation.
        if (mFAB == null) {
            initFAB((ViewGroup) view);
        }
        updateFabButtonParameters();
        // The permission check sets up the content view, either right away or after the grant
        // arrives in onRequestPermissionsResult.
        checkStoragePermission(savedInstanceState);
        mPressedTabId = -1; // reset prev state
    }

    private void initFAB(ViewGroup rootView) {
        // Inflating into rootView attaches the FAB layout to it, and the button is then looked up
        // by id within the returned root.
        mFAB = (FloatingActionButton) View.inflate(getActivity(), R.layout.fab_normal, rootView).findViewById(R.id.fab);
        // Starts hidden; showFab brings it in after its delay on resume or at the end of a scan.
        mFAB.hide();
        mFAB.setImageResource(R.drawable.ic_fab_playlist_create);
        mFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(true);
                startCreatePlayListFragment();
            }
        });
    }

    private void updateFabButtonParameters() {
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) mFAB.getLayoutParams();
        // Places the FAB at the bottom end of the CoordinatorLayout and attaches a fresh
        // CreatePlaylistFABBehavior each time.
        p.gravity = Gravity.BOTTOM | Gravity.END;
        CoordinatorLayout.Behavior<FloatingActionButton> behavior = new CreatePlaylistFABBehavior();
        p.setBehavior(behavior);
        mFAB.setLayoutParams(p);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Named "FAB" so it can act as a shared element when openTrackList passes mFAB along
            // with the cover.
            mFAB.setTransitionName("FAB");
        }
    }

    private View initHeader(View header) {
        mTabLayout = header.findViewById(R.id.tab_layout);
        // The swipe progress offset depends on the tab layout's height, so it is recomputed on
        // each layout pass once that height is above zero.
        mTabLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (v.getHeight() > 0) setSwipeUpdateProgressViewOffset();
        });
        // The favorites and most listened tabs are added only when the database reports such
        // entries, so tab positions shift when either is absent.
        boolean hasFavorites = DatabaseUtils.hasFavorites();
        boolean hasMostPlayed = DatabaseUtils.hasMostPlayed();
        // header tabs have an order according to their id that must have a sequence starting from 0
        initTabLayoutItem(R.drawable.btn_tab_all_music, R.string.all_music_title, TAB_ALL_MUSIC, TrackListsManager.getAllMusicTrackList());
        if (hasFavorites) {
            initTabLayoutItem(R.drawable.btn_tab_favorites, R.string.favorites_title, TAB_FAVORITES, TrackListsManager.getFavoritesTrackList());
        }
        initTabLayoutItem(R.drawable.btn_tab_artists, R.string.artists_title, TAB_ARTISTS, null);
        initTabLayoutItem(R.drawable.btn_tab_genres, R.string.genres_title, TAB_GENRES, null);
        if (hasMostPlayed) {
            initTabLayoutItem(R.drawable.btn_tab_most_listening, R.string.most_listening_title, TAB_MOST_LISTENED, TrackListsManager.getMostListeningTrackList());
        }
        // After returning from a tab's screen, waits for the pressed tab's view to be laid out
        // once, then reverses the reveal onto it with a 500 ms delay; the overlay header image
        // shows that tab's cached artwork, if any.
        if (mPressedTabId > -1) {
            mTabLayout.getTabAt(mPressedTabId).getCustomView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    onRevealTargetMeasured(v, 500);
                }
            });
            if (mTabsCachedArtworks[mPressedTabId] != null) {
                mOverlayHeaderImage.setVisibility(View.VISIBLE);
                mOverlayHeaderImage.setImageBitmap(mTabsCachedArtworks[mPressedTabId]);
            } else {
                mOverlayHeaderImage.setVisibility(View.GONE);
            }
        }
        // Reselecting the current tab is handled like selecting it, so tapping the highlighted tab
        // opens its screen again.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onTabClick(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabClick(tab);
            }

            // Locks touch, records the tab position and packs the tab's center, the previous title
            // and the slot's cover id into the arguments for the screen chosen by the tab's title
            // tag.
            private void onTabClick(TabLayout.Tab tab) {
                ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(true);
                mPressedTabId = tab.getPosition();
                Bundle args = new Bundle();
                Rect targetRect = new Rect();
                View targetView = tab.getCustomView();
                targetView.getGlobalVisibleRect(targetRect);
                int cx = targetRect.centerX();
                int cy = targetRect.centerY();
                // The tag is the title string resource set in initTabLayoutItem, so the switch
                // below dispatches on the title rather than on the position.
                int tabSelectedTitle = (int) tab.getTag();
                // Without a favorites tab the artists tab sits at position 1, yet its artwork slot
                // is 2; mapping by title keeps the slot right whichever optional tabs exist.
                int artworkSlot = getArtworkSlot(tabSelectedTitle);
                args.putInt("cx", cx);
                args.putInt("cy", cy);
                args.putString("previous_title", getString(R.string.music_library));
                args.putString("cover_id", mTabsCachedArtworksIds[artworkSlot]);
                // mNextUpIndicator and mNextTitle describe the screen being opened.
                mNextUpIndicator = true;
                switch (tabSelectedTitle) {
                    case R.string.all_music_title:
                        TrackList allMusicTrackList = TrackListsManager.getAllMusicTrackList();
                        LibraryTracksViewListFragment fragmentAllMusic = LibraryTracksViewListFragment.newInstance(allMusicTrackList, false);
                        MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, LibraryMainViewFragment.this, fragmentAllMusic, args);
                        mNextTitle = getString(R.string.all_music_title);
                        mOverlayHeaderImage.setVisibility(View.VISIBLE);
                        break;
                    case R.string.favorites_title:
                        LibraryFavoritesListFragment fragmentFavorites = new LibraryFavoritesListFragment();
                        MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, LibraryMainViewFragment.this, fragmentFavorites, args);
                        mNextTitle = getString(R.string.favorites_title);
                        mOverlayHeaderImage.setVisibility(View.VISIBLE);
                        break;
                    case R.string.artists_title:
                        LibraryArtistsViewFragment fragmentArtist = new LibraryArtistsViewFragment();
                        MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, LibraryMainViewFragment.this, fragmentArtist, args);
                        mNextTitle = getString(R.string.artists_title);
                        mOverlayHeaderImage.setVisibility(View.GONE);
                        break;
                    case R.string.genres_title:
                        LibraryGenresViewFragment fragmentGenres = new LibraryGenresViewFragment();
                        MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, LibraryMainViewFragment.this, fragmentGenres, args);
                        mNextTitle = getString(R.string.genres_title);
                        mOverlayHeaderImage.setVisibility(View.GONE);
                        break;
                    case R.string.most_listening_title:
                        TrackList mostListeningTrackList = TrackListsManager.getMostListeningTrackList();
                        LibraryTracksViewListFragment fragmentMostListening = LibraryTracksViewListFragment.newInstance(mostListeningTrackList, false);
                        MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, LibraryMainViewFragment.this, fragmentMostListening, args);
                        mNextTitle = getString(R.string.most_listening_title);
                        mOverlayHeaderImage.setVisibility(View.VISIBLE);
                        break;
                }

                // Cached artwork overrides the visibility set in the switch: the image shows
                // whenever a bitmap exists for the slot and is hidden otherwise.
                if (mTabsCachedArtworks[artworkSlot] != null) {
                    mOverlayHeaderImage.setImageBitmap(mTabsCachedArtworks[artworkSlot]);
                    mOverlayHeaderImage.setVisibility(View.VISIBLE);
                } else {
                    mOverlayHeaderImage.setVisibility(View.GONE);
                }
                // The reveal starts from the tapped tab's center, taken from its global visible
                // rect above.
                startSearchRevealAnimation(cx, cy);
                getToolbar().setTranslationY(TRANSLATION_Y);

                // The FAB is hidden while another screen covers the library; showFab brings it
                // back on resume.
                hideFab();
            }
        });
        return header;
    }

    /**
     * Maps a title resource to its artwork slot, for example R.string.genres_title to 3; any title
     * not listed, including all music, falls back to slot 0.
     */
    private static int getArtworkSlot(int titleId) {
        switch (titleId) {
            case R.string.favorites_title:
                return TAB_FAVORITES;
            case R.string.artists_title:
                return TAB_ARTISTS;
            case R.string.genres_title:
                return TAB_GENRES;
            case R.string.most_listening_title:
                return TAB_MOST_LISTENED;
            default:
                return TAB_ALL_MUSIC;
        }
    }

    /**
     * Builds a tab from a text view with the icon on the left and the title in Roboto Light,
     * tagged with titleId for onTabClick.
     */
    private void initTabLayoutItem(int iconId, int titleId, int index, TrackList trackList) {
        TextView tab = (TextView) View.inflate(getActivity(), R.layout.tab_header_main, null);
        tab.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        tab.setText(titleId);
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, tab);
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(tab).setTag(titleId));
        // Only tabs backed by a track list (all music, favorites, most listened) request large
        // artwork; artists and genres pass null, so their slots stay empty and their overlay image
        // is hidden.
        if (trackList != null) {
            ThumbnailCacheManager.OnThumbnailCachedInMemory listener = new ThumbnailCacheManager.OnThumbnailCachedInMemory() {
                @Override
                public void onCacheComplete(Bitmap artwork, String coverId, boolean hasCached) {
                    // The callback stores the cover id and bitmap under this tab's slot index only
                    // when the bitmap exists and has not been recycled, leaving any earlier entry
                    // in place otherwise.
                    if (artwork != null && !artwork.isRecycled()) {
                        mTabsCachedArtworksIds[index] = coverId;
                        mTabsCachedArtworks[index] = artwork;
                    }
                }
            };
            MDPlayerApplication.getInstance().getThumbnailCacheManager().getLargeArtwork(trackList, null, listener);
        }
    }

    /**
     * Opens the chosen track list in edit mode with a standard open transition, locking touch
     * first as other navigation handlers do.
     */
    private void startTracksEditFragment(long id) {
        ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(true);
        TrackList trackList = TrackListsManager.getTrackListFromTable(id);
        MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, LibraryTracksViewListFragment.newEditInstance(trackList, true), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    /**
     * Hides the header image and FAB, sets the next title, and after 150 ms shows the overlay and
     * starts the reveal from the FAB's center; if the timer fails, the overlay is hidden instead.
     */
    private void startCreatePlayListFragment() {
        mOverlayHeaderImage.setVisibility(View.GONE);
        getToolbar().setTranslationY(TRANSLATION_Y);
        hideFab();
        mNextTitle = getString(R.string.create_playlist);
        mNextUpIndicator = true;
        Observable.timer(150, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    mOverlay.setVisibility(View.VISIBLE);
                    Rect targetRect = new Rect();
                    mFAB.getGlobalVisibleRect(targetRect);
                    startSearchRevealAnimation(targetRect.centerX(), targetRect.centerY());
                }, throwable -> {
                    mOverlay.setVisibility(View.GONE);
                });

        Bundle args = new Bundle();
        args.putString("previous_title", getString(R.string.music_library));
        CreatePlayListFragment fragment = new CreatePlayListFragment();
        MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, LibraryMainViewFragment.this, fragment, args);
        // onBackStackPop reads this flag to play the reverse reveal back onto the FAB.
        mCreatePlaylistOpened = true;
    }

    @Override
    protected CursorRecyclerViewAdapter getListViewAdapter() {
        // Each adapter is created lazily on first request and then reused, so switching view modes
        // keeps one list and one grid adapter.
        if (mListAdapter == null) {
            mListAdapter = new LibraryMainListAdapter(getActivity(), this);
        }
        return mListAdapter;
    }

    @Override
    protected CursorRecyclerViewAdapter getGridViewAdapter() {
        if (mGridAdapter == null) {
            mGridAdapter = new LibraryMainGridAdapter(getActivity(), this);
        }
        return mGridAdapter;
    }

    @Override
    public String getSharedItemLibraryId() {
        return mSharedLibraryId;
    }

    @Override
    public String getSharedItemArtworkId() {
        // Falls back to "empty_cover_transition", the same name openTrackList gives a cover that
        // has no id, so the returning transition matches either way.
        if (mSharedCoverId != null) {
            return mSharedCoverId;
        }
        return "empty_cover_transition";
    }

    /**
     * Acts only while mIsReturning is set: it locks touch, reverses the reveal onto the item's
     * cover (or the whole view when it has no cover), then clears the shared transition state and
     * the pressed tab.
     */
    @Override
    public void onRevealTargetMeasured(View target, int animDelay) {
        if (mIsReturning) {
            ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(true);
            Rect targetRect = new Rect();
            View cover = target.findViewById(R.id.cover_image);
            if (cover != null) {
                cover.getGlobalVisibleRect(targetRect);
            } else {
                target.getGlobalVisibleRect(targetRect);
            }
            startRevealAnimationReverse(mOverlay, true, targetRect.centerX(), targetRect.centerY(), animDelay);
            final TextView label = target.findViewById(R.id.label);
            if (label != null) {
                // The label stays hidden for 400 ms and then fades in over 150 ms, undoing the
                // fade-out in showPreTransitionAnimation.
                label.setAlpha(0f);
                Observable.timer(400, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(tick -> {
                            ObjectAnimator labelShowAnimator = ObjectAnimator.ofFloat(label, "alpha", 0f, 1f);
                            labelShowAnimator.setDuration(150);
                            labelShowAnimator.start();
                        }, throwable -> {
                            Log.e(TAG, throwable.getMessage(), throwable);
                        });
            }
            mIsReturning = false;
            mSharedLibraryId = null;
            mSharedCoverId = null;
            mNextTitle = null;
            mNextUpIndicator = false;
            mPressedTabId = -1; // reset prev state
        }
    }

    /**
     * When the create-playlist screen was on top, waits for the FAB's next layout to take its
     * rect, then reverses the reveal onto it with a 500 ms delay.
     */
    @Override
    public void onBackStackPop() {
        super.onBackStackPop();
        if (mCreatePlaylistOpened) {
            mFAB.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    Rect targetRect = new Rect();
                    mFAB.getGlobalVisibleRect(targetRect);
                    if (getActivity() != null && getActivity() instanceof MainFragmentHolderActivity) {
                        // With the bottom panel visible, the target is moved up by the bottom
                        // container height before the reverse reveal starts.
                        if (((MainFragmentHolderActivity) getActivity()).getBottomPanelController().isVisible()) {
                            targetRect.offset(0, -getResources().getDimensionPixelSize(R.dimen.library_bottom_container_height));
                        }
                        startRevealAnimationReverse(mOverlay, false, targetRect.centerX(), targetRect.centerY(), 500);
                    }
                }
            });
            // Clears the shared transition state and the create-playlist flag, so a later pop does
            // not repeat the reveal.
            mIsReturning = false;
            mSharedLibraryId = null;
            mSharedCoverId = null;
            mNextTitle = null;
            mNextUpIndicator = false;
            mCreatePlaylistOpened = false;
        }
    }

    /**
     * The view's tag holds its adapter position and its R.id.cover_id tag holds the cover id; a
     * view without an Integer tag only gets the touch lock.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(true);
        Rect targetRect = new Rect();
        // The transition target is the cover image's rect when the item has one, otherwise the
        // whole item.
        ImageView mCover = view.findViewById(R.id.cover_image);
        if (mCover != null) {
            mCover.getGlobalVisibleRect(targetRect);
        } else {
            view.getGlobalVisibleRect(targetRect);
        }
        Object positionAsTag = view.getTag();
        if (positionAsTag != null && positionAsTag instanceof Integer) {
            int position = (int) positionAsTag;
            openTrackList(getAdapter().getItemId(position), (String) view.getTag(R.id.cover_id), view, targetRect);
            showPreTransitionAnimation(view);
        }
    }

    /**
     * Fades the item label out over 150 ms and hides the FAB before the track list opens.
     */
    private void showPreTransitionAnimation(View view) {
        final TextView label = view.findViewById(R.id.label);
        if (label != null) {
            ObjectAnimator labelHideAnimator = ObjectAnimator.ofFloat(label, "alpha", 1f, 0f);
            labelHideAnimator.setDuration(150);
            labelHideAnimator.start();
        }
        hideFab();
    }

    /**
     * Does nothing while the bottom panel is hidden by scrolling; otherwise shows the FAB after
     * 400 ms, and mOnFabShownListener then lifts the touch lock.
     */
    private void showFab() {
        if (bottomPanelIsHiddenByScroll()) {
            return;
        }
        // The timer's disposable goes to the fragment's disposable collector.
        Observable.timer(400, TimeUnit.MILLISECONDS)
                .compose(RxUtils.collectDisposable(getDisposableCollector()))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    mFAB.show(mOnFabShownListener);
                }, throwable -> {
                    Log.e(TAG, throwable.getMessage(), throwable);
                });
    }

    /**
     * Cancels a pending delayed hide before showing, so a SCAN_IN_PROGRESS followed within 200 ms
     * by SCAN_FINISHED leaves the FAB visible.
     */
    private void runShowFab() {
        if (mCurrentFabRunnable != null) {
            RxUtils.dispose(mFabHideDisposable);
            mCurrentFabRunnable = null;
        }
        showFab();
    }

    private void hideFab() {
        mFAB.hide();
    }

    /**
     * Restarts the 200 ms countdown on each call by disposing any pending subscription first; when
     * it fires, mHideFabRunnable hides the FAB and clears mCurrentFabRunnable.
     */
    private void runHideFab() {
        if (mCurrentFabRunnable != null) {
            RxUtils.dispose(mFabHideDisposable);
        }
        mCurrentFabRunnable = mHideFabRunnable;
        mFabHideDisposable = mFabHideObservable.subscribe(tick -> {
                    mCurrentFabRunnable.run();
                }, throwable -> Log.e(TAG, throwable.getMessage(), throwable));
    }

    /**
     * Reports true only when a playback service has a prepared track and the activity's bottom
     * panel controller says the panel is not visible; any missing piece gives false.
     */
    private boolean bottomPanelIsHiddenByScroll() {
        if (mPlaybackService != null && mPlaybackService.getPreparedTrackInfo() != null && getActivity() != null && getActivity() instanceof MainFragmentHolderActivity) {
            return !((MainFragmentHolderActivity) getActivity()).getBottomPanelController().isVisible();
        }
        return false;
    }

    /**
     * Looks the track list up by row id and does nothing if none is found. It records the shared
     * library id, cover id and next title for the transition, then adds the track list screen with
     * the cover and FAB as shared views.
     */
    private void openTrackList(long id, String libraryItemCoverId, View parentView, Rect targetRect) {
        TrackList trackList = TrackListsManager.getTrackListFromTable(id);
        if (trackList != null) {
            Bundle args = new Bundle();
            args.putString("cover_id", libraryItemCoverId);
            args.putString("previous_title", getString(R.string.music_library));
            args.putBoolean("has_shared_views", true);
            if (trackList.getType() == TrackList.Type.CUE) {
                throw new NotImplementedException("Cannot open cue file");
            }
            ImageView cover = parentView.findViewById(R.id.cover_image);
            mSharedLibraryId = String.valueOf(id);
            mSharedCoverId = libraryItemCoverId;
            mNextTitle = trackList.getName();
            mNextUpIndicator = true;
            if (MDPlayerApplication.isVersionCodeLollipop()) {
                // The cover's transition name is the cover id, or "empty_cover_transition" when
                // there is none, matching getSharedItemArtworkId.
                if (libraryItemCoverId != null) {
                    cover.setTransitionName(libraryItemCoverId);
                } else {
                    cover.setTransitionName("empty_cover_transition");
                }
                MiscUtils.postAnimation(() -> {
                    mOverlayHeaderImage.setVisibility(View.GONE);
                    startRevealAnimation(mOverlay, targetRect.centerX(), targetRect.centerY());
                }, throwable -> {
                    Log.e(TAG, throwable.getMessage(), throwable);
                }, 50L);
            }
            // A LibraryTracksViewListFragment already under its class-name tag is reused; either
            // way updateParameters hands it the chosen track list before it is added.
            FragmentManager fragmentManager = getFragmentManager();
            LibraryTracksViewListFragment fragmentFromBackStack = (LibraryTracksViewListFragment) fragmentManager.findFragmentByTag(LibraryTracksViewListFragment.class.getSimpleName());
            if (fragmentFromBackStack == null) {
                fragmentFromBackStack = LibraryTracksViewListFragment.newInstance(trackList, true);
            }
            fragmentFromBackStack.updateParameters(trackList, true, false);
            MiscUtils.addFragmentWithBackStack(fragmentManager, TAG, LibraryMainViewFragment.this, fragmentFromBackStack, args, cover, mFAB);
            getToolbar().setTranslationY(TRANSLATION_Y);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // The tag holds the adapter position, which selects both the row id and the cursor row
        // read below.
        int itemPosition = (int) view.getTag();
        final long id = getAdapter().getItemId(itemPosition);
        int type = getEntryTypeByPosition(itemPosition);
        String playListName = getEntryNameByPosition(itemPosition);
        // The stored type is used as an ordinal of TrackList.Type; FOLDER rows get the folder
        // options dialog and every other type the playlist options dialog.
        switch (TrackList.Type.values()[type]) {
            case FOLDER:
                openFolderOptionsDialog(id);
                break;
            default:
                openPlayListOptionsDialog(id, playListName);
        }
        return super.onLongClick(view);
    }

    private int getEntryTypeByPosition(int itemPosition) {
        Cursor cursor = prepareCursor(itemPosition);
        return cursor.getInt(cursor.getColumnIndex("type"));
    }

    private String getEntryNameByPosition(int itemPosition) {
        Cursor cursor = prepareCursor(itemPosition);
        return cursor.getString(cursor.getColumnIndex(NAME));
    }

    /**
     * Moves the adapter's own cursor rather than a copy, so callers read the row right after this
     * returns. For example, in a view mode other than 1, adapter position 3 reads cursor row 4.
     */
    private Cursor prepareCursor(int adapterPosition) {
        Cursor cursor = getAdapter().getCursor();
        // outside of view mode 1 the cursor is shifted by one row against the adapter
        if (MDPlayerPreferences.getLibraryViewMode() != 1) {
            adapterPosition += 1;
        }
        cursor.moveToPosition(adapterPosition);
        return cursor;
    }

    /**
     * Sorting by date orders by _id. With name descending, the order clause is "name COLLATE
     * LOCALIZED DESC"; a value not listed falls back to name.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        final String sortColumnName;
        final String[] columns = {"_id", "name", "type", "data1"};
        SortStateSaver.SortOrderLibrary sortOrderMainLibrary = SortStateSaver.getSortOrderMainLibrary();
        switch (sortOrderMainLibrary) {
            case name:
                sortColumnName = "name";
                break;
            case date:
                sortColumnName = "_id";
                break;
            case type:
                sortColumnName = "type";
                break;
            default:
                sortColumnName = "name";
                break;
        }
        final String sortOrder = sortColumnName + " COLLATE LOCALIZED " + (sortOrderMainLibrary.descending ? "DESC" : "ASC");

        return new CursorLoader(getActivity(), MusicLibraryProvider.TrackLists.SubEntry.CONTENT_URI_TRACK_LISTS_TRACKS_COUNT, columns, null, null, sortOrder);
    }

    /**
     * The fast-scroll indexer follows the sort column: name and type use their columns, while date
     * and any other order turn the indexer off.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor list) {
        SortStateSaver.SortOrderLibrary sortOrderMainLibrary = SortStateSaver.getSortOrderMainLibrary();
        switch (sortOrderMainLibrary) {
            case name:
                getAdapter().setIndexerEnabled(true);
                getAdapter().setIndexerDatabaseColumnName("name");
                break;
            case date:
                getAdapter().setIndexerEnabled(false);
                break;
            case type:
                getAdapter().setIndexerEnabled(true);
                getAdapter().setIndexerDatabaseColumnName("type");
                break;
            default:
                getAdapter().setIndexerEnabled(false);
        }
        // A cursor with zero or one row shows the empty view and hides the FAB. Otherwise existing
        // headers are removed before mHeader is added, so the header appears once.
        if (list.getCount() <= 1) {
            mEmptyView.setVisibility(View.VISIBLE);
            mFAB.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            getAdapter().removeAllHeaders();
            getAdapter().addHeader(mHeader);
        }
        getAdapter().swapCursor(list);
        // Scrolling waits for the content view's next message, after the new cursor is in place.
        // If fewer than 3 items lie past the remembered position it jumps to the last item: with
        // 10 items and position 8, 10 - 8 = 2, so it scrolls to 9.
        mContentView.post(new Runnable() {
            @Override
            public void run() {
                if (mLayoutManager.getItemCount() - mCurrentAdapterPosition < 3) {
                    mLayoutManager.scrollToPosition(mLayoutManager.getItemCount() - 1);
                } else {
                    mLayoutManager.scrollToPosition(mCurrentAdapterPosition);
                }
            }
        });
        // The header may not exist yet if the loader finishes before onResume has built it; in
        // that case the tab animation is skipped.
        if (mTabLayout == null) {
            return;
        }
        // MDPlayerApplication.getFirstStartApp() gates the slide-in, and onPause calls
        // setFirstStartApp(). The header is first moved down by its own height so the animation
        // starts there.
        if (MDPlayerApplication.getFirstStartApp()) {
            mTabLayout.setVisibility(View.VISIBLE);
            int start = mHeader.getHeight();
            mHeader.setTranslationY(start);
            // The tabs slide in horizontally from 800 px and vertically from their height to 0 over
            // 1200 ms, after a 200 ms delay.
            ObjectAnimator translateAnimator = ObjectAnimator.ofPropertyValuesHolder(mHeader,
                    PropertyValuesHolder.ofFloat("translationX", HEADER_START_TRANSLATION_X, 0f),
                    PropertyValuesHolder.ofFloat("translationY", start, 0f));
            translateAnimator.setDuration(TRANSLATE_Y_DURATION);
            translateAnimator.setStartDelay(TRANSLATE_Y_DELAY);
            translateAnimator.start();
        } else {
            mTabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The asked flag is cleared after any result, so a later onViewCreated may ask again if the
     * permission is still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_STORAGE:
                onPermissionsReadStorageResult(grantResults);
                break;
        }
        mAlreadyAskedForStoragePermission = false;
    }

    /**
     * Restores the asked flag first, so a recreation while the request dialog is open does not
     * issue a second request; the result then arrives through onRequestPermissionsResult.
     */
    private void checkStoragePermission(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mAlreadyAskedForStoragePermission = savedInstanceState.getBoolean(STORAGE_PERMISSION_DIALOG_OPEN_KEY, false);
        }
        if (!mAlreadyAskedForStoragePermission) {
            boolean writeExternalStorageAllowed = isStoragePermissionAccepted();
            // Without the permission it records the denial, marks a rescan as needed, requests the
            // permission and hides the FAB; with it, the content view is set up at once.
            if (!writeExternalStorageAllowed) {
                MDPlayerPreferences.savePermissionDenied(true);
                libraryRescanNeed = true;
                mAlreadyAskedForStoragePermission = true;
                StorageUtils.requestWriteStoragePermission(this, PERMISSIONS_REQUEST_WRITE_STORAGE);
                mFAB.setVisibility(View.GONE);
            } else {
                initContentView();
            }
        }
    }

    /**
     * When a rescan is needed, the receiver is registered before the scan starts, so a quick
     * SCAN_FINISHED is not missed.
     */
    private void initContentView() {
        if (libraryRescanNeed) {
            registerScanReceiver();
            MusicGrabberService.startScan();
        }
        setupContentView();
    }

    private void registerScanReceiver() {
        IntentFilter scanIntentFilter = new IntentFilter();
        scanIntentFilter.addAction("biz.valnonix.mdplayer.SCAN_FINISHED");
        getActivity().registerReceiver(mScanLoaderReceiver, scanIntentFilter);
        mScanReceiverRegistered = true;
    }

    /**
     * With no activity attached it returns early, leaving mScanReceiverRegistered true.
     */
    private void unregisterScanReceiver() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.unregisterReceiver(mScanLoaderReceiver);
        mScanReceiverRegistered = false;
    }

    /**
     * An empty result array, such as from an interrupted request, changes nothing; on a grant,
     * source folders are added if needed before the content view is set up with its scan.
     */
    private void onPermissionsReadStorageResult(@NonNull int[] grantResults) {
        if (grantResults.length < 1) {
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            DatabaseUtils.addToSourceFoldersIfNeeded();
            initContentView();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before this screen's library menu is inflated, so only its items
        // remain.
        menu.clear();
        inflater.inflate(R.menu.library, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Settings hides the FAB here because that screen covers the library; the other
                // custom screens leave it as is.
                openCustomFragment(TAG, new SettingsMainFragment());
                hideFab();
                return true;
            case R.id.action_about_us:
                openCustomFragment(TAG, AppInfoFragment.newInstance());
                return true;
            case R.id.action_search:
                ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(true);
                hideOverlayHeaderImg();
                View targetView = getActivity().getWindow().getDecorView().findViewById(R.id.action_search);
                hideFab();
                targetView.setTransitionName("search");
                getToolbar().setTransitionName("toolbar");
                startSearchRevealAnimation(targetView.getRight(), targetView.getTop());
                MiscUtils.addSearchFragmentWithBackStack(getFragmentManager(), TAG, LibraryMainViewFragment.this,
                        SearchViewListFragment.newInstance(), targetView);
                return true;
            case R.id.action_edit_mode:
                openCustomFragment(TAG, new LibraryMainEditModeFragment());
                return true;
            case R.id.action_sort_options:
                openSortOptionsDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The circular reveal is used only from Lollipop on; older versions open the next screen
     * without showing the overlay.
     */
    private void startSearchRevealAnimation(int cx, int cy) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mOverlay.setVisibility(View.VISIBLE);
            startRevealAnimation(mOverlay, cx, cy);
        }
    }

    /**
     * The dialog opens with the current order's radio button checked along with its descending
     * state. Each click saves the new order at once, and the OK handler set in initDialogFragments
     * restarts the loader.
     */
    private void openSortOptionsDialog() {
        SortOptionsDialog dialog = SortOptionsDialog.newInstance(R.layout.dialog_sort_options_library_content);
        dialog.setOkButtonText(R.string.done);
        dialog.showCancelButton(false);
        // The last pressed tab position, or -1, is passed as the dialog mode.
        dialog.setDialogMode(mPressedTabId);
        SortStateSaver.SortOrderLibrary sortOrderMainLibrary = SortStateSaver.getSortOrderMainLibrary();
        switch (sortOrderMainLibrary) {
            case name:
                dialog.setCheckedRadioButton(R.id.btn_sort_by_name, sortOrderMainLibrary.descending);
                break;
            case date:
                dialog.setCheckedRadioButton(R.id.btn_sort_by_date, sortOrderMainLibrary.descending);
                break;
            case type:
                dialog.setCheckedRadioButton(R.id.btn_sort_by_type, sortOrderMainLibrary.descending);
                break;
        }
        dialog.setOnTwoStateRadioButtonClickedListener(new SortOptionsDialog.OnTwoStateRadioButtonClickedListener() {
            @Override
            public void buttonClicked(int radioButtonId, boolean checked) {
                SortStateSaver.SortOrderLibrary sortedBy;
                switch (radioButtonId) {
                    case R.id.btn_sort_by_name:
                        sortedBy = SortStateSaver.SortOrderLibrary.name;
                        break;
                    case R.id.btn_sort_by_date:
                        sortedBy = SortStateSaver.SortOrderLibrary.date;
                        break;
                    case R.id.btn_sort_by_type:
                        sortedBy = SortStateSaver.SortOrderLibrary.type;
                        break;
                    default:
                        sortedBy = SortStateSaver.SortOrderLibrary.name;
                        break;
                }
                // The checked state of the two-state button becomes the descending flag, so
                // checking name gives "name ... DESC" on the next load.
                sortedBy.descending = checked;
                SortStateSaver.saveSortOrderMainLibrary(sortedBy);
            }
        });
        // The id is set after show() and initDialogFragments then wires the listeners by that id;
        // the option, rename and delete dialogs below follow the same order.
        dialog.show(getFragmentManager(), null);
        dialog.setId(DialogIdEnum.LibraryMainSortOptionsDialog);
        initDialogFragments(dialog);
    }

    /**
     * The id and current name go into the dialog's arguments, where
     * initLibraryMainPlayListOptionsDialog reads them for play, rename, edit and delete.
     */
    private void openPlayListOptionsDialog(long id, String playListName) {
        PlayListOptionsDialog dialog = PlayListOptionsDialog.newInstance(R.layout.dialog_playlist_options_content, R.string.playlist_options);
        dialog.show(getFragmentManager(), null);
        dialog.setId(DialogIdEnum.LibraryMainPlayListOptionsDialog);
        Bundle args = dialog.getArguments();
        args.putLong(TRACK_LIST_ID, id);
        args.putString(PREV_NAME, playListName);
        initDialogFragments(dialog);
    }

    /**
     * Folders carry only their id, since their options of hide, play and edit need no name.
     */
    private void openFolderOptionsDialog(long id) {
        PlayListOptionsDialog dialog = PlayListOptionsDialog.newInstance(R.layout.dialog_folders_options_content, R.string.folder_options);
        dialog.show(getFragmentManager(), null);
        dialog.setId(DialogIdEnum.LibraryMainFolderOptionsDialog);
        Bundle args = dialog.getArguments();
        args.putLong(TRACK_LIST_ID, id);
        initDialogFragments(dialog);
    }

    /**
     * The input starts with the current name, and PREV_NAME lets the OK handler tell an unchanged
     * name from a new one.
     */
    private void openRenamePlaylistDialog(long id, String playListName) {
        InputDialog dialog = InputDialog.newInstance(R.string.rename_playlist_dialog_title);
        dialog.setEditInitText(playListName);
        dialog.show(getFragmentManager(), null);
        dialog.setId(DialogIdEnum.LibraryMainRenamePlaylistDialog);
        Bundle args = dialog.getArguments();
        args.putLong(TRACK_LIST_ID, id);
        args.putString(PREV_NAME, playListName);
        initDialogFragments(dialog);
    }

    /**
     * Makes the chosen track list the current playback list from index 0, broadcasts
     * PLAYBACK_LIST_CHANGED, and opens the playback screen with the remembered adapter position.
     */
    private void startPlaylist(long id) {
        PlaybackManager.getInstance().setCurrentPlaybackList(TrackListsManager.getTrackListFromTable(id), 0);
        Intent notifyPlayBackListChanged = new Intent("biz.valnonix.mdplayer.PLAYBACK_LIST_CHANGED");
        getActivity().sendBroadcast(notifyPlayBackListChanged);
        MiscUtils.setPlayBackFragment(getFragmentManager(), LibraryMainViewFragment.this, PlaybackFragment.newInstance(false, true, mCurrentAdapterPosition), false);
    }

    /**
     * The message quotes the playlist name before the delete text, and the red OK button reads
     * "delete"; the name is kept in the arguments for the toast after deletion.
     */
    private void openPlaylistDeleteConfirmDialog(long id, String playListName) {
        AlertDialog dialog = AlertDialog.newInstance(R.string.delete_playlist_dialog_title,
                new StringBuilder().append("\"")
                        .append(playListName)
                        .append("\" ")
                        .append(getString(R.string.delete_playlist_dialog_message)));
        dialog.setOkButtonText(R.string.delete);
        dialog.setOkButtonTextColor(ContextCompat.getColor(getActivity(), R.color.red));
        dialog.show(getFragmentManager(), null);
        dialog.setId(DialogIdEnum.LibraryMainPlaylistDeleteConfirmDialog);
        Bundle args = dialog.getArguments();
        args.putLong(TRACK_LIST_ID, id);
        args.putString(NAME, playListName);
        initDialogFragments(dialog);
    }

    @Override
    public void onActionBarTitlePressed() {
        // Pressing the title replaces the root with a new PlaybackFragment.
        MiscUtils.setRootFragment(getFragmentManager(), PlaybackFragment.newInstance(), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    /**
     * Wires listeners by dialog id; dialog ids not listed here get no listeners from this
     * fragment.
     */
    @Override
    public void initDialogFragments(final AbstractOkCancelDialog dialog) {
        switch (dialog.getDialogId()) {
            case LibraryMainSortOptionsDialog:
                dialog.setOnOkButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        dialog.dismiss();
                        // The visible position is saved before the restart, so onLoadFinished
                        // scrolls back to it under the new order; the restart is skipped when the
                        // fragment is no longer added.
                        saveLastVisiblePosition();
                        if (isAdded()) {
                            LoaderManager.getInstance(LibraryMainViewFragment.this).restartLoader(0, null, LibraryMainViewFragment.this);
                        }
                    }
                });
                break;
            case LibraryMainPlayListOptionsDialog:
                initLibraryMainPlayListOptionsDialog(dialog);
                break;
            case LibraryMainFolderOptionsDialog:
                initLibraryMainFolderOptionsDialog(dialog);
                break;
            case LibraryMainRenamePlaylistDialog:
                initLibraryMainRenamePlaylistDialog(dialog);
                break;
            case LibraryMainPlaylistDeleteConfirmDialog:
                initLibraryMainPlaylistDeleteConfirmDialog(dialog);
                break;
        }
    }

    /**
     * Each option first dismisses this dialog, then plays, edits or opens the rename or delete
     * dialog for the id and name from the arguments; any other button id only dismisses.
     */
    private void initLibraryMainPlayListOptionsDialog(final AbstractOkCancelDialog dialog) {
        Bundle args = dialog.getArguments();
        long tempId = args.getLong(TRACK_LIST_ID);
        String tempName = args.getString(PREV_NAME);
        ((PlayListOptionsDialog) dialog).setOnOptionButtonClickedListener(new PlayListOptionsDialog.OnOptionButtonClickedListener() {
            @Override
            public void buttonClicked(final int buttonId) {
                dialog.dismiss();
                switch (buttonId) {
                    case R.id.btn_longtap_options_play:
                        startPlaylist(tempId);
                        break;
                    case R.id.btn_longtap_options_rename:
                        openRenamePlaylistDialog(tempId, tempName);
                        break;
                    case R.id.btn_longtap_options_edit:
                        startTracksEditFragment(tempId);
                        break;
                    case R.id.btn_longtap_options_delete:
                        openPlaylistDeleteConfirmDialog(tempId, tempName);
                        break;
                }
            }
        });
    }

    /**
     * Hide saves the visible position and adds the folder to the hidden set; play and edit work as
     * for playlists.
     */
    private void initLibraryMainFolderOptionsDialog(final AbstractOkCancelDialog dialog) {
        Bundle args = dialog.getArguments();
        long tempId = args.getLong(TRACK_LIST_ID);
        ((PlayListOptionsDialog) dialog).setOnOptionButtonClickedListener(new PlayListOptionsDialog.OnOptionButtonClickedListener() {
            @Override
            public void buttonClicked(final int buttonId) {
                dialog.dismiss();
                switch (buttonId) {
                    case R.id.btn_longtap_options_hide:
                        saveLastVisiblePosition();
                        DatabaseUtils.addFolderToHidden(tempId);
                        break;
                    case R.id.btn_longtap_options_play:
                        startPlaylist(tempId);
                        break;
                    case R.id.btn_longtap_options_edit:
                        startTracksEditFragment(tempId);
                        break;
                }
            }
        });
    }

    /**
     * The OK handler trims the input and checks it in order: unchanged names just close the
     * dialog, names already used by another custom list show a toast, a non-empty name updates the
     * row, and an empty one shows the naming rule toast.
     */
    private void initLibraryMainRenamePlaylistDialog(final AbstractOkCancelDialog dialog) {
        Bundle args = dialog.getArguments();
        String tempName = args.getString(PREV_NAME);
        long tempId = args.getLong(TRACK_LIST_ID);

        dialog.setOnOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String trimmedName = StringUtils.trim(((InputDialog) dialog).getEnteredValue());
                // For example, "Road" renamed to "  Road " trims to "Road", equals the old name,
                // and closes without an update.
                if (trimmedName != null && trimmedName.equals(tempName)) {
                    dialog.dismiss();
                } else if (DatabaseUtils.getExistingCustomTrackListsNames().contains(trimmedName)) {
                    ToastUtils.makeToast(R.string.playlist_already_exists);
                } else if (!TextUtils.isEmpty(trimmedName)) {
                    dialog.dismiss();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(NAME, trimmedName);
                    getActivity().getContentResolver().update(
                            MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI,
                            contentValues,
                            "_id=?",
                            new String[]{
                                    String.valueOf(tempId)
                            }
                    );
                    // After the update, observers of the track lists URI are notified and the
                    // count action is broadcast locally, which makes uriUpdatedReceiver restart
                    // the loader while this fragment is resumed.
                    MiscUtils.notifyUriChange(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI);
                    Intent updateTrackListsTracksCount = new Intent(MusicLibraryProvider.TrackLists.SubEntry.CONTENT_URI_TRACK_LISTS_TRACKS_COUNT.toString());
                    LocalBroadcastManager.getInstance(MDPlayerApplication.getInstance()).sendBroadcast(updateTrackListsTracksCount);
                } else if (TextUtils.isEmpty(trimmedName)) {
                    ToastUtils.makeToast(R.string.playlist_name_constraints);
                }
            }
        });
        dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * OK deletes the row with the stored id, notifies the track lists URI, broadcasts the count
     * action to reload the list, and shows a toast with the deleted name.
     */
    private void initLibraryMainPlaylistDeleteConfirmDialog(final AbstractOkCancelDialog dialog) {
        Bundle args = dialog.getArguments();
        String tempName = args.getString(NAME);
        long tempId = args.getLong(TRACK_LIST_ID);
        dialog.setOnOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.dismiss();
                Uri contentUriTrackListsTracksCount = MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI;
                getActivity().getContentResolver().delete(
                        contentUriTrackListsTracksCount,
                        "_id = ?",
                        new String[]{
                                String.valueOf(tempId)
                        }
                );
                MiscUtils.notifyUriChange(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI);
                Intent updateTrackListsTracksCount = new Intent(MusicLibraryProvider.TrackLists.SubEntry.CONTENT_URI_TRACK_LISTS_TRACKS_COUNT.toString());
                LocalBroadcastManager.getInstance(MDPlayerApplication.getInstance()).sendBroadcast(updateTrackListsTracksCount);
                ToastUtils.makeToast(new StringBuilder(String.format(getString(R.string.playlist_deleted_message), tempName)));
            }
        });
        dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Registered only by initContentView for SCAN_FINISHED; the first matching intent refreshes
     * the rows, clears the rescan flag and unregisters this receiver.
     */
    private final BroadcastReceiver mScanLoaderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                getAdapter().notifyDataSetChanged();
                libraryRescanNeed = false;
                unregisterScanReceiver();
            }
        }
    };

    /**
     * Any intent with an action restarts loader 0 while an activity is attached.
     */
    private final BroadcastReceiver uriUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && getActivity() != null) {
                LoaderManager.getInstance(LibraryMainViewFragment.this).restartLoader(0, null, LibraryMainViewFragment.this);
            }
        }
    };

    /**
     * SCAN_FINISHED and SCAN_FIRST_FINISHED stop the pull-to-refresh spinner and show the FAB,
     * cancelling any pending hide; SCAN_IN_PROGRESS queues a hide after 200 ms.
     */
    private final BroadcastReceiver mFabHideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "biz.valnonix.mdplayer.SCAN_FINISHED":
                    case "biz.valnonix.mdplayer.SCAN_FIRST_FINISHED":
                        swipeRefreshLayout.setRefreshing(false);
                        runShowFab();
                        break;
                    case "biz.valnonix.mdplayer.SCAN_IN_PROGRESS":
                        runHideFab();
                        break;
                }
            }
        }
    };

    /**
     * Places the swipe spinner just below the action bar, status bar and tab header, raised by
     * half its circle. For example, 168 + 72 + 144 - 120 / 2 = 324, so it travels from 324 to 424
     * px.
     */
    private void setSwipeUpdateProgressViewOffset() {
        int actionBarSize = getResources().getDimensionPixelSize(R.dimen.action_bar_size);
        int offset = actionBarSize + MDPlayerApplication.getStatusBarHeight();
        int swipeProgressBarHeight = swipeRefreshLayout.getProgressCircleDiameter() / 2;
        offset += getRecyclerViewHeaderHeight() - swipeProgressBarHeight;
        swipeRefreshLayout.setProgressViewOffset(true, offset, offset + 100);
    }

    /**
     * Runs once the delayed hide timer fires; clearing mCurrentFabRunnable tells runShowFab and
     * runHideFab that no hide is pending.
     */
    private final Runnable mHideFabRunnable = new Runnable() {
        @Override
        public void run() {
            hideFab();
            mCurrentFabRunnable = null;
        }
    };

    /**
     * Once the FAB is fully shown the touch lock set by navigation is lifted, provided the
     * fragment is still attached to an activity.
     */
    private final FloatingActionButton.OnVisibilityChangedListener mOnFabShownListener = new FloatingActionButton.OnVisibilityChangedListener() {
        @Override
        public void onShown(FloatingActionButton fab) {
            MainFragmentHolderActivity activity = (MainFragmentHolderActivity) getActivity();
            if (activity != null) {
                activity.enableTouchScreenLock(false);
            }
        }
    };

    /**
     * No up indicator here, since this screen is the library's root.
     */
    @Override
    protected boolean getUpIndicatorEnabled() {
        return false;
    }

    /**
     * The bottom panel stays enabled on this screen; bottomPanelIsHiddenByScroll checks its
     * visibility before the FAB is shown.
     */
    @Override
    public boolean isBottomPanelEnabled() {
        return true;
    }
}
