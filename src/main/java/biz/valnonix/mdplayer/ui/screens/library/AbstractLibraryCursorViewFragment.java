/*
 * Base fragment for library screens that load a Cursor through LoaderManager and show it in a
 * RecyclerView as either a staggered grid or a linear list, chosen from the saved library
 * view-mode preference. The root view is inflated once and cached, so returning from the back
 * stack reattaches the same hierarchy; onResume then reapplies the view mode and starts loader 0,
 * whose cursor is swapped into the current adapter before the saved scroll position is restored.
 * openCustomFragment locks touch, records the next title and up indicator, and plays a circular
 * reveal overlay. onBackStackPop and onRevealTargetMeasured play the reverse toolbar and reveal
 * animations and clear that shared state. Subclasses supply the loader, title, up indicator and
 * the grid and list adapters.
 */
package biz.valnonix.mdplayer.ui.screens.library;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.AbstractGridCursorAdapter;
import biz.valnonix.mdplayer.adapters.CursorRecyclerViewAdapter;
import biz.valnonix.mdplayer.dialogs.AbstractOkCancelDialog;
import biz.valnonix.mdplayer.dialogs.DialogIdEnum;
import biz.valnonix.mdplayer.dialogs.SortOptionsDialog;
import biz.valnonix.mdplayer.misc.BackStackChangedListener;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.SharedTransitionCallbacks;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.storage.StorageUtils;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.main.LibraryMainEditModeFragment;
import biz.valnonix.mdplayer.ui.screens.library.tracks.LibraryTracksViewListFragment;
import biz.valnonix.mdplayer.ui.screens.preferences.AppInfoFragment;
import biz.valnonix.mdplayer.ui.screens.preferences.SettingsMainFragment;
import biz.valnonix.mdplayer.ui.views.RecyclerScrollAwareDelegate;
import biz.valnonix.mdplayer.ui.views.RecyclerViewFastScroller;
import biz.valnonix.mdplayer.ui.views.SimpleAnimationListener;
import biz.valnonix.mdplayer.ui.views.SimpleDividerItemDecoration;
import biz.valnonix.utils.RxUtils;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

/**
 * Besides the loader callbacks, acts as click and long-click handler for adapter items, receives
 * back-stack pop notifications and answers the shared-transition queries.
 */
