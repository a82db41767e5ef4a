/*
 * Shows the tracks of one TrackList (artist, genre, folder, favorites, custom playlist and others)
 * as a list loaded by a CursorLoader from the music library provider, with a large artwork header
 * and a shuffle button. Tapping a row hands the list and position to PlaybackManager and opens the
 * playback screen, while a long tap opens an options dialog whose arguments carry that row's data.
 * In edit mode rows are checked by adapter position and narrowed by a search field, and the
 * checked set can be removed from the list or deleted from storage. Each dialog is shown first and
 * then wired by initDialogFragments, which dispatches on the dialog id. A file that cannot be
 * written directly is deleted through the Storage Access Framework, and the deletion waits in
 * mPendingDeleteAction until onActivityResult delivers a tree URI.
 */
package biz.valnonix.mdplayer.ui.screens.library.tracks;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.CursorRecyclerViewAdapter;
import biz.valnonix.mdplayer.adapters.TracksListAdapter;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.dialogs.AbstractOkCancelDialog;
import biz.valnonix.mdplayer.dialogs.AlertDialog;
import biz.valnonix.mdplayer.dialogs.DialogIdEnum;
import biz.valnonix.mdplayer.dialogs.InputDialog;
import biz.valnonix.mdplayer.dialogs.PlayListOptionsDialog;
import biz.valnonix.mdplayer.dialogs.SimpleProgressDialog;
import biz.valnonix.mdplayer.dialogs.SingleChoiceDialog;
import biz.valnonix.mdplayer.dialogs.SortOptionsDialog;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.BackPressedListener;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.DialogFragmentsInit;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.models.QueryParams;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.storage.StorageUtils;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.AbstractLibraryCursorViewFragment;
import biz.valnonix.mdplayer.ui.screens.library.AddToPlayListFragment;
import biz.valnonix.mdplayer.ui.screens.library.LibraryArtistsViewFragment;
import biz.valnonix.mdplayer.ui.screens.library.LibraryGenresViewFragment;
import biz.valnonix.mdplayer.ui.screens.library.SearchViewListFragment;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;
import biz.valnonix.mdplayer.ui.screens.library.create.CreatePlayListFragment;
import biz.valnonix.mdplayer.ui.screens.playback.PlaybackFragment;
import biz.valnonix.mdplayer.ui.screens.preferences.AppInfoFragment;
import biz.valnonix.mdplayer.ui.screens.preferences.SettingsMainFragment;
import biz.valnonix.mdplayer.ui.views.SimpleAnimationListener;
import biz.valnonix.utils.RxUtils;
import biz.valnonix.utils.models.Action0;
import biz.valnonix.utils.models.Action1;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import java8.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * One instance serves one track list. Its fields are filled by the factory methods or by
 * updateParameters before the fragment is attached, and they survive configuration changes both
 * through setRetainInstance and through the saved-state Bundle.
 */
public class LibraryTracksViewListFragment extends AbstractLibraryCursorViewFragment implements ActionBarTitlePressedListener, BackPressedListener, DialogFragmentsInit {
    private static final String TAG = LibraryTracksViewListFragment.class.getSimpleName();

    /**
     * Keys for onSaveInstanceState; onCreate reads the same keys back when it gets a non-null
     * Bundle, so the two lists must stay in step.
     */
    private static final String CHECKED_ITEMS = "checked_items";
    private static final String TRACK_LIST = "tracks_list";
    private static final String EDIT_ENABLED = "edit_enabled";
    private static final String ALBUM_VIEW = "album_view";
    private static final String FROM_SEARCH = "from_search";
    private static final String CUR_FILTER = "cur_filter";
    /**
     * Keys for values put into a dialog's own argument Bundle. The init methods read the values
     * from the dialog rather than from fields of this screen.
     */
    private static final String TRACK_ID = "trackId";
    private static final String TRACK_POS = "trackPos";
    private static final String TITLE = "title";
    private static final String FILE_PATH = "filePath";
    private static final String ORDER = "order";

    /**
     * Applied to the toolbar by the return runnable just before the back stack is popped.
     */
    private static final float TOOLBAR_TRANSLATION_Y = 0.0001f;
    private static final int IMAGE_HEADER_ANIM_DURATION = 400;
    private static final int IMAGE_HEADER_ROTATION = -90;

    /**
     * showReturnAnimation shrinks the FAB to scale 0. The END values restore full size after the
     * enter animation and when a pop fails.
     */
    private static final int SCALE_X_START = 0;
    private static final int SCALE_Y_START = 0;
    private static final int SCALE_X_END = 1;
    private static final int SCALE_Y_END = 1;
    /**
     * onActivityResult matches this code to resume the pending storage-access deletion.
     */
    private static final int REQUEST_CODE_STORAGE_ACCESS = 2;

    /**
     * Left package-private and written from several places: the factories, updateParameters,
     * onCreate on restore, and the rename dialog, which replaces it. Its type, id and name drive
     * the query, the title, the menu items and every delete selection.
     */
    TrackList mTrackList;
    private TracksListAdapter mListViewAdapter;
    /**
     * When true, the sort dialog and the indexer use the playlist sort order. updateParameters
     * also turns edit mode off when this is set.
     */
    private boolean isAlbumView;
    private boolean isFromSearch;
    /**
     * Text typed into the edit-mode search field. When it is non-empty, onCreateLoader adds a LIKE
     * clause and onLoadFinished passes it to the adapter for highlighting.
     */
    private String mCurFilter;
    private boolean isEditEnabled;
    /**
     * Checked rows waiting to be restored. The field is filled from the saved Bundle and handed to
     * the adapter on the next load, then set to null so it is applied only once.
     */
    private HashMap<Integer, TracksListAdapter.TrackCheckData> mChecked;
    /**
     * Created in each onCreate and shown only while a Storage Access Framework deletion runs.
     */
    private SimpleProgressDialog mProgressDialog;

    private View mHeader;
    private FloatingActionButton mFAB;
    private ImageView mHeaderImage;
    /**
     * Id of the artwork shown in the header. It comes from the "cover_id" argument or from the
     * cache callback, is null when only the placeholder is shown, and is passed to
     * PlaybackFragment.
     */
    private String mHeaderArtworkId;

    /**
     * When false, showFab does nothing. setPlaylistEmptyView sets it to false while the list is
     * empty, so no code path brings the shuffle button back over an empty list.
     */
    private boolean mShowFabEnabled = true;
    private final PlaybackManager mPlaybackManager = PlaybackManager.getInstance();

    /**
     * A deletion waiting for the user to grant a storage tree. runDeletionProcess sets it,
     * onActivityResult runs it with the granted URI, and the delete stream clears it when it
     * terminates.
     */
    private Optional<Action1<Uri>> mPendingDeleteAction = Optional.empty();