public abstract class AbstractLibraryCursorViewFragment extends AbstractLibraryFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        View.OnLongClickListener,
        BackStackChangedListener,
        SharedTransitionCallbacks {

    private static final String TAG = "AbstractLibraryView";

    /**
     * Bundle key for mCurrentAdapterPosition; written in onSaveInstanceState and read back in
     * onCreateView rather than onCreate.
     */
    private static final String ADAPTER_POSITION = "adapter_position";

    /**
     * Values stored through MDPlayerPreferences.saveLibraryViewMode; every value other than
     * LIBRARY_VIEW_MODE_LIST is treated as grid.
     */
    private static final int LIBRARY_VIEW_MODE_GRID = 0;
    private static final int LIBRARY_VIEW_MODE_LIST = 1;

    /**
     * Delay and duration pairs for the fast scroller: on interaction it slides in after 0 ms over
     * 150 ms, and when interaction ends it waits 2000 ms, then slides out over 500 ms.
     */
    private static final int SCROLL_DELAY_SHOWN = 0;
    private static final int SCROLL_DELAY_NOT_SHOWN = 2000;
    private static final int SCROLL_DURATION_SHOWN = 150;
    private static final int SCROLL_DURATION_NOT_SHOWN = 500;

    protected static final int TRANSLATION_Y = 0;
    protected static final int ANIMATION_ALPHA_START = 0;
    protected static final int ANIMATION_ALPHA_END = 1;
    /**
     * Tiny non-zero translation applied to the toolbar in openCustomFragment.
     */
    protected static final float TOOLBAR_TRANSLATION_Y = 0.0001f;

    private static final String OUT_OF_LIBRARY_HIERARCHY = "out_of_library_hierarchy";

    /**
     * Column count of the staggered grid: 3 in landscape, otherwise 2.
     */
    private static final int SPAN_COUNT_LANDSCAPE = 3;
    private static final int SPAN_COUNT_DEFAULT = 2;

    /**
     * Interpolator factors for the reveal; the reverse reveal uses 1.8, so its shrink decelerates
     * more steeply than the 1.0 expand.
     */
    private static final float REVEAL_ANIMATION_FACTOR = 1f;
    private static final float REVEAL_ANIMATION_FACTOR_REVERSE = 1.8f;

    /**
     * Set by onBackStackPop; onRevealTargetMeasured runs the reverse reveal only while it is true
     * and clears it afterwards.
     */
    protected boolean mIsReturning;
    /**
     * Set by openCustomFragment; when true, onBackStackPop collapses the overlay toward the
     * top-right corner itself and resets all transition state.
     */
    protected boolean outOfLibraryHierarchy;
    /**
     * Transition state saved in the instance-state bundle and restored in onCreate, so a return
     * animation can still run after recreation.
     */
    protected String mSharedCoverId;
    protected String mSharedLibraryId;
    protected String mNextTitle;
    protected boolean mNextUpIndicator;

    protected RecyclerView mContentView;
    protected View mEmptyView;
    protected View mOverlay;
    protected ImageView mOverlayHeaderImage;
    protected SwipeRefreshLayout swipeRefreshLayout;

    private CursorRecyclerViewAdapter mAdapter;
    private RecyclerViewFastScroller mFastScroller;

    /**
     * Kept across onDestroyView and onCreateView so the same view hierarchy, adapter and layout
     * manager are reused when the fragment comes back.
     */
    private View mRootView;

    /**
     * Starts at -1 so the first setCurrentLibraryViewMode call never matches the preference and
     * always builds an adapter and layout manager.
     */
    private int mCurrentLibraryViewMode = -1;
    /**
     * Last visible adapter position; onLoadFinished scrolls back to it after each new cursor
     * arrives.
     */
    protected int mCurrentAdapterPosition = 0;
    /**
     * Display size read in readDisplaySize; the reveal radius is the length of its diagonal.
     */
    private int mWidth;
    private int mHeight;

    protected RecyclerView.LayoutManager mLayoutManager;

    /**
     * Divisor for the toolbar slide distance; with an action bar 168 px high the title and button
     * move 56 px (integer division).
     */
    static final int TRANSLATION_Y_MULTIPLIER = 3;

    protected boolean mLandscape;
    /**
     * Divider used in list mode; setupGridView removes it so switching back to grid drops the
     * dividers.
     */
    private RecyclerView.ItemDecoration mItemDecoration;

    /**
     * Installed only in grid mode, which is why the adapter is cast to AbstractGridCursorAdapter.
     * On finger up or move it cancels the press animation, and it returns false so the
     * RecyclerView still receives and handles the event.
     */
    private final View.OnTouchListener mGridViewTouchInterceptor = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    AbstractGridCursorAdapter adapter = (AbstractGridCursorAdapter) mAdapter;
                    adapter.dismissPressAnimation();
                    break;
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for the grid/list
        // toggle items.
        setHasOptionsMenu(true);
        // Only transition state is restored here; the adapter position is read later in
        // onCreateView.
        if (savedInstanceState != null) {
            mSharedLibraryId = savedInstanceState.getString("library_id");
            mSharedCoverId = savedInstanceState.getString("cover_id");
            mNextTitle = savedInstanceState.getString("next_title");
            mNextUpIndicator = savedInstanceState.getBoolean("next_up_indicator");
            outOfLibraryHierarchy = savedInstanceState.getBoolean(OUT_OF_LIBRARY_HIERARCHY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.v(getClass().getSimpleName(), "onSaveInstanceState");
        // Keys must match the literals read back in onCreate.
        savedInstanceState.putInt(ADAPTER_POSITION, mCurrentAdapterPosition);
        savedInstanceState.putString("library_id", mSharedLibraryId);
        savedInstanceState.putString("cover_id", mSharedCoverId);
        savedInstanceState.putString("next_title", mNextTitle);
        savedInstanceState.putBoolean("next_up_indicator", mNextUpIndicator);
        savedInstanceState.putBoolean(OUT_OF_LIBRARY_HIERARCHY, outOfLibraryHierarchy);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container,
                             Bundle savedInstanceState) {
        // Evaluated on every call, including the cached-view path, because setupGridView uses it
        // for the span count.
        mLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // When the view survives, it is detached from its old parent, and the scroll-aware
        // delegate and toolbar are handed to the activity again. It is then returned without
        // rebuilding; view mode and loader are refreshed in onResume.
        if (mRootView != null) {
            //Remove fragment view from parent
            if (mRootView.getParent() != null) {
                ViewGroup parent = (ViewGroup) mRootView.getParent();
                parent.removeView(mRootView);
            }
            ((MainFragmentHolderActivity) getActivity()).getBottomPanelController()
                    .setRecyclerScrollAwareDelegate((RecyclerScrollAwareDelegate) mRootView.findViewById(R.id.recycler_scroll_aware_delegate));
            ((MainFragmentHolderActivity) getActivity()).setSupportActionBar(mToolbar);
            return mRootView;
        }

        // The tracks list subclass has its own layout; both layouts must provide every id looked
        // up below.
        if (this instanceof LibraryTracksViewListFragment) {
            mRootView = li.inflate(R.layout.tracks_view_library, container, false);
        } else {
            mRootView = li.inflate(R.layout.recycler_view_library, container, false);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh starts disabled here.
        swipeRefreshLayout.setEnabled(false);

        initToolbar(mRootView);

        readDisplaySize();

        // Space reserved for the toolbar: action bar height plus status bar height, e.g. 168 px +
        // 72 px = 240 px. It becomes the list's top padding and the fast scroller's top margin, so
        // neither starts under the toolbar.
        final int minTopSpace = getResources().getDimensionPixelSize(R.dimen.action_bar_size) + MDPlayerApplication.getStatusBarHeight();

        mContentView = (RecyclerView) mRootView.findViewById(android.R.id.list);
        mContentView.setHasFixedSize(true);
        mContentView.setPadding(mContentView.getPaddingLeft(), minTopSpace,
                mContentView.getPaddingRight(), mContentView.getPaddingBottom());

        mFastScroller = (RecyclerViewFastScroller) mRootView.findViewById(R.id.fastscroller);
        mFastScroller.setRecyclerView(mContentView);
        mFastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller,
                R.id.fastscroller_bubble,
                R.id.fastscroller_handle);

        final RelativeLayout.LayoutParams fastScrollerLayoutParams = (RelativeLayout.LayoutParams) mFastScroller.getLayoutParams();
        fastScrollerLayoutParams.topMargin = minTopSpace;
        mFastScroller.setLayoutParams(fastScrollerLayoutParams);

        mEmptyView = mRootView.findViewById(android.R.id.empty);
        int topPadding = MDPlayerApplication.getStatusBarHeight();
        mEmptyView.setPadding(mEmptyView.getPaddingLeft(), topPadding,
                mEmptyView.getPaddingRight(), mEmptyView.getPaddingBottom());

        ((MainFragmentHolderActivity) getActivity()).getBottomPanelController()
                .setRecyclerScrollAwareDelegate((RecyclerScrollAwareDelegate) mRootView.findViewById(R.id.recycler_scroll_aware_delegate));

        // Restored position is applied later, when onLoadFinished scrolls the layout manager.
        if (savedInstanceState != null) {
            mCurrentAdapterPosition = savedInstanceState.getInt(ADAPTER_POSITION);
        }

        // Must run before setCurrentAdapter below, because it creates mAdapter and mLayoutManager
        // from the view-mode preference.
        setCurrentLibraryViewMode();

        Log.v(getClass().getSimpleName(), "savedInstanceState: " + savedInstanceState);

        mFastScroller.setCursorRecyclerAdapter(mAdapter);

        mOverlay = mRootView.findViewById(R.id.reveal_overlay);
        mOverlayHeaderImage = (ImageView) mOverlay.findViewById(R.id.reveal_img_header);

        if (mFastScroller != null) {
            // Start with the fast scroller moved out of view
            mFastScroller.setX(MiscUtils.getScreenSize()[1] / 5);
        }
        // Only registers the interaction listener; nothing moves until the user touches the
        // scroller.
        hideFastScroll();

        return mRootView;

    }

    /**
     * Detaching is required because mRootView is returned again by onCreateView, and a view that
     * still has a parent cannot be added to a new one.
     */
    @Override
    public void onDestroyView() {
        //This fragment view must be removed from parent view while disposing it
        //so it can be reused after returning from other fragment.
        if (mRootView.getParent() != null) {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            parent.removeView(mRootView);
        }
        super.onDestroyView();
    }

    /**
     * Title and up indicator are pushed to the activity once it exists, using the subclass's
     * getTitle and getUpIndicatorEnabled.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
    }

    protected void initActionBar() {
        FragmentActivity activity = getActivity();
        if (null != activity && activity instanceof MainFragmentHolderActivity) {
            MainFragmentHolderActivity mainActivity = (MainFragmentHolderActivity) activity;
            mainActivity.setActionBarTitle(getTitle());
            mainActivity.setUpIndicatorEnabled(getUpIndicatorEnabled());
        }
    }

    protected Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public abstract Loader<Cursor> onCreateLoader(int id, Bundle args);

    protected abstract String getTitle();

    protected abstract boolean getUpIndicatorEnabled();

    protected abstract CursorRecyclerViewAdapter getGridViewAdapter();

    protected abstract CursorRecyclerViewAdapter getListViewAdapter();

    /**
     * Briefly shows mNextTitle and mNextUpIndicator, then fades the toolbar button and title out
     * while sliding them down by translationY over 250 ms. When that ends, it switches to this
     * fragment's title and up indicator and slides both in from -translationY to 0 while fading
     * in. With translationY 56 the views travel 0→56 and then -56→0.
     */
    private void showToolBarReverseAnimation() {

        ((MainFragmentHolderActivity) getActivity()).setUpIndicatorEnabled(mNextUpIndicator);

        // A title equal to the system_unknown string is replaced by the localized unknown-artist
        // text before it is shown.
        if (getString(R.string.system_unknown).equals(mNextTitle)) {
            mNextTitle = getString(R.string.unknown_artist);
        } else if (getString(R.string.system_unknown).equals(mNextTitle)) {
            mNextTitle = getString(R.string.unknown_genre);
        }

        ((MainFragmentHolderActivity) getActivity()).setActionBarTitle(mNextTitle);

        int contentAnimationDuration = 250;

        final float translationY = getResources().getDimensionPixelSize(R.dimen.action_bar_size) / TRANSLATION_Y_MULTIPLIER;
        ObjectAnimator buttonAlphaOut = ObjectAnimator.ofFloat(mToolbarButton, "alpha", 1f, 0f);
        ObjectAnimator buttonTranslationOut = ObjectAnimator.ofFloat(mToolbarButton, "translationY", 0, translationY);
        AnimatorSet buttonOutAnimatorSet = new AnimatorSet();
        buttonOutAnimatorSet.playTogether(buttonAlphaOut, buttonTranslationOut);
        buttonOutAnimatorSet.setDuration(contentAnimationDuration);
        buttonOutAnimatorSet.start();

        ObjectAnimator textAlphaOut = ObjectAnimator.ofFloat(mToolBarTextView, "alpha", 1f, 0f);
        ObjectAnimator textTranslationOut = ObjectAnimator.ofFloat(mToolBarTextView, "translationY", 0, translationY);
        AnimatorSet textOutAnimatorSet = new AnimatorSet();
        textOutAnimatorSet.playTogether(textAlphaOut, textTranslationOut);
        textOutAnimatorSet.setDuration(contentAnimationDuration);
        textOutAnimatorSet.start();

        textOutAnimatorSet.addListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The animation can end after the fragment is detached, so the activity is checked
                // before it is used.
                if (null != getActivity()) {
                    int contentAnimationDuration = 250;

                    ((MainFragmentHolderActivity) getActivity()).setUpIndicatorEnabled(getUpIndicatorEnabled());
                    ((MainFragmentHolderActivity) getActivity()).setActionBarTitle(getTitle());

                    // Jumps the views above their rest position so the fade-in slides them
                    // downward into place.
                    mToolBarTextView.setTranslationY(-translationY);
                    mToolbarButton.setTranslationY(-translationY);

                    mToolbar.invalidate();

                    ObjectAnimator buttonAlphaIn = ObjectAnimator.ofFloat(mToolbarButton, "alpha", ANIMATION_ALPHA_START, 1f);
                    ObjectAnimator buttonTranslationIn = ObjectAnimator.ofFloat(mToolbarButton, "translationY", -translationY, TRANSLATION_Y);
                    AnimatorSet buttonInAnimatorSet = new AnimatorSet();
                    buttonInAnimatorSet.playTogether(buttonAlphaIn, buttonTranslationIn);
                    buttonInAnimatorSet.setDuration(contentAnimationDuration);
                    buttonInAnimatorSet.start();

                    ObjectAnimator textAlphaIn = ObjectAnimator.ofFloat(mToolBarTextView, "alpha", ANIMATION_ALPHA_START, 1f);
                    ObjectAnimator textTranslationIn = ObjectAnimator.ofFloat(mToolBarTextView, "translationY", -translationY, TRANSLATION_Y);
                    AnimatorSet textInAnimatorSet = new AnimatorSet();
                    textInAnimatorSet.playTogether(textAlphaIn, textTranslationIn);
                    textInAnimatorSet.setDuration(contentAnimationDuration);
                    textInAnimatorSet.start();
                }
            }
        });

    }

    /**
     * Marks the fragment as returning, so onRevealTargetMeasured can collapse the overlay onto the
     * grid item that was opened. For screens opened by openCustomFragment there is no such item,
     * so the overlay collapses toward the top-right corner here, and the state is cleared
     * immediately.
     */
    @Override
    public void onBackStackPop() {

        mIsReturning = true;
        showToolBarReverseAnimation();

        if (outOfLibraryHierarchy) {
            startRevealAnimationReverse(mOverlay, false, mWidth, 0, 500);
            mIsReturning = false;
            mSharedLibraryId = null;
            mSharedCoverId = null;
            mNextTitle = null;
            mNextUpIndicator = false;
            outOfLibraryHierarchy = false;
        }
    }

    /**
     * Reads the default display's size into mWidth and mHeight; called only when the view is first
     * built.
     */
    private void readDisplaySize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        mWidth = size.x;
        mHeight = size.y;
    }

    /**
     * Expands a circle from (centerX, centerY) to the display diagonal, e.g. hypot(1080, 1920) =
     * 2202 px, which covers the whole screen from any centre. If starting the reveal throws
     * IllegalStateException, the view is hidden instead of staying visible.
     */
    protected void startRevealAnimation(View view, int centerX, int centerY) {
        try {
            int hw = (int) Math.hypot(mWidth, mHeight);

            view.setVisibility(View.VISIBLE);
            Animator revealAnimation = ViewAnimationUtils.createCircularReveal(view,
                    centerX, centerY, 0, hw);

            revealAnimation.setInterpolator(new DecelerateInterpolator(REVEAL_ANIMATION_FACTOR));
            revealAnimation.setDuration(450);
            revealAnimation.start();
        } catch (IllegalStateException e) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the overlay at full size, then, after 50 ms, shrinks the circle from the display
     * diagonal to 0 at the given centre over 400 ms. At the end it hides the overlay and releases
     * the touch lock. The header image is hidden only when withoutHeaderImage is false.
     */
    protected void startRevealAnimationReverse(View view, boolean withoutHeaderImage, int centerX, int centerY, int delay) {
        view.setVisibility(View.VISIBLE);
        if (mOverlayHeaderImage != null && !withoutHeaderImage) {
            mOverlayHeaderImage.setVisibility(View.GONE);
        }

        // Both timers are added to the disposable collector, so they are disposed together with
        // it.
        Observable.timer(50, TimeUnit.MILLISECONDS)
                .compose(RxUtils.collectDisposable(getDisposableCollector()))
                .compose(RxUtils.<Long>applyDefaultAsyncSchedulers())
                .subscribe(timer -> {
                            int hw = (int) Math.hypot(mWidth, mHeight);

                            view.setVisibility(View.VISIBLE);
                            Animator revealAnimation = ViewAnimationUtils.createCircularReveal(view,
                                    centerX, centerY, hw, 0);
                            revealAnimation.setInterpolator(new DecelerateInterpolator(REVEAL_ANIMATION_FACTOR_REVERSE));
                            revealAnimation.setDuration(400);
                            revealAnimation.addListener(new SimpleAnimationListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    view.setVisibility(View.GONE);
                                    FragmentActivity activity = getActivity();
                                    if (null != activity && activity instanceof MainFragmentHolderActivity) {
                                        ((MainFragmentHolderActivity) activity).enableTouchScreenLock(false);
                                    }
                                }
                            });
                            revealAnimation.start();
                        },
                        throwable -> {
                            view.setVisibility(View.GONE);
                            Log.e(TAG, throwable.getMessage(), throwable);
                        });

        // Separate timer that hides mOverlay after delay ms whether or not the shrink finished;
        // with the 500 ms used by onBackStackPop, the shrink (50 + 400 ms) normally ends first.
        Observable.timer(delay, TimeUnit.MILLISECONDS)
                .compose(RxUtils.collectDisposable(getDisposableCollector()))
                .compose(RxUtils.<Long>applyDefaultAsyncSchedulers())
                .subscribe(timer -> mOverlay.setVisibility(View.GONE),
                        throwable -> Log.e(TAG, throwable.getMessage(), throwable));
    }

    /**
     * Locks touch; the lock is released when a reverse reveal or showContentViewAnimation
     * finishes. The current title and up indicator go to the new fragment as previous_title and
     * previous_up_indicator. The next title is set only for the three fragment types checked
     * below; any other fragment keeps the previous mNextTitle. The overlay then expands from the
     * top-right corner, and outOfLibraryHierarchy is set so the back pop collapses it the same
     * way.
     */
    protected void openCustomFragment(String fragmentTag, Fragment fragment) {

        ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(true);

        Bundle args = new Bundle();
        args.putString("previous_title", getTitle());
        args.putBoolean("previous_up_indicator", getUpIndicatorEnabled());

        fragment.setArguments(args);

        MiscUtils.addFragmentWithBackStack(getFragmentManager(), fragmentTag, this, fragment, args);

        if (fragment instanceof SettingsMainFragment) {
            mNextTitle = getString(R.string.settings_title);
        } else if (fragment instanceof AppInfoFragment) {
            mNextTitle = getString(R.string.about_us);
        } else if (fragment instanceof LibraryMainEditModeFragment) {
            mNextTitle = getString(R.string.edit_mode);
        }

        mNextUpIndicator = true;

        if (mOverlayHeaderImage != null) {
            mOverlayHeaderImage.setVisibility(View.GONE);
        }

        startRevealAnimation(mOverlay, mWidth, 0);

        mToolbar.setTranslationY(TOOLBAR_TRANSLATION_Y);

        outOfLibraryHierarchy = true;
    }

    /**
     * Position is captured on every pause so onLoadFinished can restore it after resume or
     * recreation.
     */
    @Override
    public void onPause() {
        saveLastVisiblePosition();
        super.onPause();
    }

    /**
     * Stores the last visible adapter position. For a staggered grid,
     * findLastVisibleItemPositions(null) returns one entry per span, and only the first span's
     * entry is kept.
     */
    protected void saveLastVisiblePosition() {
        if (mLayoutManager instanceof LinearLayoutManager) {
            mCurrentAdapterPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            try {
                mCurrentAdapterPosition = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null)[0];
            } catch (NullPointerException e) {
                mCurrentAdapterPosition = 0;
            }
        }
    }

    /**
     * Hides the target fragment's menu while this fragment is resumed; onStop shows it again. The
     * view mode is re-checked in case the preference changed elsewhere, then the loader is
     * started.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getTargetFragment() != null) {
            getTargetFragment().setMenuVisibility(false);
        }
        setCurrentLibraryViewMode();
        initLoader();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getTargetFragment() != null) {
            getTargetFragment().setMenuVisibility(true);
        }
    }

    /**
     * Fills the empty-state text view with the library-empty message in Roboto Light.
     */
    protected void prepareEmptyView() {
        TextView tv = mEmptyView.findViewById(android.R.id.text1);
        tv.setText(R.string.music_library_is_empty);
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, tv);
    }

    /**
     * Prepares grid mode only; the layout manager and adapter are attached later in
     * setupContentView. The left padding is set to 0, and the divider from list mode is removed.
     */
    protected void setupGridView() {
        mAdapter = getGridViewAdapter();
        mLayoutManager = new StaggeredGridLayoutManager(mLandscape ? SPAN_COUNT_LANDSCAPE : SPAN_COUNT_DEFAULT, StaggeredGridLayoutManager.VERTICAL);

        mContentView.setOnTouchListener(mGridViewTouchInterceptor);
        mContentView.removeItemDecoration(mItemDecoration);
        mContentView.setPadding(0, mContentView.getPaddingTop(), mContentView.getPaddingRight(), mContentView.getPaddingBottom());
    }

    /**
     * Adds a fresh divider and uses the recycler_view_padding dimension as left padding; the touch
     * interceptor is removed because list adapters are not grid adapters.
     */
    protected void setupListView() {
        mAdapter = getListViewAdapter();
        mLayoutManager = new LinearLayoutManager(getActivity());
        mContentView.setOnTouchListener(null);
        mItemDecoration = new SimpleDividerItemDecoration(getActivity());
        mContentView.addItemDecoration(mItemDecoration);
        int padding = getResources().getDimensionPixelSize(R.dimen.recycler_view_padding);
        mContentView.setPadding(padding, mContentView.getPaddingTop(), mContentView.getPaddingRight(), mContentView.getPaddingBottom());
    }

    /**
     * The layout manager is set before the adapter. Long clicks go through
     * ThrottleOnLongClickListener, while short clicks reach onClick directly.
     */
    protected void setupContentView() {
        mAdapter.setOnClickListener(this);
        mAdapter.setOnLongClickListener(new ThrottleOnLongClickListener(this));
        mContentView.setLayoutManager(mLayoutManager);
        mContentView.focusableViewAvailable(mContentView);
        mContentView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        prepareEmptyView();
    }

    /**
     * Without read/write storage permission no loader starts, so the adapter keeps whatever cursor
     * it had. Loader id 0 is reused by LoaderManager.initLoader instead of being restarted.
     */
    private void initLoader() {
        if (isStoragePermissionAccepted()) {
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
    }

    protected boolean isStoragePermissionAccepted() {
        return StorageUtils.hasRWStoragePermission(getActivity());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateLibraryViewMenuItems(menu);
    }

    /**
     * Only the two layout items are handled here. The position is saved before
     * setCurrentLibraryViewMode replaces mLayoutManager, so the new grid or list scrolls back to
     * the same item. The loader is then initialised again for the new adapter.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_layout_grid:
                MDPlayerPreferences.saveLibraryViewMode(LIBRARY_VIEW_MODE_GRID);
                break;
            case R.id.action_layout_list:
                MDPlayerPreferences.saveLibraryViewMode(LIBRARY_VIEW_MODE_LIST);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        saveLastVisiblePosition();
        setCurrentLibraryViewMode();
        initLoader();

        return true;
    }

    /**
     * Base handling only cancels the grid press animation; list adapters get no extra behaviour
     * here.
     */
    @Override
    public void onClick(View v) {
        if (mAdapter instanceof AbstractGridCursorAdapter) {
            ((AbstractGridCursorAdapter) mAdapter).dismissPressAnimation();
        }
    }

    /**
     * Always returns true, so the long press counts as consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (mAdapter instanceof AbstractGridCursorAdapter) {
            ((AbstractGridCursorAdapter) mAdapter).dismissPressAnimation();
        }
        return true;
    }

    /**
     * The empty view is shown exactly when the cursor has zero rows. Scrolling is posted so it
     * runs after the RecyclerView has taken in the swapped cursor.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mEmptyView.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
        mAdapter.swapCursor(cursor);
        mContentView.post(new Runnable() {
            @Override
            public void run() {
                mLayoutManager.scrollToPosition(mCurrentAdapterPosition);
            }
        });
    }

    /**
     * Drops the adapter's cursor so it no longer points at data the loader is about to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    protected void hideOverlayHeaderImg() {
        mOverlayHeaderImage.setVisibility(View.GONE);
    }

    protected CursorRecyclerViewAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Opens the sort dialog with Done as its only button. The date order checks the date radio
     * button, and every other order checks the name button; the descending flag is passed in both
     * cases. The id is set after show and returned with the dialog.
     */
    AbstractOkCancelDialog initSortOptionsDialog(DialogIdEnum dialogId) {
        SortOptionsDialog dialog = SortOptionsDialog.newInstance(R.layout.dialog_sort_options_library_content);
        dialog.setOkButtonText(R.string.done);
        dialog.showCancelButton(false);

        SortStateSaver.SortOrderLibrary sortOrderLibrary = SortStateSaver.getSortOrderLibrary();

        switch (sortOrderLibrary) {
            case date:
                dialog.setCheckedRadioButton(R.id.btn_sort_by_date, sortOrderLibrary.descending);
                break;
            default:
                dialog.setCheckedRadioButton(R.id.btn_sort_by_name, sortOrderLibrary.descending);
                break;
        }
        dialog.show(getFragmentManager(), null);
        dialog.setId(dialogId);

        return dialog;
    }

    /**
     * Only updates the title when hosted by MainFragmentHolderActivity.
     */
    protected void updateActionBarTitle() {
        if (getActivity() instanceof MainFragmentHolderActivity) {
            ((MainFragmentHolderActivity) getActivity()).setActionBarTitle(getTitle());
        }
    }

    /**
     * Each interaction change starts its own timer. While the user interacts, the scroller slides
     * to translationX 0 at once over 150 ms; when they stop, it slides back out to the parked
     * offset 2000 ms later over 500 ms.
     */
    private void hideFastScroll() {
        mFastScroller.setScrollerInteract(new RecyclerViewFastScroller.OnFastScrollerInteract() {
            @Override
            public void onInteract(boolean isInteracting) {
                Observable.timer(isInteracting ? SCROLL_DELAY_SHOWN : SCROLL_DELAY_NOT_SHOWN, TimeUnit.MILLISECONDS)
                        .compose(RxUtils.collectDisposable(getDisposableCollector()))
                        .compose(RxUtils.<Long>applyDefaultAsyncSchedulers())
                        .subscribe(timer -> mFastScroller.animate()
                                .translationX(isInteracting ? 0 : MiscUtils.getScreenSize()[1] / 5)
                                .setDuration(isInteracting ? SCROLL_DURATION_SHOWN : SCROLL_DURATION_NOT_SHOWN).start(),
                                throwable -> Log.e(TAG, throwable.getMessage(), throwable));
            }
        });
    }

    /**
     * No-op when the preference equals the mode already applied, so onResume does not rebuild the
     * adapter each time. Otherwise it builds grid for any value other than list, then attaches
     * adapter and layout manager.
     */
    private void setCurrentLibraryViewMode() {
        if (mCurrentLibraryViewMode == MDPlayerPreferences.getLibraryViewMode()) {
            return;
        }

        mCurrentLibraryViewMode = MDPlayerPreferences.getLibraryViewMode();
        if (MDPlayerPreferences.getLibraryViewMode() != LIBRARY_VIEW_MODE_LIST) {
            setupGridView();
        } else {
            setupListView();
        }
        setupContentView();
    }

    /**
     * Shows only the action that switches to the other mode: in grid mode just the list item is
     * visible, in list mode just the grid item. If either item is missing, nothing changes.
     */
    private void updateLibraryViewMenuItems(Menu menu) {
        if (menu == null) {
            return;
        }

        MenuItem listMenuItem = menu.findItem(R.id.action_layout_list);
        MenuItem gridMenuItem = menu.findItem(R.id.action_layout_grid);

        if (gridMenuItem == null || listMenuItem == null) {
            return;
        }

        if (MDPlayerPreferences.getLibraryViewMode() != LIBRARY_VIEW_MODE_LIST) {
            gridMenuItem.setVisible(false);
            listMenuItem.setVisible(true);
        } else {
            gridMenuItem.setVisible(true);
            listMenuItem.setVisible(false);
        }

    }

    @Override
    public String getSharedItemLibraryId() {
        return mSharedLibraryId;
    }

    /**
     * Falls back to the fixed name empty_cover_transition when no cover id is stored, so a
     * non-null transition name is always returned.
     */
    @Override
    public String getSharedItemArtworkId() {
        String transitionName = mSharedCoverId != null ? mSharedCoverId
                : "empty_cover_transition";
        return transitionName;
    }

    /**
     * Runs only after a back-stack pop. It takes the on-screen rect of the cover image, or of the
     * whole target if it has none, and collapses the overlay into its centre while leaving the
     * header image as is. The label is made transparent and fades back in over 150 ms after 400
     * ms. The transition state is then cleared, but outOfLibraryHierarchy is left unchanged.
     */
    @Override
    public void onRevealTargetMeasured(View revealTarget, int delay) {
        if (mIsReturning) {
            Rect targetBounds = new Rect();

            View image = revealTarget.findViewById(R.id.cover_image);
            if (null != image) {
                image.getGlobalVisibleRect(targetBounds);
            } else {
                revealTarget.getGlobalVisibleRect(targetBounds);
            }

            startRevealAnimationReverse(mOverlay, true, targetBounds.centerX(), targetBounds.centerY(), delay);

            final TextView label = revealTarget.findViewById(R.id.label);

            if (label != null) {
                label.setAlpha(ANIMATION_ALPHA_START);

                Observable.timer(400, TimeUnit.MILLISECONDS)
                        .compose(RxUtils.collectDisposable(getDisposableCollector()))
                        .compose(RxUtils.<Long>applyDefaultAsyncSchedulers())
                        .subscribe(timer -> {
                            ObjectAnimator textAlpha = ObjectAnimator.ofFloat(label, "alpha", ANIMATION_ALPHA_START, ANIMATION_ALPHA_END);
                            textAlpha.setDuration(150);
                            textAlpha.start();
                        },
                        throwable -> Log.e(TAG, throwable.getMessage(), throwable));
            }

            mIsReturning = false;
            mSharedLibraryId = null;
            mSharedCoverId = null;
            mNextTitle = null;
            mNextUpIndicator = false;
        }
    }

    /**
     * Starts the content shifted down by content_anim_translation_y and fully transparent. After
     * 300 ms it slides up over 250 ms and fades in over 200 ms, so the fade ends at 500 ms and the
     * slide at 550 ms, when the touch lock is released.
     */
    void showContentViewAnimation(View contentView) {
        float translationY = getResources().getDimensionPixelSize(R.dimen.content_anim_translation_y);

        contentView.setTranslationY(translationY);
        contentView.setAlpha(0f);
        int contentAnimationDuration = 250;

        ObjectAnimator translationAnimation = ObjectAnimator.ofFloat(contentView, "translationY", translationY, 0);
        translationAnimation.setStartDelay(300);
        translationAnimation.setDuration(contentAnimationDuration);
        translationAnimation.addListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                FragmentActivity activity = getActivity();
                if (null != activity && activity instanceof MainFragmentHolderActivity) {
                    ((MainFragmentHolderActivity) activity).enableTouchScreenLock(false);
                }
            }
        });
        translationAnimation.start();

        ObjectAnimator textAlpha = ObjectAnimator.ofFloat(contentView, "alpha", 0f, 1f);
        textAlpha.setStartDelay(300);
        textAlpha.setDuration(contentAnimationDuration - 50);
        textAlpha.start();
    }

    /**
     * Drops long clicks that come less than 500 ms after the last accepted one, returning true so
     * they still count as consumed. Because lastClickTime starts at construction, long clicks in
     * the first 500 ms are dropped too. For example, with an accepted click at 1000, one at 1300
     * is dropped and one at 1600 passes, since 600 ≥ 500.
     */
    private static class ThrottleOnLongClickListener implements View.OnLongClickListener {
        static final long INTERVAL = 500;

        View.OnLongClickListener action;
        long lastClickTime;

        ThrottleOnLongClickListener(View.OnLongClickListener action) {
            this.action = action;
            lastClickTime = System.currentTimeMillis();
        }

        @Override
        public boolean onLongClick(View view) {
            long clickTime = System.currentTimeMillis();
            if (clickTime - lastClickTime < INTERVAL)
                return true;

            lastClickTime = clickTime;
            return action.onLongClick(view);
        }
    }
}