    private final SearchView.OnQueryTextListener mSearchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String newFilter) {
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newFilter) {
            // The filter is read by onCreateLoader, so it must be stored before the loader
            // restarts.
            mCurFilter = newFilter;
            // Checked marks are keyed by adapter position (see onClick), so they are dropped here.
            // A new filter changes which row sits at each position.
            if (getAdapter() instanceof TracksListAdapter) {
                ((TracksListAdapter) getAdapter()).getChecked().clear();
            }
            // Loader id 0 is the one used throughout the class. Restarting it discards the old
            // cursor and runs onCreateLoader again with the new filter.
            LoaderManager.getInstance(LibraryTracksViewListFragment.this).restartLoader(0, null, LibraryTracksViewListFragment.this);
            return true;
        }
    };

    private final ThumbnailCacheManager.OnThumbnailCachedInMemory mCacheCompleteListener = new ThumbnailCacheManager.OnThumbnailCachedInMemory() {
        @Override
        public void onCacheComplete(Bitmap bitmap, String imageId, boolean fromCache) {
            // A null or recycled bitmap falls back to the placeholder, and the id is cleared so
            // the playback screen gets no artwork id.
            if (bitmap != null && !bitmap.isRecycled()) {
                mHeaderArtworkId = imageId;
                mHeaderImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // A bitmap already in memory is set at once. A freshly loaded one is shown through
                // a transition.
                if (fromCache) {
                    mHeaderImage.setImageBitmap(bitmap);
                } else {
                    MiscUtils.startBitmapTransition(mHeaderImage, bitmap);
                }
            } else {
                mHeaderArtworkId = null;
                mHeaderImage.setScaleType(ImageView.ScaleType.CENTER);
                mHeaderImage.setImageResource(R.drawable.muslib_ic_nocover_big_drawable);
            }
        }
    };

    /**
     * Runs when the return animation ends. It restores the toolbar offset, clears the
     * shared-element return transition in one case, and pops this screen.
     */
    private final Runnable mReturnAnimationEndActionRunnable = new Runnable() {
        public void run() {
            getToolbar().setTranslationY(TOOLBAR_TRANSLATION_Y);
            FragmentManager fragmentManager = getFragmentManager();
            // The fragment may already be detached when the animation ends. In that case nothing
            // is popped.
            if (fragmentManager == null) {
                return;
            }
            // Applies only when the arguments did not flag shared views. The return transition is
            // kept only while an artists or genres screen is found in the manager by its simple
            // class name as tag.
            if(!mHasSharedViews){
                Fragment artistsFragment = fragmentManager.findFragmentByTag(LibraryArtistsViewFragment.class.getSimpleName());
                Fragment genresFragment = fragmentManager.findFragmentByTag(LibraryGenresViewFragment.class.getSimpleName());
                boolean categoryScreenInStack = artistsFragment != null || genresFragment != null;

                if (!categoryScreenInStack) {
                    setSharedElementReturnTransition(null);
                }
            }
            // Any Throwable from the pop is swallowed, so the end of the return animation never
            // crashes the screen; the pop is then skipped and the screen is shown again.
            try {
                fragmentManager.popBackStack();
            } catch (Throwable ignored) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainFragmentHolderActivity) {
                    ((MainFragmentHolderActivity) activity).enableTouchScreenLock(false);
                }
                mContentView.setTranslationY(0);
                mContentView.setAlpha(1f);
                mFAB.setScaleX(SCALE_X_END);
                mFAB.setScaleY(SCALE_Y_END);
            }
        }
    };
    /**
     * Read from the "has_shared_views" argument in each onResume and consulted by the return
     * runnable.
     */
    private boolean mHasSharedViews;
    /**
     * Menu items cached by onPrepareOptionsMenu. Each is null until the matching menu has been
     * prepared, so the update methods check for null first.
     */
    MenuItem mDelete;
    MenuItem mEditMode;
    private MenuItem mSelectAll;


    /**
     * Public entry for a normal, non-search screen, which starts outside edit mode.
     */
    public static LibraryTracksViewListFragment newInstance(TrackList trackList, boolean foldersView) {
        return newInstance(trackList, foldersView, false);
    }

    /**
     * Fields are assigned directly, not through arguments. They reach later recreations only
     * through onSaveInstanceState and setRetainInstance.
     */
    private static LibraryTracksViewListFragment newInstance(TrackList trackList, boolean foldersView, boolean fromSearch) {
        LibraryTracksViewListFragment fragment = new LibraryTracksViewListFragment();
        fragment.mTrackList = trackList;
        fragment.isAlbumView = foldersView;
        fragment.isFromSearch = fromSearch;
        return fragment;
    }

    /**
     * Same as newInstance but opens straight in edit mode. onViewCreated applies the mode through
     * setEditMode.
     */
    public static LibraryTracksViewListFragment newEditInstance(TrackList trackList, boolean foldersView) {
        LibraryTracksViewListFragment fragment = new LibraryTracksViewListFragment();
        fragment.mTrackList = trackList;
        fragment.isAlbumView = foldersView;
        fragment.isFromSearch = false;
        fragment.isEditEnabled = true;
        return fragment;
    }

    /**
     * Re-targets an existing instance. Edit mode ends up on only when the screen is neither an
     * album view nor reached from search; for example, foldersView false with fromSearch false
     * gives true, and fromSearch true always gives false.
     */
    public void updateParameters(TrackList trackList, boolean foldersView, boolean fromSearch) {
        mTrackList = trackList;
        isAlbumView = foldersView;
        isFromSearch = fromSearch;
        isEditEnabled = !isAlbumView;
        if (fromSearch) {
            isEditEnabled = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(TRACK_LIST, mTrackList);
        outState.putBoolean(ALBUM_VIEW, isAlbumView);
        outState.putBoolean(FROM_SEARCH, isFromSearch);
        outState.putBoolean(EDIT_ENABLED, isEditEnabled);
        outState.putString(CUR_FILTER, mCurFilter);
        CursorRecyclerViewAdapter adapter = getAdapter();
        if (adapter != null && adapter instanceof TracksListAdapter) {
            mChecked = ((TracksListAdapter) adapter).getChecked();
        }
        outState.putSerializable(CHECKED_ITEMS, mChecked);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields such as the adapter, the header views and the pending delete action on the
        // same instance across configuration changes.
        setRetainInstance(true);
        if (savedInstanceState == null) {
            switch (mTrackList.getType()) {
                case MOST_LISTENING: {
                    break;
                }
            }
        } else {
            mTrackList = (TrackList) savedInstanceState.getSerializable(TRACK_LIST);
            isAlbumView = savedInstanceState.getBoolean(ALBUM_VIEW);
            isFromSearch = savedInstanceState.getBoolean(FROM_SEARCH);
            isEditEnabled = savedInstanceState.getBoolean(EDIT_ENABLED);
            mCurFilter = savedInstanceState.getString(CUR_FILTER);
            mChecked = (HashMap<Integer, TracksListAdapter.TrackCheckData>) savedInstanceState.getSerializable(CHECKED_ITEMS);
        }

        // Only a restored screen gets a 350 ms move transition for its shared elements.
        if (savedInstanceState != null) {
            Transition trans = TransitionInflater.from(getActivity())
                    .inflateTransition(android.R.transition.move);
            trans.setDuration(350);
            this.setSharedElementEnterTransition(trans);
        }

        // Must exist before any Storage Access Framework deletion subscribes, because
        // doOnSubscribe shows it.
        mProgressDialog = SimpleProgressDialog.newInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        initHeaderImage();
        Bundle args = getArguments();
        if (args != null) {
            mHasSharedViews = args.getBoolean("has_shared_views", false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases loader 0 and its cursor while the screen is not in the foreground.
        LoaderManager.getInstance(this).destroyLoader(0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (mHeader == null) {
            CollapsingToolbarLayout collapsingToolbarLayout = view.findViewById(R.id.collapsing_toolbar_layout);
            // The toolbar title is drawn by mToolBarTextView instead, which gets the light
            // typeface below.
            collapsingToolbarLayout.setTitleEnabled(false);
            // Only the top padding is cleared. The left, right and bottom padding are kept.
            mContentView.setPadding(mContentView.getPaddingLeft(), 0, mContentView.getPaddingRight(), mContentView.getPaddingBottom());
            View fabContainer = View.inflate(getActivity(), R.layout.fab_mini, (ViewGroup) view);
            mFAB = (FloatingActionButton) fabContainer.findViewById(R.id.fab);
            // Hidden until the enter animation or onActivityCreated calls showFab.
            mFAB.hide();
            CoordinatorLayout.LayoutParams fabParams = (CoordinatorLayout.LayoutParams) mFAB.getLayoutParams();
            // Anchored to the bottom of the collapsing toolbar: centred in landscape and at the
            // end edge in portrait.
            fabParams.anchorGravity = Gravity.BOTTOM | (mLandscape ? Gravity.CENTER_HORIZONTAL : Gravity.END);
            fabParams.setAnchorId(R.id.collapsing_toolbar_layout);
            mFAB.setLayoutParams(fabParams);
            mFAB.setImageResource(R.drawable.musplayer_ic_shuffle_off);
            mFAB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a bound playback service the tap does nothing.
                    if (mPlaybackService != null) {
                        int trackCount = getAdapter().getCursor().getCount();
                        Random rand = new Random();
                        // Picks a start index below the row count; with 12 rows the shuffle starts
                        // at one of 0 to 11.
                        int trackRandom = rand.nextInt(trackCount);
                        mPlaybackService.startShuffled(mTrackList, trackRandom);
                        // Transition names are set only on Lollipop and later, matching the
                        // shared-element handoff to the playback screen.
                        if (MDPlayerApplication.isVersionCodeLollipop()) {
                            mContentView.setTransitionName("mContentView");
                            getToolbar().setTransitionName("toolbar");
                        }
                        MiscUtils.setPlayBackFragment(getFragmentManager(), LibraryTracksViewListFragment.this, PlaybackFragment.newInstance(true, trackRandom,mHeaderArtworkId,true),
                                mLandscape, mContentView);
                    }
                }
            });
            // The header goes into the app bar background, and its image view is the target of
            // every artwork callback.
            mHeader = View.inflate(getActivity(), R.layout.view_header_library_tracks_artwork, (ViewGroup) view.findViewById(R.id.app_bar_background));
            mHeaderImage = (ImageView) mHeader.findViewById(R.id.img_header_library);
            CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, mToolBarTextView);
            // Applies the initial edit mode from the factory or updateParameters to the adapter,
            // the title and the menu.
            setEditMode(isEditEnabled);
            prepareEmptyView();
        }
        // Undoes the -90 degree rotation that animateImageHeader leaves on the toolbar button when
        // playback was opened.
        mToolbarButton.animate().rotation(0).setDuration(0).start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Releases the touch lock. Both branches below end by calling it, either at once or after
        // the content animation.
        final Action0 animStopCallback = () -> {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainFragmentHolderActivity) {
                ((MainFragmentHolderActivity) activity).enableTouchScreenLock(false);
            }
        };

        // A restored screen, or one outside the library hierarchy, skips the enter animation and
        // sets up the action bar at once.
        if (savedInstanceState != null || outOfLibraryHierarchy) {
            showFab();
            initActionBar();
            animStopCallback.call();
        } else {
            startAfterEnterTransitionAnimation(animStopCallback);
        }
    }

    @Override
    protected String getTitle() {
        // Returns null when the fragment is detached, because getString would need a context.
        if (getActivity() == null) {
            Logger.e(TAG, "getTitle(): getActivity() returns null!");
            return null;
        }

        if (isEditEnabled) {
            return getString(R.string.edit_mode);
        }

        // A list whose stored name equals the system "unknown" string is shown with a friendlier
        // label, but only for ARTIST and GENRE lists; other types show the stored name.
        if (getString(R.string.system_unknown).equals(mTrackList.getName())) {
            switch (mTrackList.getType()) {
                case ARTIST:
                    return getString(R.string.unknown_artist);
                case GENRE:
                    return getString(R.string.unknown_genre);
            }
        }

        return mTrackList.getName();
    }

    /**
     * The content and toolbar animations run at the same time. Only the content animation ends the
     * touch lock, through the callback.
     */
    private void startAfterEnterTransitionAnimation(Action0 animStopCallback) {
        showContentViewAnimation(animStopCallback);
        showToolBarAnimation();
    }

    /**
     * First the previous screen's title and up indicator are shown again from the arguments. They
     * slide up and fade out, then this screen's action bar is put in place and fades in.
     */
    private void showToolBarAnimation() {
        String prevTitle = null;
        boolean prevUpIndicator = false;
        if (getArguments() != null) {
            prevTitle = getArguments().getString("previous_title");
            ((MainFragmentHolderActivity) getActivity()).setActionBarTitle(prevTitle);
            prevUpIndicator = getArguments().getBoolean("previous_up_indicator");
        }

        ((MainFragmentHolderActivity) getActivity()).setUpIndicatorEnabled(prevUpIndicator);

        // Slide distance is a third of the action bar height, with integer division: 56 px gives
        // 18 px.
        int translationY = getResources().getDimensionPixelSize(R.dimen.action_bar_size) / 3;

        // The up button is animated out only if the previous screen showed one.
        if (prevUpIndicator) {
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mToolbarButton, "alpha", 1, 0);
            ObjectAnimator traslationAnim = ObjectAnimator.ofFloat(mToolbarButton, "translationY", 0, -translationY);
            AnimatorSet animSet = new AnimatorSet();
            animSet.setStartDelay(200);
            animSet.playTogether(alphaAnim, traslationAnim);
            animSet.setDuration(250);
            animSet.start();
        }

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mToolBarTextView, "alpha", 1, 0);
        ObjectAnimator traslationAnim = ObjectAnimator.ofFloat(mToolBarTextView, "translationY", 0, -translationY);
        AnimatorSet animSet = new AnimatorSet();
        animSet.setStartDelay(200);
        animSet.playTogether(alphaAnim, traslationAnim);
        animSet.setDuration(250);
        animSet.addListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The animation can end after the fragment has been detached. In that case the
                // action bar is left alone.
                if (getActivity() == null) {
                    return;
                }

                initActionBar();
                getToolbar().invalidate();
                // Resets the offsets left by the slide-out, so the new title and button fade in at
                // their normal place.
                mToolBarTextView.setTranslationY(0);
                mToolbarButton.setTranslationY(0);

                ObjectAnimator alphaIn = ObjectAnimator.ofFloat(mToolBarTextView, "alpha", 0, 1);
                alphaIn.setDuration(250);
                alphaIn.start();

                ObjectAnimator alphaInBtn = ObjectAnimator.ofFloat(mToolbarButton, "alpha", 0, 1);
                alphaInBtn.setDuration(250);
                alphaInBtn.start();
            }
        });
        animSet.start();
    }

    /**
     * The list starts offset and transparent. After a 300 ms delay it slides in over 250 ms and
     * fades in over 200 ms, and the FAB appears when the slide ends.
     */
    private void showContentViewAnimation(final Action0 animStopCallback) {
        int contentTranslationY = getResources().getDimensionPixelSize(R.dimen.content_anim_translation_y);

        mContentView.setTranslationY(contentTranslationY);
        mContentView.setAlpha(0f);

        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(mContentView, "translationY", contentTranslationY, 0);
        translationAnim.setStartDelay(300);
        translationAnim.setDuration(250);
        translationAnim.addListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restores full FAB scale, which a prior return animation may have set to 0.
                mFAB.setScaleX(SCALE_X_END);
                mFAB.setScaleY(SCALE_Y_END);
                showFab();

                animStopCallback.call();
            }
        });
        translationAnim.start();

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mContentView, "alpha", 0, 1);
        alphaAnim.setStartDelay(300);
        alphaAnim.setDuration(200);
        alphaAnim.start();
    }

    /**
     * Locks touches, shrinks the FAB and slides and fades the list out over 150 ms. The given
     * action runs when the list animation ends, and in this class that action pops the screen.
     */
    private void showReturnAnimation(final Runnable onAnimationEndAction) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainFragmentHolderActivity) {
            ((MainFragmentHolderActivity) activity).enableTouchScreenLock(true);
        }

        int contentTranslationY = getResources().getDimensionPixelSize(R.dimen.content_anim_translation_y);

        // Keeps the icon centred while the button scales to 0.
        mFAB.setScaleType(ImageView.ScaleType.CENTER);
        ObjectAnimator fabAnimX = ObjectAnimator.ofFloat(mFAB, "scaleX", 1, 0);
        ObjectAnimator fabAnimY = ObjectAnimator.ofFloat(mFAB, "scaleY", 1, 0);
        AnimatorSet fabAnimSet = new AnimatorSet();
        fabAnimSet.playTogether(fabAnimX, fabAnimY);
        fabAnimSet.setInterpolator(new FastOutSlowInInterpolator());
        fabAnimSet.setDuration(150);
        fabAnimSet.start();

        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(mContentView, "translationY", 0, contentTranslationY);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mContentView, "alpha", 1, 0);
        AnimatorSet contentAnimSet = new AnimatorSet();
        contentAnimSet.playTogether(translationAnim, alphaAnim);
        contentAnimSet.setInterpolator(new FastOutSlowInInterpolator());
        contentAnimSet.setDuration(150);
        contentAnimSet.addListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onAnimationEndAction.run();
            }
        });
        contentAnimSet.start();
    }

    /**
     * The "cover_id" argument becomes the header's transition name so the artwork can be a shared
     * element. The asynchronous request then fills or resets the header through
     * mCacheCompleteListener.
     */
    private void initHeaderImage() {
        if (getArguments() != null) {
            mHeaderArtworkId = getArguments().getString("cover_id");
            if (MDPlayerApplication.isVersionCodeLollipop() && mHeaderArtworkId != null) {
                mHeaderImage.setTransitionName(mHeaderArtworkId);
            }
        }
        ThumbnailCacheManager thumbnailManager = MDPlayerApplication.getInstance().getThumbnailCacheManager();
        thumbnailManager.getLargeArtwork(mTrackList, null, mCacheCompleteListener);
    }

    /**
     * Stores the mode, passes it to the adapter together with a check listener that keeps the
     * delete and select-all items in step, and refreshes the title. Invalidating the menu makes
     * onCreateOptionsMenu inflate the edit or normal menu.
     */
    void setEditMode(boolean enabled) {
        isEditEnabled = enabled;
        if (getAdapter() instanceof TracksListAdapter) {
            TracksListAdapter tracksListAdapter = (TracksListAdapter) getAdapter();
            tracksListAdapter.setEditEnabled(enabled);
            tracksListAdapter.setOnEditItemCheckListener(new TracksListAdapter.OnEditItemCheckListener() {
                @Override
                public void onCheck() {
                    updateMenuDeleteButton();
                    updateSelectAll();
                }
            });
        }
        updateActionBarTitle();
        // Assumes the fragment is attached.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void prepareEmptyView() {
        TextView textView = mEmptyView.findViewById(android.R.id.text1);
        if (!TextUtils.isEmpty(mCurFilter)) {
            textView.setText(R.string.search_result_empty);
        } else {
            // With no list yet, the text is left unchanged.
            if (mTrackList == null) {
                return;
            }

            textView.setText(mTrackList.getLabelIdByType());
            if (mTrackList.getType() == TrackList.Type.ALL_MUSIC || mTrackList.getType() == TrackList.Type.MOST_LISTENING) {
                CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, textView);
            }
        }
    }

    @Override
    public void onActionBarTitlePressed() {
        doBack();
    }

    @Override
    public void doBack() {
        if (isEditEnabled) {
            setEditMode(false);
        } else {
            if (getFragmentManager() != null) {
                showReturnAnimation(mReturnAnimationEndActionRunnable);
            }
        }
    }

    @Override
    protected void setupGridView() {
        super.setupListView();
    }

    @Override
    protected CursorRecyclerViewAdapter getListViewAdapter() {
        if (mListViewAdapter == null) {
            mListViewAdapter = new TracksListAdapter(getActivity());
        }
        return mListViewAdapter;
    }

    @Override
    protected CursorRecyclerViewAdapter getGridViewAdapter() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void onClick(View view) {
        int position = mContentView.getChildAdapterPosition(view);
        if (isEditEnabled && getAdapter() instanceof TracksListAdapter) {
            TracksListAdapter tracksListAdapter = (TracksListAdapter) getAdapter();
            // Toggles the row: a position present in the map becomes unchecked, an absent one
            // becomes checked.
            boolean wasChecked = tracksListAdapter.getChecked().get(position) != null;
            tracksListAdapter.checkItem(position, !wasChecked);
        } else {
            // The tapped position starts playback. The broadcast announces the new list to other
            // components.
            mPlaybackManager.setCurrentPlaybackList(mTrackList, position);
            Intent intent = new Intent("biz.valnonix.mdplayer.PLAYBACK_LIST_CHANGED");
            getActivity().sendBroadcast(intent);
            if (MDPlayerApplication.isVersionCodeLollipop()) {
                mContentView.setTransitionName("mContentView");
                getToolbar().setTransitionName("toolbar");
                animateImageHeader();
            }
            view.clearFocus();
            // The playback screen gets the first completely visible position, not the tapped one.
            int firstVisiblePosition = ((LinearLayoutManager) mLayoutManager).findFirstCompletelyVisibleItemPosition();
            MiscUtils.setPlayBackFragment(getFragmentManager(), this, PlaybackFragment.newInstance(true, firstVisiblePosition, mHeaderArtworkId,true),
                    mLandscape, mContentView);
        }
    }

    /**
     * Called only on Lollipop and later, from onClick. onViewCreated resets the rotation it leaves
     * behind.
     */
    private void animateImageHeader() {
        //Animate the toolbar button rotation
        mToolbarButton.animate().rotation(IMAGE_HEADER_ROTATION).setDuration(IMAGE_HEADER_ANIM_DURATION).start();
        //Animate the Text title so that it fades.
        mToolBarTextView.animate().alpha(0f).setDuration(400).start();
        //Hide the FAB button.
        hideFab();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        QueryParams queryParams = TrackListsManager.getQueryParamsTracksTable(mTrackList, SortStateSaver.getSortOrderTracks(), SortStateSaver.getSortOrderPlayList());
        String[] projection = {"_id", "file_folder_path", "file_name",
                "title", "artist", "duration"};

        String searchColumn = null;
        // The column that is searched follows how tracks are displayed, either by title or by file
        // name.
        if (MDPlayerPreferences.getTrackDisplayOption() == MDPlayerPreferences.TrackDisplayOption.title) {
            searchColumn = "title";
        } else if (MDPlayerPreferences.getTrackDisplayOption() == MDPlayerPreferences.TrackDisplayOption.filename) {
            searchColumn = "file_name";
        }

        String selection = null;
        String[] selArgs = null;
        if (!TextUtils.isEmpty(mCurFilter)) {
            selection = searchColumn + " LIKE ?";
            selArgs = new String[]{"%" + mCurFilter + "%"};
        }

        // The base selection comes first and the filter is wrapped in parentheses. The argument
        // merge below relies on this order to line up with the placeholders.
        if (queryParams.getSelection() != null) {
            selection = queryParams.getSelection() + (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ")") : "");
        }

        // Base arguments first, then the filter argument, matching the placeholder order of the
        // combined selection.
        if (queryParams.getSelectionArgs() != null && selArgs != null) {
            List<String> tmpSelArgs = new ArrayList<>();
            Collections.addAll(tmpSelArgs, queryParams.getSelectionArgs());
            Collections.addAll(tmpSelArgs, selArgs);

            selArgs = tmpSelArgs.toArray(new String[tmpSelArgs.size()]);
        } else if (queryParams.getSelectionArgs() != null) {
            selArgs = queryParams.getSelectionArgs();
        }

        return new CursorLoader(getActivity(), queryParams.getContentUri(), projection, selection, selArgs, queryParams.getSortOrder());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> data, Cursor cursor) {
        // An empty result with no filter leaves edit mode, since nothing is left to select. An
        // empty search result keeps edit mode so the user can change the text.
        if (cursor.getCount() == 0) {
            if (mCurFilter == null || TextUtils.isEmpty(mCurFilter.trim())) {
                if (isEditEnabled) {
                    doBack();
                }
            }
        }
        // Hides the header and shuffle button for an empty list and shows them again otherwise.
        setPlaylistEmptyView(cursor.getCount() == 0);
        // The fast-scroll index follows the current sort column. Library-wide types use the tracks
        // sort order, folders and custom playlists use the playlist order, and any other order or
        // type turns the index off.
        switch (mTrackList.getType()) {
            case ARTIST:
            case GENRE:
            case FAVORITES:
            case ALL_MUSIC: {
                getAdapter().setIndexerEnabled(true);
                SortStateSaver.SortOrderTracks order = SortStateSaver.getSortOrderTracks();
                switch (order) {
                    case artist:
                        getAdapter().setIndexerDatabaseColumnName("artist");
                        break;
                    case title:
                        getAdapter().setIndexerDatabaseColumnName("title");
                        break;
                    case file_name:
                        getAdapter().setIndexerDatabaseColumnName("file_name");
                        break;
                    default:
                        getAdapter().setIndexerEnabled(false);
                }
                break;
            }
            case FOLDER:
            case CUSTOM: {
                getAdapter().setIndexerEnabled(true);
                SortStateSaver.SortOrderPlayList order = SortStateSaver.getSortOrderPlayList();
                switch (order) {
                    case artist:
                        getAdapter().setIndexerDatabaseColumnName("artist");
                        break;
                    case title:
                        getAdapter().setIndexerDatabaseColumnName("title");
                        break;
                    case file_name:
                        getAdapter().setIndexerDatabaseColumnName("file_name");
                        break;
                    default:
                        getAdapter().setIndexerDatabaseColumnName("artist");
                        getAdapter().setIndexerEnabled(false);
                }
                break;
            }
            default:
                getAdapter().setIndexerEnabled(false);
        }
        // Pending checks are put in place before super swaps in the cursor. Clearing the field
        // afterwards keeps a later load from restoring stale checks.
        if (mChecked != null && getAdapter() instanceof TracksListAdapter) {
            ((TracksListAdapter) getAdapter()).setChecked(mChecked);
            mChecked = null;
        }
        super.onLoadFinished(data, cursor);
        // The menu-item updates read the adapter, so they run after super has applied the cursor.
        updateEditModeButton();
        updateMenuDeleteButton();
        updateSelectAll();
        prepareEmptyView();
        if (getAdapter() instanceof TracksListAdapter) {
            TracksListAdapter tracksListAdapter = (TracksListAdapter) getAdapter();
            if (!TextUtils.isEmpty(mCurFilter)) {
                tracksListAdapter.setSearchFilter(mCurFilter);
            } else {
                tracksListAdapter.setSearchFilter(null);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears first so items of the other menu kind do not remain when the mode changes.
        menu.clear();
        if (isEditEnabled) {
            inflater.inflate(R.menu.tracks_edit_mode, menu);
        } else {
            inflater.inflate(R.menu.tracks_list, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Delete is enabled only while at least one row is checked.
     */
    void updateMenuDeleteButton() {
        if (mDelete != null && getAdapter() instanceof TracksListAdapter) {
            TracksListAdapter tracksListAdapter = (TracksListAdapter) getAdapter();
            mDelete.setEnabled(tracksListAdapter.getChecked().size() > 0);
        }
    }

    /**
     * Edit mode is offered only when the list has rows.
     */
    void updateEditModeButton() {
        if (mEditMode != null) {
            mEditMode.setVisible(getAdapter().getItemCount() != 0);
        }
    }

    /**
     * Builds the select-all icon from a state list drawable. The checked or empty state picks the
     * matching picture through getCurrent.
     */
    private void updateSelectAll() {
        if (mSelectAll != null && getAdapter() instanceof TracksListAdapter) {
            TracksListAdapter tracksListAdapter = (TracksListAdapter) getAdapter();
            boolean allChecked = tracksListAdapter.isAllChecked();
            mSelectAll.setChecked(allChecked);
            StateListDrawable drawable = (StateListDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.btn_select_all);
            int[] states = new int[]{allChecked ? android.R.attr.state_checked : android.R.attr.state_empty};
            if (drawable != null) {
                drawable.setState(states);
                mSelectAll.setIcon(drawable.getCurrent());
                mSelectAll.setVisible(true);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isEditEnabled) {
            // Adding checked tracks to a playlist is offered only for folder lists.
            if (mTrackList.getType() == TrackList.Type.FOLDER) {
                menu.findItem(R.id.action_add_tracks_to_playlist).setVisible(true);
            }
            mSelectAll = menu.findItem(R.id.action_select_all);
            updateSelectAll();
            mDelete = menu.findItem(R.id.action_delete);
            updateMenuDeleteButton();
            MenuItem searchItem = menu.findItem(R.id.action_search_field);
            View dummySearchItem = MenuItemCompat.getActionView(searchItem);
            SearchView searchView = (SearchView) dummySearchItem;
            View searchPlate = searchView.findViewById(R.id.search_plate);
            searchPlate.setBackgroundResource(R.drawable.tf_input_bg);
            EditText searchSrcText = searchView.findViewById(R.id.search_src_text);
            searchSrcText.setHint(null);
            ImageView searchCloseBtn = searchView.findViewById(R.id.search_close_btn);
            searchCloseBtn.setBackgroundResource(R.drawable.selector_action_bar_item);
            // Restores the current filter without submitting. The listener is attached only after
            // this, so the restored text does not trigger a query.
            searchView.setQuery(mCurFilter, false);
            searchView.setOnQueryTextListener(mSearchListener);
        } else {
            // A screen opened from search hides its own search entry.
            if (isFromSearch) {
                menu.findItem(R.id.action_search).setVisible(false);
            }
            // Only custom playlists can have tracks added, be renamed or be deleted as a whole.
            if (mTrackList.getType() == TrackList.Type.CUSTOM) {
                menu.findItem(R.id.action_add_tracks).setVisible(true);
                menu.findItem(R.id.action_rename).setVisible(true);
                menu.findItem(R.id.action_delete).setVisible(true);
            }
            mEditMode = menu.findItem(R.id.action_edit_mode);
            updateEditModeButton();
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_tracks:
                MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, CreatePlayListFragment.newInstance(mTrackList.getId()), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                return true;
            case R.id.action_add_tracks_to_playlist:
                addToPlayList(getAdapter().getCheckedItemIds());
                return true;
            case R.id.action_edit_mode:
                setEditMode(true);
                return true;
            case R.id.action_select_all:
                if (getAdapter() instanceof TracksListAdapter) {
                    ((TracksListAdapter) getAdapter()).toggleCheckAll();
                }
                return true;
            case R.id.action_search:
                MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, SearchViewListFragment.newInstance(), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                return true;
            case R.id.action_sort_options:
                openSortOptionsDialog();
                return true;
            // Delete means different things by mode: in edit mode it acts on the checked tracks,
            // otherwise it deletes the whole playlist.
            case R.id.action_delete:
                if (isEditEnabled) {
                    performDeletion();
                } else {
                    openDeletePlaylistConfirmDialog();
                }
                return true;
            case R.id.action_rename:
                openRenamePlaylistDialog();
                return true;
            case R.id.action_settings:
                // The shuffle button is hidden when another screen opens on top.
                openCustomFragment(TAG, new SettingsMainFragment());
                hideFab();
                return true;
            case R.id.action_about_us:
                openCustomFragment(TAG, AppInfoFragment.newInstance());
                hideFab();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The input starts with the current name, and initTracksViewRenamePlaylistDialog checks the
     * entered value.
     */
    private void openRenamePlaylistDialog() {
        InputDialog dialog = InputDialog.newInstance(R.string.rename_playlist_dialog_title);
        dialog.setEditInitText(mTrackList.getName());
        dialog.show(getFragmentManager(), null);
        dialog.setId(DialogIdEnum.TracksViewRenamePlaylistDialog);
        initDialogFragments(dialog);
    }

    /**
     * The message reads as the quoted playlist name followed by the localized text.
     */
    private void openDeletePlaylistConfirmDialog() {
        AlertDialog dialog = AlertDialog.newInstance(R.string.delete_playlist_dialog_title, new StringBuilder("\"")
                .append(mTrackList.getName()).append("\" ").append(getString(R.string.delete_playlist_dialog_message)));
        dialog.show(getFragmentManager(), null);
        dialog.setOkButtonText(R.string.delete);
        dialog.setOkButtonTextColor(ContextCompat.getColor(getActivity(), R.color.dialog_delete_button));
        dialog.setId(DialogIdEnum.TracksViewDeletePlaylistConfirmDialog);
        initDialogFragments(dialog);
    }

    /**
     * Album views pick between the custom-playlist and the other playlist sort layouts. All other
     * screens use the tracks layout. There is no cancel button because each choice is saved as
     * soon as it is made.
     */
    private void openSortOptionsDialog() {
        SortOptionsDialog dialog;
        if (isAlbumView) {
            dialog = SortOptionsDialog.newInstance(mTrackList.getType() == TrackList.Type.CUSTOM ? R.layout.dialog_sort_options_playlist_content_custom : R.layout.dialog_sort_options_playlist_content);
        } else {
            dialog = SortOptionsDialog.newInstance(R.layout.dialog_sort_options_tracks_content);
        }
        dialog.setOkButtonText(R.string.done);
        dialog.showCancelButton(false);
        dialog.show(getFragmentManager(), null);
        dialog.setId(DialogIdEnum.TracksViewSortOptionsDialog);
        initDialogFragments(dialog);
    }

    @Override
    public boolean onLongClick(View view) {
        int position = mContentView.getChildAdapterPosition(view);
        long trackId = getAdapter().getItemId(position);

        Cursor cursor = getAdapter().getCursor();

        int prevPosition = cursor.getPosition();
        cursor.moveToPosition(position);

        String title = cursor.getString(cursor.getColumnIndex("title"));
        String fileFolderPath = cursor.getString(cursor.getColumnIndex("file_folder_path"));
        String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
        String filePath = new File(fileFolderPath, fileName).getPath();
        // Only custom playlists have an order column in the query; -1 marks every other type.
        long order = mTrackList.getType() == TrackList.Type.CUSTOM
                ? (cursor.getInt(cursor.getColumnIndex("order_in_playlist")))
                : -1;
        openTrackOptionsDialog(trackId, position, title, filePath, order);

        cursor.moveToPosition(prevPosition);
        return super.onLongClick(view);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_STORAGE_ACCESS) {
            mPendingDeleteAction.ifPresent(action -> storageAccessPermissionProcessor(resultCode, data, action));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A granted tree URI is saved so later deletions in deleteUsingSAF can use it without asking
     * again, then the parked deletion runs. A cancel or a missing URI only logs, and the pending
     * action stays set.
     */
    private void storageAccessPermissionProcessor(int resultCode, Intent data, Action1<Uri> deleteAction) {
        if (resultCode == Activity.RESULT_OK) {
            Uri treeUri = data.getData();
            if (treeUri != null) {
                MDPlayerPreferences.saveTreeUri(treeUri);
                deleteAction.call(treeUri);
            } else {
                Log.d(TAG, "Intent does not contain tree uri");
            }
        } else {
            Log.d(TAG, "User do not allow to use sdcard");
        }
    }

    /**
     * Drops the cached large artwork before requesting it again, so the header is rebuilt from the
     * list as it is after a change.
     */
    private void refreshArtworkImage() {
        ThumbnailCacheManager thumbnailManager = MDPlayerApplication.getInstance().getThumbnailCacheManager();
        thumbnailManager.removeLargeArtworkFromCache(mTrackList);
        thumbnailManager.getLargeArtwork(mTrackList, null, mCacheCompleteListener);
    }

    /**
     * Shows the dialog first and then stores the row's data in its arguments, where
     * initTracksViewTrackOptionsDialog reads it.
     */
    private void openTrackOptionsDialog(long trackId, int trackPos, String title, String filePath, long order) {
        PlayListOptionsDialog dialog = PlayListOptionsDialog.newInstance(R.layout.dialog_tracks_options_content, R.string.track_options);
        dialog.show(getFragmentManager(), null);
        dialog.setId(DialogIdEnum.TracksViewTrackOptionsDialog);
        Bundle arguments = dialog.getArguments();
        arguments.putLong(TRACK_ID, trackId);
        arguments.putInt(TRACK_POS, trackPos);
        arguments.putString(TITLE, title);
        arguments.putString(FILE_PATH, filePath);
        arguments.putLong(ORDER, order);
        initDialogFragments(dialog);
    }

    /**
     * Offered for custom playlists: the first choice removes the entry from the playlist and the
     * second deletes the file, as wired in initTracksViewDeleteTrackOptionsDialog.
     */
    private void showDeleteOptionsDialog(long trackId, String filePath, long order) {
        SingleChoiceDialog dialog = SingleChoiceDialog.newInstance();
        dialog.setTitle(R.string.delete_confirm_options);
        dialog.setOkButtonText(R.string.delete);
        dialog.setOkButtonTextColor(ContextCompat.getColor(getActivity(), R.color.dialog_delete_button));
        dialog.showCancelButton(true);
        dialog.show(getFragmentManager(), null);
        dialog.setId(DialogIdEnum.TracksViewDeleteTrackOptionsDialog);
        Bundle arguments = dialog.getArguments();
        arguments.putLong(TRACK_ID, trackId);
        arguments.putString(FILE_PATH, filePath);
        arguments.putLong(ORDER, order);
        initDialogFragments(dialog);
    }

    /**
     * With a tree URI, the file is deleted at once. Without one, the user is asked for access and
     * the deletion is parked until onActivityResult. If no access intent can be built, nothing is
     * deleted and only a warning is logged.
     */
    private void runDeletionProcess(Context context, Uri treeUri, File file, long trackId) {
        if (treeUri != null) {
            performDeleteWithSideEffects(context, treeUri, file, trackId);
        } else {
            Intent accessIntent = StorageUtils.createStorageAccessIntent(context, file);
            if (accessIntent != null) {
                mPendingDeleteAction = Optional.of(pendingTreeUri -> performDeleteWithSideEffects(context, pendingTreeUri, file, trackId));
                startActivityForResult(accessIntent, REQUEST_CODE_STORAGE_ACCESS);
            } else {
                Log.w(TAG, "Cannot create storage access intent");
            }
        }
    }

    /**
     * The delete runs on an io thread and the result is handled on the main thread. The progress
     * dialog shows on subscribe and is dismissed on success or error, allowing state loss, and the
     * pending action is cleared. The database row is removed only when the file was deleted.
     */
    private void performDeleteWithSideEffects(Context context, Uri treeUri, File targetFile, long trackId) {
        Observable.fromCallable(() -> StorageUtils.deleteWithSAF(context, treeUri, targetFile))
                .compose(RxUtils.collectDisposable(getDisposableCollector()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> mProgressDialog.show(getFragmentManager(), null))
                .doOnTerminate(() -> {
                    mProgressDialog.dismissAllowingStateLoss();
                    mPendingDeleteAction = Optional.empty();
                })
                .subscribe(deleted -> {
                    if (deleted) {
                        deleteFromDbAndNotify(context, trackId);
                        refreshArtworkImage();
                    } else {
                        ToastUtils.makeToast(R.string.failed_to_delete_track);
                    }
                }, throwable -> Log.e(TAG, "Cannot delete file", throwable));
    }

    /**
     * The Storage Access Framework is used only when the file is not writable directly and the
     * device runs API 24 or later. A detached fragment or an empty path does nothing.
     */
    private void deleteTrackPermanently(long trackId, String filePath) {
        FragmentActivity activity = getActivity();
        if (activity == null || StringUtils.isEmpty(filePath)) {
            return;
        }

        File file = new File(filePath);
        if (!file.canWrite() && canUseSAF()) {
            deleteUsingSAF(activity, file, trackId);
        } else {
            deleteWithoutSAF(activity, filePath, trackId);
        }
    }

    /**
     * The database row is removed only if the file deletion succeeded. The artwork is refreshed
     * either way.
     */
    private void deleteWithoutSAF(Context context, String filePath, long trackId) {
        if (StorageUtils.deleteFile(filePath)) {
            deleteFromDbAndNotify(context, trackId);
        } else {
            ToastUtils.makeToast(R.string.failed_to_delete_track);
        }
        refreshArtworkImage();
    }

    /**
     * A saved tree URI gets its persistable permission taken again. If that throws
     * SecurityException, the saved URI is cleared and runDeletionProcess asks the user again.
     */
    private void deleteUsingSAF(Context context, File file, long trackId) {
        Uri treeUri = MDPlayerPreferences.getTreeUri();
        if (treeUri != null) {
            try {
                ContentResolver contentResolver = context.getContentResolver();
                contentResolver.takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.e(TAG, "", e);
                MDPlayerPreferences.saveTreeUri(null);
                treeUri = null;
            }
        }
        runDeletionProcess(context, treeUri, file, trackId);
    }

    /**
     * Removes the track row by id, then notifies the tracks URI, the track lists URI and this
     * list's own URI so open loaders reload. It then starts a library rescan and shows a toast.
     */
    private void deleteFromDbAndNotify(Context context, long trackId) {
        context.getContentResolver().delete(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI,
                DatabaseUtils.composeSelectionPart("_id"),
                new String[]{String.valueOf(trackId)});

        MiscUtils.notifyUriChange(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI);
        MiscUtils.notifyUriChange(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI);
        MiscUtils.notifyUriChange(
                Uri.withAppendedPath(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI, String.valueOf(mTrackList.getId())));
        MusicGrabberService.startScan();
        ToastUtils.makeToast(R.string.track_removed_from_storage);
    }

    /**
     * True on API 24 (N) and later.
     */
    private boolean canUseSAF() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Removes one playlist entry, matched by list id and order position rather than track id.
     * Entries of the same track at other positions are not matched, and the file stays on storage.
     */
    private void deleteTrackFromTrackList(long orderInPlaylist) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        Uri trackListDataUri = MusicLibraryProvider.TrackListsData.TrackListsDataEntry.CONTENT_URI;

        String selection = "track_list_id=? AND order_in_playlist=?";
        String[] selectionArgs = new String[]{String.valueOf(mTrackList.getId()), String.valueOf(orderInPlaylist)};
        context.getContentResolver().delete(trackListDataUri, selection, selectionArgs);

        MiscUtils.notifyUriChange(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI);
        MiscUtils.notifyUriChange(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI);
        MiscUtils.notifyUriChange(
                Uri.withAppendedPath(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI, String.valueOf(mTrackList.getId())));
        ToastUtils.makeToast(R.string.track_removed_from_playlist);
        refreshArtworkImage();
    }

    /**
     * Shown for non-custom lists, where the only delete is from storage. The id and path travel in
     * the dialog arguments.
     */
    private void showDeleteTrackAlert(long trackId, String title, String filePath) {
        AlertDialog dialog = AlertDialog.newInstance(R.string.delete_track_dialog_title, new StringBuilder("\"")
                .append(title).append("\" ").append(getString(R.string.delete_track_dialog_message)));
        dialog.show(getFragmentManager(), null);
        dialog.setOkButtonText(R.string.delete);
        dialog.setOkButtonTextColor(ContextCompat.getColor(getActivity(), R.color.dialog_delete_button));
        dialog.setId(DialogIdEnum.TracksViewDeleteTrackAlert);
        Bundle arguments = dialog.getArguments();
        arguments.putLong(TRACK_ID, trackId);
        arguments.putString(FILE_PATH, filePath);
        initDialogFragments(dialog);
    }

    /**
     * For each checked row it deletes the file, whose result is not checked, and queues deletion
     * of the track row. The batch is applied in one call to the provider. The rescan and toast run
     * whenever the batch had operations, even if applying it threw, and the checks are always
     * cleared.
     */
    private void deleteItemsPermanent() {
        Context context = getActivity();
        if (!(getAdapter() instanceof TracksListAdapter)) {
            return;
        }
        TracksListAdapter tracksListAdapter = (TracksListAdapter) getAdapter();
        if (context == null || tracksListAdapter.getChecked().size() == 0) {
            return;
        }
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (Integer key : tracksListAdapter.getChecked().keySet()) {
            TracksListAdapter.TrackCheckData item = tracksListAdapter.getChecked().get(key);
            // The file path comes from the adapter's fileName field.
            String filePath = item.fileName;
            StorageUtils.deleteFile(filePath);
            ContentProviderOperation operation = ContentProviderOperation
                    .newDelete(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI)
                    .withSelection("_id=?", new String[]{String.valueOf(item.trackId)}).build();
            batch.add(operation);
        }
        try {
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver
                    .applyBatch("biz.valnonix.mdplayer.provider.MusicLibrary", batch);
            MiscUtils.notifyUriChange(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI);
            MiscUtils.notifyUriChange(MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_FROM_TRACK_LIST);
            MiscUtils.notifyUriChange(
                    Uri.withAppendedPath(MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_FROM_TRACK_LIST, String.valueOf(mTrackList.getId())));
        } catch (RemoteException | OperationApplicationException e) {
            Logger.e(TAG, e);
        } finally {
            if (batch.size() > 0) {
                MusicGrabberService.startScan();
                ToastUtils.makeToast(R.string.tracks_removed_from_storage);
            }
            tracksListAdapter.setChecked(null);
        }

        refreshArtworkImage();
    }

    /**
     * Removes the checked rows from this list only. Custom playlists match by order position,
     * because the same track may appear more than once, and other types match by track id. The
     * toast shows only on success, and the checks are cleared either way.
     */
    private void deleteCheckedItemsFromTrackList() {
        Context context = getActivity();
        if (!(getAdapter() instanceof TracksListAdapter)) {
            return;
        }

        TracksListAdapter tracksListAdapter = (TracksListAdapter) getAdapter();
        if (context == null || tracksListAdapter.getChecked().size() == 0) {
            return;
        }

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (Integer key : tracksListAdapter.getChecked().keySet()) {
            TracksListAdapter.TrackCheckData item = tracksListAdapter.getChecked().get(key);
            Uri uri = MusicLibraryProvider.TrackListsData.TrackListsDataEntry.CONTENT_URI;
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
            if (mTrackList.getType() == TrackList.Type.CUSTOM) {
                String selection = "track_list_id=? AND order_in_playlist=?";
                String[] selectionArgs = new String[]{String.valueOf(mTrackList.getId()), String.valueOf(item.orderInPlaylist)};
                builder.withSelection(selection, selectionArgs);
            } else {
                String selection = "track_list_id=? AND track_id=?";
                String[] selectionArgs = new String[]{String.valueOf(mTrackList.getId()), String.valueOf(item.trackId)};
                builder.withSelection(selection, selectionArgs);
            }
            ContentProviderOperation operation = builder.build();
            batch.add(operation);
        }
        try {
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver
                    .applyBatch("biz.valnonix.mdplayer.provider.MusicLibrary", batch);
            MiscUtils.notifyUriChange(MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_FROM_TRACK_LIST);
            MiscUtils.notifyUriChange(
                    Uri.withAppendedPath(MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_FROM_TRACK_LIST, String.valueOf(mTrackList.getId())));
            ToastUtils.makeToast(R.string.tracks_removed_from_playlist);
        } catch (RemoteException | OperationApplicationException e) {
            Logger.e(TAG, e);
        } finally {
            tracksListAdapter.setChecked(null);
        }

        refreshArtworkImage();
    }

    /**
     * Custom playlists let the user choose between removing from the list and deleting files.
     * Other types only confirm a deletion from storage.
     */
    private void performDeletion() {
        if (mTrackList.getType() == TrackList.Type.CUSTOM) {
            showDeleteCheckedOptionsDialog();
        } else {
            showDeleteCheckedConfirmationDialog();
        }
    }

    private void showDeleteCheckedOptionsDialog() {
        SingleChoiceDialog dialog = SingleChoiceDialog.newInstance();
        dialog.setTitle(R.string.delete_confirm_options);
        dialog.setOkButtonText(R.string.delete);
        dialog.setOkButtonTextColor(ContextCompat.getColor(getActivity(), R.color.dialog_delete_button));
        dialog.showCancelButton(true);
        dialog.show(getFragmentManager(), null);
        dialog.setId(DialogIdEnum.TracksViewDeleteCheckedOptionsDialog);
        initDialogFragments(dialog);
    }

    private void showDeleteCheckedConfirmationDialog() {
        AlertDialog dialog = AlertDialog.newInstance(R.string.delete_tracks_dialog_title, getString(R.string.delete_selected_tracks_dialog_message));
        dialog.show(getFragmentManager(), null);
        dialog.setOkButtonText(R.string.delete);
        dialog.setOkButtonTextColor(ContextCompat.getColor(getActivity(), R.color.dialog_delete_button));
        dialog.setId(DialogIdEnum.TracksViewDeleteCheckedConfirmationDialog);
        initDialogFragments(dialog);
    }

    /**
     * Switches playback to this list at the given position and broadcasts the change without
     * opening the playback screen, unlike onClick. Does nothing when detached.
     */
    private void playTrack(int trackPos) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        mPlaybackManager.setCurrentPlaybackList(mTrackList, trackPos);
        context.sendBroadcast(new Intent("biz.valnonix.mdplayer.PLAYBACK_LIST_CHANGED"));
    }

    /**
     * Single-track variant, used from the long-tap options.
     */
    private void addToPlaylist(long trackId) {
        MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, AddToPlayListFragment.newInstance(trackId), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    /**
     * Variant for several tracks, used with the checked ids in edit mode.
     */
    private void addToPlayList(long... checkedItemIds) {
        MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, AddToPlayListFragment.newInstance(checkedItemIds), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    @Override
    public void initDialogFragments(final AbstractOkCancelDialog dialog) {
        switch (dialog.getDialogId()) {
            case TracksViewSortOptionsDialog:
                initTracksViewSortOptionsDialog(dialog);
                break;
            case TracksViewRenamePlaylistDialog:
                initTracksViewRenamePlaylistDialog(dialog);
                break;
            case TracksViewDeletePlaylistConfirmDialog:
                initTracksViewDeletePlaylistConfirmDialog(dialog);
                break;
            case TracksViewTrackOptionsDialog:
                initTracksViewTrackOptionsDialog(dialog);
                break;
            case TracksViewDeleteTrackOptionsDialog:
                initTracksViewDeleteTrackOptionsDialog(dialog);
                break;
            case TracksViewDeleteTrackAlert:
                initTracksViewDeleteTrackAlert(dialog);
                break;
            case TracksViewDeleteCheckedOptionsDialog:
                initTracksViewDeleteCheckedOptionsDialog(dialog);
                break;
            case TracksViewDeleteCheckedConfirmationDialog:
                initTracksViewDeleteCheckedConfirmationDialog(dialog);
                break;
            default:
                break;
        }
    }

    /**
     * Preselects the radio button for the saved order and direction. Each button click saves the
     * new order at once, while OK only dismisses and reloads.
     */
    private void initTracksViewSortOptionsDialog(final AbstractOkCancelDialog dialog) {
        if (isAlbumView) {
            SortStateSaver.SortOrderPlayList order = SortStateSaver.getSortOrderPlayList();
            switch (order) {
                case artist:
                    ((SortOptionsDialog) dialog).setCheckedRadioButton(R.id.btn_sort_by_artist, order.descending);
                    break;
                case file_name:
                    ((SortOptionsDialog) dialog).setCheckedRadioButton(R.id.btn_sort_by_filename, order.descending);
                    break;
                case track_number:
                    ((SortOptionsDialog) dialog).setCheckedRadioButton(R.id.btn_sort_by_track_number, order.descending);
                    break;
                case date:
                    ((SortOptionsDialog) dialog).setCheckedRadioButton(R.id.btn_sort_by_date, order.descending);
                    break;
                // Any playlist order not listed, which includes title, checks the title button.
                default:
                    ((SortOptionsDialog) dialog).setCheckedRadioButton(R.id.btn_sort_by_title, order.descending);
                    break;
            }

            ((SortOptionsDialog) dialog).setOnTwoStateRadioButtonClickedListener(new SortOptionsDialog.OnTwoStateRadioButtonClickedListener() {
                @Override
                public void buttonClicked(int id, boolean checked) {
                    SortStateSaver.SortOrderPlayList order;
                    switch (id) {
                        // An unknown button id falls back to track number, sharing the case below.
                        default:
                        case R.id.btn_sort_by_track_number:
                            order = SortStateSaver.SortOrderPlayList.track_number;
                            break;
                        case R.id.btn_sort_by_artist:
                            order = SortStateSaver.SortOrderPlayList.artist;
                            break;
                        case R.id.btn_sort_by_title:
                            order = SortStateSaver.SortOrderPlayList.title;
                            break;
                        case R.id.btn_sort_by_filename:
                            order = SortStateSaver.SortOrderPlayList.file_name;
                            break;
                        case R.id.btn_sort_by_date:
                            order = SortStateSaver.SortOrderPlayList.date;
                    }
                    // The second state of a two-state button means descending, and it is stored on
                    // the chosen order before saving.
                    order.descending = checked;

                    SortStateSaver.saveSortOrderPlayList(order);
                }
            });
        } else {
            SortStateSaver.SortOrderTracks order = SortStateSaver.getSortOrderTracks();
            switch (order) {
                case artist:
                    ((SortOptionsDialog) dialog).setCheckedRadioButton(R.id.btn_sort_by_artist, order.descending);
                    break;
                case title:
                    ((SortOptionsDialog) dialog).setCheckedRadioButton(R.id.btn_sort_by_title, order.descending);
                    break;
                case file_name:
                    ((SortOptionsDialog) dialog).setCheckedRadioButton(R.id.btn_sort_by_filename, order.descending);
                    break;
                case date:
                    ((SortOptionsDialog) dialog).setCheckedRadioButton(R.id.btn_sort_by_date, order.descending);
            }
            ((SortOptionsDialog) dialog).setOnTwoStateRadioButtonClickedListener(new SortOptionsDialog.OnTwoStateRadioButtonClickedListener() {
                @Override
                public void buttonClicked(int id, boolean checked) {
                    SortStateSaver.SortOrderTracks order;
                    switch (id) {
                        // An unknown button id falls back to title.
                        default:
                        case R.id.btn_sort_by_title:
                            order = SortStateSaver.SortOrderTracks.title;
                            break;
                        case R.id.btn_sort_by_artist:
                            order = SortStateSaver.SortOrderTracks.artist;
                            break;
                        case R.id.btn_sort_by_filename:
                            order = SortStateSaver.SortOrderTracks.file_name;
                            break;
                        case R.id.btn_sort_by_date:
                            order = SortStateSaver.SortOrderTracks.date;
                    }
                    order.descending = checked;

                    SortStateSaver.saveSortOrderTracks(order);
                }
            });
        }
        // Reloads with the saved order, skipped when the fragment is already detached.
        dialog.setOnOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Context context = getActivity();
                if (context == null) {
                    return;
                }
                LoaderManager.getInstance(LibraryTracksViewListFragment.this).restartLoader(0, null, LibraryTracksViewListFragment.this);
            }
        });
    }

    /**
     * The name is trimmed first, so "  Road " becomes "Road". An unchanged name just closes the
     * dialog. A name held by another custom playlist shows a toast and keeps the dialog open, and
     * an empty name keeps it open silently. Otherwise the row is renamed, the list is rebuilt with
     * the same type and id, and the title is updated.
     */
    private void initTracksViewRenamePlaylistDialog(final AbstractOkCancelDialog dialog) {
        dialog.setOnOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String playlistName = StringUtils.trim(((InputDialog) dialog).getEnteredValue());
                if (StringUtils.equals(playlistName, mTrackList.getName())) {
                    dialog.dismiss();
                } else {
                    if (DatabaseUtils.getExistingCustomTrackListsNames().contains(playlistName)) {
                        ToastUtils.makeToast(R.string.playlist_already_exists);
                    } else if (!TextUtils.isEmpty(playlistName)) {
                        dialog.dismiss();
                        ContentValues values = new ContentValues();
                        values.put("name", playlistName);
                        getActivity().getContentResolver().update(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI,
                                values,
                                DatabaseUtils.composeSelectionPart("_id"),
                                new String[]{String.valueOf(mTrackList.getId())});
                        MiscUtils.notifyUriChange(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI);

                        mTrackList = new TrackList(playlistName, mTrackList.getType(), mTrackList.getId());
                        ((MainFragmentHolderActivity) getActivity()).setActionBarTitle(playlistName);
                    }
                }
            }
        });
        dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Deletes the playlist row, notifies list observers and pops this screen. The toast still uses
     * the old name because mTrackList is not replaced.
     */
    private void initTracksViewDeletePlaylistConfirmDialog(final AbstractOkCancelDialog dialog) {
        dialog.setOnOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getActivity().getContentResolver()
                        .delete(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI, "_id = ?",
                                new String[]{String.valueOf(mTrackList.getId())});
                MiscUtils.notifyUriChange(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI);
                getFragmentManager().popBackStack();
                ToastUtils.makeToast(new StringBuilder(String.format(getString(R.string.playlist_deleted_message), mTrackList.getName())));
            }
        });
        dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The dialog is dismissed before any action runs. Delete follows the same split by list type
     * as performDeletion.
     */
    private void initTracksViewTrackOptionsDialog(final AbstractOkCancelDialog dialog) {
        Bundle getInfo = dialog.getArguments();
        final long trackId = getInfo.getLong(TRACK_ID);
        final int trackPos = getInfo.getInt(TRACK_POS);
        final String title = getInfo.getString(TITLE);
        final String filePath = getInfo.getString(FILE_PATH);
        final long order = getInfo.getLong(ORDER);
        ((PlayListOptionsDialog) dialog).setOnOptionButtonClickedListener(new PlayListOptionsDialog.OnOptionButtonClickedListener() {
            @Override
            public void buttonClicked(int id) {
                dialog.dismiss();
                switch (id) {
                    case R.id.btn_longtap_options_play:
                        playTrack(trackPos);
                        break;
                    case R.id.btn_longtap_options_add_to_playlist:
                        addToPlaylist(trackId);
                        break;
                    case R.id.btn_longtap_options_delete:
                        if (mTrackList.getType() == TrackList.Type.CUSTOM) {
                            showDeleteOptionsDialog(trackId, filePath, order);
                        } else {
                            showDeleteTrackAlert(trackId, title, filePath);
                        }
                        break;
                }
            }
        });
    }

    /**
     * The selected option is read before dismissing. The first choice removes the playlist entry
     * at its order position, and the second deletes the file from storage.
     */
    private void initTracksViewDeleteTrackOptionsDialog(final AbstractOkCancelDialog dialog) {
        Bundle getInfo = dialog.getArguments();
        final long trackId = getInfo.getLong(TRACK_ID);
        final String filePath = getInfo.getString(FILE_PATH);
        final long order = getInfo.getLong(ORDER);
        dialog.setOnOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int optionId = ((SingleChoiceDialog) dialog).getSelectedOptionId();
                dialog.dismiss();
                switch (optionId) {
                    case R.id.btn_choice_first:
                        deleteTrackFromTrackList(order);
                        break;
                    case R.id.btn_choice_second:
                        deleteTrackPermanently(trackId, filePath);
                        break;
                }
            }
        });
    }

    /**
     * Confirmation for deleting one track from storage, using the id and path from the dialog
     * arguments.
     */
    private void initTracksViewDeleteTrackAlert(final AbstractOkCancelDialog dialog) {
        Bundle getInfo = dialog.getArguments();
        final long trackId = getInfo.getLong(TRACK_ID);
        final String filePath = getInfo.getString(FILE_PATH);
        dialog.setOnOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteTrackPermanently(trackId, filePath);
            }
        });
        dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The checked-rows counterpart of the single-track options dialog, with the same meaning for
     * the first and second choices.
     */
    private void initTracksViewDeleteCheckedOptionsDialog(final AbstractOkCancelDialog dialog) {
        dialog.setOnOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int optionId = ((SingleChoiceDialog) dialog).getSelectedOptionId();
                dialog.dismiss();
                switch (optionId) {
                    case R.id.btn_choice_first:
                        deleteCheckedItemsFromTrackList();
                        break;
                    case R.id.btn_choice_second:
                        deleteItemsPermanent();
                        break;
                }
            }
        });
    }

    /**
     * For non-custom lists, OK deletes every checked track from storage.
     */
    private void initTracksViewDeleteCheckedConfirmationDialog(final AbstractOkCancelDialog dialog) {
        dialog.setOnOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteItemsPermanent();
            }
        });
        dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Does nothing while an empty list has disabled the button.
     */
    private void showFab() {
        if (!mShowFabEnabled) {
            return;
        }
        mFAB.show();
    }

    private void hideFab() {
        mFAB.hide();
    }

    /**
     * Disabling also hides the button at once. Enabling leaves visibility to the next showFab.
     */
    private void setShowFabEnabled(boolean showFabEnabled) {
        this.mShowFabEnabled = showFabEnabled;
        if (!showFabEnabled) {
            mFAB.hide();
        }
    }

    /**
     * An empty list hides the header, disables the shuffle button and drops the toolbar's bottom
     * margin. A non-empty list undoes all three and shows the button.
     */
    private void setPlaylistEmptyView(boolean empty) {
        mHeader.setVisibility(empty ? View.GONE : View.VISIBLE);
        setShowFabEnabled(!empty);
        setToolbarBottomMarginEnabled(!empty);
        if (!empty) {
            showFab();
        }
    }

    /**
     * Changes the margin only when the toolbar sits in a CollapsingToolbarLayout. The margin is
     * set to the dimension value when enabled and to 0 otherwise.
     */
    private void setToolbarBottomMarginEnabled(boolean enabled) {
        if (getToolbar() == null || !(getToolbar().getLayoutParams() instanceof CollapsingToolbarLayout.LayoutParams)) {
            return;
        }

        CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) getToolbar().getLayoutParams();
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.action_bar_library_tracks_bottom_margin);

        layoutParams.bottomMargin = !enabled ? 0 : bottomMargin;
        getToolbar().setLayoutParams(layoutParams);
    }

    @Override
    public boolean allowBack() {
        return false;
    }

    @Override
    protected boolean getUpIndicatorEnabled() {
        return true;
    }

    @Override
    public boolean isBottomPanelEnabled() {
        return true;
    }
}
