/*
 * Runs the now-playing screen: a seek bar, transport and mode buttons, a swipeable cover pager and
 * a list of the current queue, all kept in step with PlaybackService and the PlaybackManager's
 * current playback list. State, queue and deletion broadcasts, received only while the fragment is
 * resumed, refresh the controls, pager and list, and so do the service connection callbacks. User
 * actions go out as direct service calls, or as TO_PLAY_POS broadcasts sent when a row is tapped
 * or the pager settles on a new page. A weakly referencing Handler runs the progress tick and the
 * repeating fast-forward and rewind steps. While the cover or the seek bar is being dragged,
 * mBlockActions and blockViews lock the controls.
 */
package biz.valnonix.mdplayer.ui.screens.playback;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.TracksListCurrentAdapter;
import biz.valnonix.mdplayer.analytics.AnalyticsEventHelper;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.listeners.ForwardViewOnTouchListener;
import biz.valnonix.mdplayer.listeners.RewindViewOnTouchListener;
import biz.valnonix.mdplayer.misc.BackPressedListener;
import biz.valnonix.mdplayer.misc.BackStackChangedListener;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.PlaybackServiceConnectionListener;
import biz.valnonix.mdplayer.misc.ScrollInHeaderBehavior;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.models.TrackInfo;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.playback.AbstractPlaybackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.drivemode.DriveModePlaybackFragment;
import biz.valnonix.mdplayer.ui.screens.library.AbstractLibraryFragment;
import biz.valnonix.mdplayer.ui.screens.library.AddToPlayListFragment;
import biz.valnonix.mdplayer.ui.screens.library.main.LibraryMainViewFragment;
import biz.valnonix.mdplayer.ui.screens.preferences.AppInfoFragment;
import biz.valnonix.mdplayer.ui.screens.preferences.SettingsMainFragment;
import biz.valnonix.mdplayer.ui.views.LockableViewPager;
import biz.valnonix.mdplayer.ui.views.RecyclerScrollAwareDelegate;
import biz.valnonix.mdplayer.ui.views.RecyclerViewFastScroller;
import biz.valnonix.mdplayer.ui.views.SimpleAnimationListener;
import biz.valnonix.mdplayer.ui.views.SimpleDividerItemDecoration;
import biz.valnonix.mdplayer.ui.views.imagepager.CyclicViewPager;
import biz.valnonix.mdplayer.ui.views.imagepager.DepthPageTransformer;
import biz.valnonix.mdplayer.ui.views.imagepager.ImageSlidePagerAdapter;
import biz.valnonix.utils.DisposableCollector;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;

public class PlaybackFragment extends AbstractLibraryFragment implements BackPressedListener,
        PlaybackServiceConnectionListener, BackStackChangedListener {

    /**
     * Which way switchTrack moves the cyclic cover pager: FORWARD calls next() and BACKWARD calls
     * prev().
     */
    public enum Direction {
        FORWARD,
        BACKWARD
    }

    /**
     * Used as the back-stack name when this screen adds the add-to-playlist, settings or about
     * fragment.
     */
    private static final String TAG = PlaybackFragment.class.getSimpleName();
    /**
     * Argument keys read in onCreateView. Each newInstance overload writes a different subset of
     * them, and a missing key falls back to 0 or false.
     */
    private static final String IS_FROM_DIALOG = "is_from_dialog";
    private static final String PLAY_BACK_ITEM_POSITION = "play_back_item_position";
    private static final String IS_FROM_LIBRARY = "is_from_library";
    private static final String IS_FROM_SEARCH = "is_from_search";
    private static final String SHOW_PLAYBACK_ANIM = "show_playback_anim";
    private static final String REVERSE_REVEAL_ANIMATE_KEY = "reverse_reveal_animate_key";
    private static final String SLIDE_COVER_ID = "slide_cover_id";

    LinearLayout fabLinLayout;
    /**
     * Equals PROGRESS_BAR_MULTIPLIER, so seek bar progress is the position in thousandths of the
     * duration. calculateUITrackProgress maps a position onto 0..1000, and onProgressChanged maps
     * 0..1000 back to a position.
     */
    private static final int PROGRESS_BAR_MAX = 1000;
    private static final long PROGRESS_BAR_MULTIPLIER = 1000L;
    /**
     * Delays and durations, in milliseconds, for the drive-mode switch, the pause/play icon swap
     * and the entry animations of the controls and track info.
     */
    private static final int SWITCH_DRIVE_MODE_DELAY = 50;
    private static final int UPDATE_PAUSE_PLAY_DELAY = 300;
    private static final int CONTROL_BUTTONS_ANIMATOR_DELAY = 100;
    private static final int CONTROL_BUTTONS_ANIMATOR_DURATION = 400;
    private static final int TRACK_INFO_ANIMATOR_DELAY = 300;
    private static final int TRACK_INFO_ANIMATOR_DURATION = 300;
    private static final int TRANSLATION_Y = 0;
    private static final int ANIMATION_DURATION = 300;
    private static final int ANIMATION_ALPHA_START = 0;
    private static final int ANIMATION_ALPHA_END = 1;
    private static final int TOOLBAR_ANIMATION_DURATION = 200;
    private static final float TOOLBAR_ALPHA_VERT = 1.0f;
    private static final float TOOLBAR_ALPHA_LANDSCAPE = 0.0f;
    /**
     * Divisor that turns TrackInfo.getBitRate() into the number shown beside the
     * kilobits-per-second label. For example, 320000 becomes 320.
     */
    private static final int TRACK_INFO_BITRATE_MULTIPLIER = 1000;
    private static final long DELAY_REVERSE_REVEAL_ANIMATION_START = 10;
    private static final int TRACK_COVER_OFFSCREEN_LIMIT = 2;

    /**
     * Codes understood by mMessageHandler. SHOW_PROGRESS refreshes the seek bar and reschedules
     * itself. NEXT_TRACK and PREV_TRACK vibrate and then start FAST_FORWARD or REWIND, which
     * repeat every 300 ms until removed. They are public, and the handler itself is passed to the
     * forward and rewind touch listeners.
     */
    public static final int MESSAGE_NEXT_TRACK = 2;
    public static final int MESSAGE_SHOW_PROGRESS = 1;
    public static final int MESSAGE_FAST_FORWARD = 3;
    public static final int MESSAGE_PREV_TRACK = 4;
    public static final int MESSAGE_REWIND = 5;

    /**
     * Singleton source of the current playback list and track list. Wherever the queue is handed
     * to an adapter, this class first takes the playback list's monitor.
     */
    private final PlaybackManager mPlaybackManager = PlaybackManager.getInstance();
    private TrackListTab mTrackListTab;
    /**
     * Holds the fragment only weakly. blockViews removes the four seek codes from it, and onPause
     * removes the progress code.
     */
    private final Handler mMessageHandler = new MessageHandler(this);

    private PlaybackService mPlaybackService;
    private TrackInfoView mTrackInfoView;
    private View.OnTouchListener mFfwdListener;
    private View.OnTouchListener mRewindListener;
    private ImageSlidePagerAdapter mPagerAdapter;
    private FloatingActionButton mFAB;
    private AppBarLayout mAppBarLayout;
    private ScrollInHeaderBehavior mAppBarBehavior;
    /**
     * Plain handler for postDelayed tasks. It is created with the fragment, so it runs on the
     * looper of the thread that constructs the fragment.
     */
    private Handler mHandler = new Handler();
    private View mRevealView;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is set,
     * isTrackTimeAvailable reports false, so the progress tick does not move the thumb under the
     * user's finger.
     */
    private boolean mSeekDragging = false;
    /**
     * True while a cover is being dragged or the seek bar is held, and doBack ignores back presses
     * while it is set. Every change to it comes together with a matching blockViews call.
     */
    private boolean mBlockActions = false;
    /**
     * Queue row to scroll to when the portrait entry animation runs, taken from the
     * PLAY_BACK_ITEM_POSITION argument.
     */
    private int mItemPosition = 0;
    private boolean mLandscape;
    private boolean mShowAnimation = false;
    private boolean mIsReverseAnimate = false;
    private boolean mIsFromLibrary = false;
    private boolean mIsFromDialog = false;
    private boolean mIsFromSearch = false;
    private View mOverlayLayout;
    /**
     * Lets setTracksToPagerAdapter reload the cover pager once for a fragment created without
     * arguments.
     */
    private boolean mIsFirstFragmentAttachment = true;


    @BindView(R.id.seek_bar_progress)
    SeekBar mProgressBar;
    @BindView(R.id.layout_controls_buttons)
    ViewGroup mControlButtonsLayout;
    @BindView(R.id.player_info_track)
    View mTrackInfoLayout;
    @BindView(R.id.text_track_title)
    TextView mTrackTitle;
    @BindView(R.id.text_track_artist)
    TextView mTrackArtist;
    @BindView(R.id.btn_pause_playback_fragment)
    ImageButton mPlayPauseButton;
    @BindView(R.id.btn_shuffle_playback_fragment)
    ImageButton mShuffleButton;
    @BindView(R.id.btn_rew_playback_fragment)
    ImageButton mRewButton;
    @BindView(R.id.btn_ffwd_playback_fragment)
    ImageButton mFfwdButton;
    @BindView(R.id.btn_repeat_playback_fragment)
    ImageButton mRepeatButton;
    @BindView(R.id.btn_favorite_playback_fragment)
    ImageButton mFavoriteButton;
    @BindView(R.id.btn_add_to_playlist_playback_fragment)
    ImageButton mAddToPlaylistButton;
    @BindView(R.id.image_track_cover_playback_fragment)
    LockableViewPager mTrackCoverPager;
    @BindView(R.id.tv_current_position)
    TextView tvCurrentPosition;
    @BindView(R.id.tv_track_duration)
    TextView tvTrackDuration;

    private Toolbar mToolbar;

    private CyclicViewPager.PageChangeListener mTrackCoverPagerListener;
    /**
     * Counts PLAYBACK_STATE_CHANGED broadcasts handled for a fragment opened from a dialog. The
     * pager is reloaded on the first two, after which the count and mIsFromDialog are reset.
     */
    private int mCountBroadcastsPlaybackStateChanged = 0;

    /**
     * Queue list panel. It builds its own layout with a centring smooth scroller, a sliding fast
     * scroller and a TracksListCurrentAdapter, and turns row taps into TO_PLAY_POS broadcasts. The
     * outer fragment owns it and reaches its fields directly.
     */
    private class TrackListTab implements View.OnClickListener {

        private static final int FAST_SCROLLER_SHOWN_DURATION = 150;
        private static final int FAST_SCROLLER_NOT_SHOWN_DURATION = 500;
        private static final int DELAY_SHOWN = 0;
        private static final int DELAY_NOT_SHOWN = 2000;
        private static final int PORTRAIT_VIEW_ANIMATION_DURATION = 800;
        private static final int PORTRAIT_VIEW_ANIMATION_DELAY = 50;

        private final LinearLayoutManager mLayoutManager;
        private final RecyclerView mContentView;
        private final RecyclerViewFastScroller mFastScroller;
        private final TracksListCurrentAdapter mAdapter;
        private final DisposableCollector mDisposableCollector;
        final View mEmptyView;
        private final Context mContext;
        private final View rootView;

        TrackListTab(Context context, DisposableCollector disposableCollector) {
            rootView = View.inflate(context, R.layout.view_info_current_track_list, null);
            mDisposableCollector = disposableCollector;
            mContentView = (RecyclerView) rootView.findViewById(android.R.id.list);
            mContentView.setHasFixedSize(true);
            if (MDPlayerApplication.isVersionCodeLollipop()) {
                mContentView.setTransitionName("mContentView");
            }
            // Overrides smooth scrolling so the target row ends up centred in the list instead of
            // merely brought into view.
            mLayoutManager = new LinearLayoutManager(getActivity()) {
                @Override
                public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                    RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
                    smoothScroller.setTargetPosition(position);
                    startSmoothScroll(smoothScroller);
                }

                class CenterSmoothScroller extends LinearSmoothScroller {
                    CenterSmoothScroller(Context context) {
                        super(context);
                    }

                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                        // Returns the shift that lines up the two centres, ignoring
                        // snapPreference. For example, a row spanning 100..200 (centre 150) in a
                        // box spanning 0..1000 (centre 500) gives 500 - 150 = 350.
                        int viewCenter = (viewEnd - viewStart) / 2 + viewStart;
                        int boxCenter = (boxEnd - boxStart) / 2 + boxStart;
                        return boxCenter - viewCenter;
                    }
                }
            };
            mLayoutManager.setSmoothScrollbarEnabled(true);
            mContentView.setLayoutManager(mLayoutManager);
            mContentView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

            mEmptyView = rootView.findViewById(android.R.id.empty);
            TextView emptyViewTitle = mEmptyView.findViewById(android.R.id.text1);
            emptyViewTitle.setText(R.string.current_playlist_empty);

            mFastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fastscroller);
            mFastScroller.setRecyclerView(mContentView);
            mFastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);
            // Starts the fast scroller pushed sideways by a fifth of the second value from
            // MiscUtils.getScreenSize(). onInteract slides it back to 0 when shown and out to this
            // offset again when hidden.
            mFastScroller.setX(MiscUtils.getScreenSize()[1] / 5);

            mFastScroller.setScrollerInteract(new RecyclerViewFastScroller.OnFastScrollerInteract() {
                @Override
                public void onInteract(final boolean isShow) {
                    // Showing runs at once with a 150 ms slide. Hiding waits 2000 ms and then
                    // slides over 500 ms, so the scroller stays on screen for a while after the
                    // user lets go.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mFastScroller.animate()
                                    .translationX(isShow ? 0 : MiscUtils.getScreenSize()[1] / 5)
                                    .setDuration(isShow ? FAST_SCROLLER_SHOWN_DURATION : FAST_SCROLLER_NOT_SHOWN_DURATION)
                                    .start();
                        }
                    }, isShow ? DELAY_SHOWN : DELAY_NOT_SHOWN);
                }
            });

            mContext = context;
            mAdapter = new TracksListCurrentAdapter(mContext, mDisposableCollector);
            mContentView.setAdapter(mAdapter);
            mFastScroller.setCursorRecyclerAdapter(mAdapter);

            mAdapter.setOnClickListener(this);

            // Seeds the adapter with the current queue while holding the playback list's monitor,
            // the same lock taken everywhere else the queue is handed to an adapter.
            AbstractPlaybackList playList = mPlaybackManager.getCurrentPlaybackList();
            synchronized (mPlaybackManager.getCurrentPlaybackList()) {
                mAdapter.setTracks(playList.getCurrentPlayList());
            }
        }

        @Override
        public void onClick(View v) {
            // The tapped row's adapter position is used as the queue index. The manager's list
            // moves there first, and then the broadcast asks for that position to play, with
            // is_playing set to true.
            int playPosition = mContentView.getChildAdapterPosition(v);
            mPlaybackManager.getCurrentPlaybackList().moveToPos(playPosition);
            sendBroadcastToPlayPos(playPosition);
        }

        public TracksListCurrentAdapter getAdapter() {
            return mAdapter;
        }

        void updateTracksView() {
            mAdapter.notifyCurrentTrackChanged();
        }

        View getRootView() {
            // Returns the list's parent inside the inflated layout. initViews adds this view into
            // the panel container.
            return (View) mContentView.getParent();
        }

        private void sendBroadcastToPlayPos(int position) {
            Intent intent = new Intent("biz.valnonix.mdplayer.TO_PLAY_POS");
            intent.putExtra("play_pos", position);
            intent.putExtra("is_playing", true);
            mContext.sendBroadcast(intent);
        }

        RecyclerView getContentView() {
            return mContentView;
        }

        private void animateLandOrientationView() {
            updateTrackInfo();
        }

        /**
         * Action for the FAB. A negative play position means there is no current track, so it
         * returns early. Otherwise it centres the current row and collapses the app bar with
         * animation.
         */
        private void scrollToCurrentPlayPos() {
            int currentTrackPos = mPlaybackManager.getCurrentPlaybackList().getPlayPos();
            if (currentTrackPos < 0) {
                return;
            }
            mLayoutManager.smoothScrollToPosition(mContentView, null, currentTrackPos);
            mAppBarLayout.setExpanded(false, true);
        }

        /**
         * Portrait entry animation. It first jumps the list to itemPosition when that is not past
         * the item count. It then animates the panel's top margin to the controls-layout height
         * over 800 ms, starting after 50 ms. When the animation starts, the app bar expands and
         * the offset listener is registered, and that listener lifts the touch lock once the bar
         * reports offset 0.
         */
        private void animatePortraitOrientationView(int itemPosition) {
            if (itemPosition <= mAdapter.getItemCount()) {
                mLayoutManager.scrollToPosition(itemPosition);
            }

            ValueAnimator mAnimatorLinLayout = ValueAnimator.ofInt(getResources().getDimensionPixelSize(R.dimen.playback_controls_layout_height));
            mAnimatorLinLayout.setDuration(PORTRAIT_VIEW_ANIMATION_DURATION);
            mAnimatorLinLayout.setStartDelay(PORTRAIT_VIEW_ANIMATION_DELAY);
            mAnimatorLinLayout.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame writes the current animated value as the top margin. The cast
                    // requires the panel's layout params to be RelativeLayout params.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
                    params.setMargins(0, (Integer) valueAnimator.getAnimatedValue(), 0, 0);
                    rootView.setLayoutParams(params);
                }
            });

            mAnimatorLinLayout.addListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (!mLandscape) {
                        mAppBarLayout.setExpanded(true, true);
                        mAppBarLayout.addOnOffsetChangedListener(mAppBarLayoutOffsetChangedListener);
                    }
                }
            });
            mAnimatorLinLayout.start();
            // Rebuilds the options menu so the track-info item reflects the new layout.
            getActivity().invalidateOptionsMenu();
        }
    }

    @OnClick(R.id.btn_pause_playback_fragment)
    @SuppressWarnings("unused")
    void onPlayPauseButtonClick() {
        doPauseResume();
    }

    /**
     * The favorite, shuffle and repeat toggles do nothing until the service is connected. After a
     * toggle, the matching icon is redrawn from the new state.
     */
    @OnClick(R.id.btn_favorite_playback_fragment)
    void onFavoriteButtonClick() {
        if (null != mPlaybackService) {
            mPlaybackService.toggleFavorite();
            updateFavorite();
        }
    }

    @OnClick(R.id.btn_shuffle_playback_fragment)
    void onShuffleButtonClick() {
        if (null != mPlaybackService) {
            mPlaybackService.toggleShuffle();
            updateShuffle();
        }
    }

    @OnClick(R.id.btn_repeat_playback_fragment)
    void onRepeatButtonClick() {
        if (null != mPlaybackService) {
            mPlaybackService.toggleRepeat();
            updateRepeat();
        }
    }

    /**
     * Opens the add-to-playlist screen only when the prepared track and the list's current track
     * are both present and have the same id. An empty or missing list, no service, or any mismatch
     * shows a toast instead. This way the screen only ever receives the track on display.
     */
    @OnClick(R.id.btn_add_to_playlist_playback_fragment)
    void switchToAddToPlayListFragment() {
        final int action = FragmentTransaction.TRANSIT_FRAGMENT_OPEN;

        AbstractPlaybackList playList = mPlaybackManager.getCurrentPlaybackList();
        if (playList == null || playList.isEmpty() || mPlaybackService == null || mPlaybackService.getPreparedTrackInfo() == null
                || playList.getCurrentTrackInfo() == null || playList.getCurrentTrackInfo().getId() != mPlaybackService.getPreparedTrackInfo().getId()) {
            ToastUtils.makeToast(getString(R.string.unable_to_add_track_to_playlist));
            return;
        }

        long trackId = mPlaybackService.getPreparedTrackInfo().getId();
        AddToPlayListFragment fragment = AddToPlayListFragment.newInstance(trackId);
        MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, fragment, action);
    }

    /**
     * Leaves getArguments() null, which lets setTracksToPagerAdapter reload on the first state
     * broadcast. Every other overload sets arguments, even when all of its flags are false.
     */
    public static PlaybackFragment newInstance() {
        return new PlaybackFragment();
    }

    /**
     * From search, allowBack returns true and doBack does not switch to the library.
     */
    public static PlaybackFragment newInstance(boolean isFromSearch) {
        PlaybackFragment playbackFragment = new PlaybackFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_FROM_SEARCH, isFromSearch);
        playbackFragment.setArguments(args);

        return playbackFragment;
    }

    /**
     * Used when opening from a dialog. The entry animation, if requested, scrolls to itemPosition,
     * and the first two state broadcasts reload the pager.
     */
    public static PlaybackFragment newInstance(boolean showAnim, boolean isFromDialog, int itemPosition) {
        PlaybackFragment playbackFragment = new PlaybackFragment();
        Bundle args = new Bundle();
        args.putInt(PLAY_BACK_ITEM_POSITION, itemPosition);
        args.putBoolean(SHOW_PLAYBACK_ANIM, showAnim);
        args.putBoolean(IS_FROM_DIALOG, isFromDialog);
        playbackFragment.setArguments(args);

        return playbackFragment;
    }

    /**
     * Used when opening from the library. The next state broadcast reloads the pager once.
     */
    public static PlaybackFragment newInstance(boolean showAnim, int itemPosition, String slideId, boolean isFromLibrary) {
        PlaybackFragment playbackFragment = new PlaybackFragment();
        Bundle args = new Bundle();
        args.putInt(PLAY_BACK_ITEM_POSITION, itemPosition);
        args.putBoolean(SHOW_PLAYBACK_ANIM, showAnim);
        args.putString(SLIDE_COVER_ID, slideId);
        args.putBoolean(IS_FROM_LIBRARY, isFromLibrary);
        playbackFragment.setArguments(args);

        return playbackFragment;
    }

    /**
     * Like the library variant, but reverseReveal makes onViewCreated play the reverse reveal on
     * Lollipop and later. onActivityCreated then skips the portrait entry animation.
     */
    public static PlaybackFragment newInstance(boolean showAnim, int itemPosition, boolean reverseReveal, boolean isFromLibrary) {
        PlaybackFragment playbackFragment = new PlaybackFragment();
        Bundle args = new Bundle();
        args.putInt(PLAY_BACK_ITEM_POSITION, itemPosition);
        args.putBoolean(SHOW_PLAYBACK_ANIM, showAnim);
        args.putBoolean(REVERSE_REVEAL_ANIMATE_KEY, reverseReveal);
        args.putBoolean(IS_FROM_LIBRARY, isFromLibrary);
        playbackFragment.setArguments(args);
        return playbackFragment;
    }

    /**
     * Decides whether a PLAYBACK_STATE_CHANGED broadcast should reload the cover pager's track
     * ids. At most one branch reloads per call: the first broadcast after opening from the
     * library, the first two after opening from a dialog, or the first for a fragment without
     * arguments. Each case clears its own flag, so later broadcasts leave the ids alone.
     */
    private void setTracksToPagerAdapter() {
        AbstractPlaybackList playList = mPlaybackManager.getCurrentPlaybackList();
        if (mIsFromLibrary) {
            synchronized (mPlaybackManager.getCurrentPlaybackList()) {
                mPagerAdapter.setTrackIds(playList.getCurrentPlayList());
            }
            mIsFromLibrary = false;
        } else {
            // Example: after opening from a dialog, the first broadcast reloads and sets the count
            // to 1. The second reloads, reaches 2, and resets both the count and the flag.
            if (mIsFromDialog && mCountBroadcastsPlaybackStateChanged < 2) {
                mCountBroadcastsPlaybackStateChanged++;
                synchronized (mPlaybackManager.getCurrentPlaybackList()) {
                    mPagerAdapter.setTrackIds(playList.getCurrentPlayList());
                }
                if (mCountBroadcastsPlaybackStateChanged == 2) {
                    mIsFromDialog = false;
                    mCountBroadcastsPlaybackStateChanged = 0;
                }
            } else {
                if (getArguments() == null && mIsFirstFragmentAttachment) {
                    synchronized (mPlaybackManager.getCurrentPlaybackList()) {
                        mPagerAdapter.setTrackIds(playList.getCurrentPlayList());
                    }
                    mIsFirstFragmentAttachment = false;
                }
            }
        }
    }

    /**
     * Adopts whatever adapter the pager already has, loads the queue into it, and jumps to the
     * play position without animation. Once mPagerAdapter is set, as initTrackCoverPager does
     * during onCreateView, it does nothing.
     */
    private void initPagerAdapterIfNull() {
        if (mPagerAdapter == null) {
            mPagerAdapter = (ImageSlidePagerAdapter) mTrackCoverPager.getAdapter();
            AbstractPlaybackList playList = mPlaybackManager.getCurrentPlaybackList();
            synchronized (mPlaybackManager.getCurrentPlaybackList()) {
                mPagerAdapter.setTrackIds(playList.getCurrentPlayList());
            }
            mTrackCoverPager.setCurrentItem(playList.getPlayPos(), false);
        }
    }

    private void refreshTrackList() {
        if (mTrackListTab != null) {
            mTrackListTab.updateTracksView();
        }
    }

    /**
     * Replaces the list adapter's tracks with the current queue. The lighter refreshTrackList only
     * signals a change of the current track.
     */
    private void refreshTrackListContent() {
        if (mTrackListTab == null) return;

        AbstractPlaybackList playList = mPlaybackManager.getCurrentPlaybackList();
        synchronized (mPlaybackManager.getCurrentPlaybackList()) {
            mTrackListTab.getAdapter().setTracks(playList.getCurrentPlayList());
        }
    }

    /**
     * Full pager rebuild. The transformer and page listener are removed first, so the jump to the
     * play position neither runs a depth transform nor broadcasts TO_PLAY_POS. Both are then
     * restored, with the transformer coming back through a posted task.
     */
    private void refreshTrackCoverPager() {
        mTrackCoverPager.setPageTransformer(false, null);
        mTrackCoverPager.removeOnPageChangeListener(mTrackCoverPagerListener);

        initPagerAdapterIfNull();
        AbstractPlaybackList playList = mPlaybackManager.getCurrentPlaybackList();
        synchronized (mPlaybackManager.getCurrentPlaybackList()) {
            mPagerAdapter.setTrackIds(playList.getCurrentPlayList());
        }
        mTrackCoverPager.setCurrentItem(playList.getPlayPos(), false);

        setTrackCoverPagerTransformer();
        mTrackCoverPager.addOnPageChangeListener(mTrackCoverPagerListener);
    }

    @Override
    public void onServiceConnected(PlaybackService playbackService) {
        // Stored even when the fragment is not resumed, so later lifecycle calls find it. onResume
        // also fetches it from the activity.
        mPlaybackService = playbackService;

        // UI elements can be updated only when the fragment is resumed
        if (isResumed()) {
            updateControlsView();
            updatePagerWithoutCallbacks();
            mTrackInfoView.update(mPlaybackService.getPreparedTrackInfo());
        }
    }

    @Override
    public void onServiceDisconnected() {
        mPlaybackService = null;
    }

    /**
     * Registered when the portrait entry animation starts. Once the app bar is fully expanded
     * (offset 0), it lifts the activity's touch lock and lets the cover pager take touches again,
     * ending the lock set in onActivityCreated.
     */
    private final AppBarLayout.OnOffsetChangedListener mAppBarLayoutOffsetChangedListener =
            (AppBarLayout appBarLayout, int verticalOffset) -> {
                if (verticalOffset == 0) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainFragmentHolderActivity) {
                        ((MainFragmentHolderActivity) activity).enableTouchScreenLock(false);
                    }

                    disableTrackCoverTouch(false);
                }
            };

    /**
     * Used for broadcasts. It animates to the play position with the depth transformer kept, and
     * detaches the page listener around the call so this programmatic move is not sent back as a
     * TO_PLAY_POS request. It does nothing when the pager is already there.
     */
    private void updatePagerWithTransformer() {
        if (mTrackCoverPager.getCurrentItem() != mPlaybackManager.getCurrentPlaybackList().getPlayPos()) {
            mTrackCoverPager.removeOnPageChangeListener(mTrackCoverPagerListener);
            mTrackCoverPager.setCurrentItem(mPlaybackManager.getCurrentPlaybackList().getPlayPos(), true);
            mTrackCoverPager.addOnPageChangeListener(mTrackCoverPagerListener);
        }
    }

    /**
     * Same move as updatePagerWithTransformer but with the transformer removed for the jump. In
     * portrait, the transformer is re-added afterwards through a posted task.
     */
    private void updatePagerWithoutCallbacks() {
        if (mTrackCoverPager.getCurrentItem() != mPlaybackManager.getCurrentPlaybackList().getPlayPos()) {
            mTrackCoverPager.removeOnPageChangeListener(mTrackCoverPagerListener);
            mTrackCoverPager.setPageTransformer(false, null);
            mTrackCoverPager.setCurrentItem(mPlaybackManager.getCurrentPlaybackList().getPlayPos(), true);
            mTrackCoverPager.addOnPageChangeListener(mTrackCoverPagerListener);
            setTrackCoverPagerTransformer();
        }
    }

    /**
     * Registered only between onResume and onPause.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // State changes are ignored until the service is known. Track ids are reloaded before
            // the page moves, so the target position exists in the adapter. Then the blocked
            // controls and cover touch are released; this is where touch comes back on after the
            // pager's changePage task turned it off.
            if ("biz.valnonix.mdplayer.PLAYBACK_STATE_CHANGED".equals(intent.getAction())) {
                if (mPlaybackService == null) {
                    return;
                }
                setTracksToPagerAdapter();
                updatePagerWithTransformer();
                mBlockActions = false;
                blockViews(false);
                mTrackCoverPager.setTouchEnabled(true);
                updateControlsView();
                refreshTrackList();
                mTrackInfoView.update(mPlaybackService.getPreparedTrackInfo());
            } else if ("biz.valnonix.mdplayer.PLAYBACK_QUEUE_CHANGED".equals(intent.getAction())) {
                refreshTrackCoverPager();
                if (mPlaybackService != null) {
                    updateControlsView();
                }
                refreshTrackListContent();
            } else if ("biz.valnonix.mdplayer.DATABASE_TRACKS_DELETED".equals(intent.getAction())) {
                initPagerAdapterIfNull();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playback, container, false);

        // Binding must come before initViews, which uses bound views such as mControlButtonsLayout
        // and mTrackCoverPager. Argument flags are read only after the views are built. Of the
        // fields set here, initViews depends only on mLandscape, which is set just before it.
        ButterKnife.bind(this, rootView);

        mLandscape = false;

        initViews(rootView);
        Bundle args = getArguments();
        if (args != null) {
            mItemPosition = args.getInt(PLAY_BACK_ITEM_POSITION);
            mShowAnimation = args.getBoolean(SHOW_PLAYBACK_ANIM, false);
            mIsReverseAnimate = args.getBoolean(REVERSE_REVEAL_ANIMATE_KEY, false);
            mIsFromLibrary = args.getBoolean(IS_FROM_LIBRARY, false);
            mIsFromDialog = args.getBoolean(IS_FROM_DIALOG, false);
            mIsFromSearch = args.getBoolean(IS_FROM_SEARCH, false);
        }

        mOverlayLayout = rootView.findViewById(R.id.playback_overlay_controller);

        // Clears any block. At this point the forward and rewind listeners are still null, so the
        // buttons get no touch listener until onViewCreated attaches them.
        mBlockActions = false;
        blockViews(false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRevealView = view.findViewById(R.id.reveal_overlay);
        final AnimationDrawable nextDrawable = getAnimDrawable(mFfwdButton);
        final AnimationDrawable previousDrawable = getAnimDrawable(mRewButton);

        // Each touch listener is given mMessageHandler and the pager, and on touch it starts the
        // button's frame animation.
        mFfwdListener = new ForwardViewOnTouchListener(mMessageHandler, mTrackCoverPager) {
            @Override
            protected void processOnTouch() {
                prepareAnimDrawableAndStartAnimation(nextDrawable);
            }
        };

        mRewindListener = new RewindViewOnTouchListener(mMessageHandler, mTrackCoverPager) {
            @Override
            protected void processOnTouch() {
                prepareAnimDrawableAndStartAnimation(previousDrawable);
            }
        };

        mFfwdButton.setOnTouchListener(mFfwdListener);
        mRewButton.setOnTouchListener(mRewindListener);
        mProgressBar.setOnSeekBarChangeListener(mSeekListener);
        // The seek bar range matches PROGRESS_BAR_MULTIPLIER, so progress values are thousandths
        // of the duration.
        mProgressBar.setMax(PROGRESS_BAR_MAX);
        // The cast assumes the host is a MainFragmentHolderActivity. Its bottom panel controller
        // receives this screen's scroll-aware delegate.
        MainFragmentHolderActivity activity = (MainFragmentHolderActivity) getActivity();
        RecyclerScrollAwareDelegate scrollAwareDelegate =
                (RecyclerScrollAwareDelegate) view.findViewById(R.id.recycler_scroll_aware_delegate);
        activity.getBottomPanelController().setRecyclerScrollAwareDelegate(scrollAwareDelegate);
        // The reverse reveal plays when the fragment is created with REVERSE_REVEAL_ANIMATE_KEY,
        // or after settings has set mIsReverseAnimate and arguments did not overwrite it.
        if (mIsReverseAnimate && MDPlayerApplication.isVersionCodeLollipop()) {
            startRevealReverseSettingsAnimation(mRevealView, DELAY_REVERSE_REVEAL_ANIMATION_START, mToolbar);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        MainFragmentHolderActivity activity = (MainFragmentHolderActivity) getActivity();
        activity.setActionBarTitle("");
        activity.setUpIndicatorEnabled(true);

        // On the entry animation path, the activity's touch lock stays on, the cover ignores
        // touches, and the FAB is hidden while the controls slide in and the list margin grows.
        // The app bar offset listener releases the lock when the bar is fully expanded. Without
        // the animation, the final layout is applied at once.
        if (!mLandscape) {
            if (mShowAnimation && !mIsReverseAnimate) {
                ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(true);
                mTrackListTab.animatePortraitOrientationView(mItemPosition);
                mOverlayLayout.setVisibility(View.GONE);
                disableTrackCoverTouch(true);
                showControlButtonsAnimation();
                mFAB.hide();
            } else {
                ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(false);
                disablePortraitAnimation();
            }
        } else {
            mTrackListTab.animateLandOrientationView();
        }
    }

    /**
     * The controls drop in from above, animating translation from minus their height to 0 over 400
     * ms after a 100 ms delay. They become visible at the start and reveal the seek bar at the
     * end. The track info rises from its own height to 0 over 300 ms after a 300 ms delay.
     */
    private void showControlButtonsAnimation() {
        int controlButtonsHeight = getResources().getDimensionPixelSize(R.dimen.playback_controls_layout_height);
        mControlButtonsLayout.setY(-controlButtonsHeight);
        ObjectAnimator animator = ObjectAnimator.ofFloat(mControlButtonsLayout,
                "translationY", -controlButtonsHeight, TRANSLATION_Y);

        animator.setStartDelay(CONTROL_BUTTONS_ANIMATOR_DELAY);
        animator.setDuration(CONTROL_BUTTONS_ANIMATOR_DURATION);
        animator.addListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mControlButtonsLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });
        animator.start();
        int trackInfoHeight = getResources().getDimensionPixelSize(R.dimen.track_info_buttons_layout_height);
        mTrackInfoLayout.setY(trackInfoHeight);
        mTrackInfoLayout.setVisibility(View.VISIBLE);
        mTrackInfoLayout.animate()
                .setStartDelay(TRACK_INFO_ANIMATOR_DELAY)
                .translationY(TRANSLATION_Y)
                .setDuration(TRACK_INFO_ANIMATOR_DURATION)
                .start();
    }

    /**
     * Builds the queue panel and the info panel before anything reads them. After the list panel
     * is added, the control buttons are raised within their parent.
     */
    private void initViews(View rootView) {
        mTrackListTab = new TrackListTab(rootView.getContext(), getDisposableCollector());
        ViewGroup container = rootView.findViewById(R.id.view_track_list_panel_container);
        container.addView(mTrackListTab.getRootView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mControlButtonsLayout.bringToFront();

        mTrackInfoView = new TrackInfoView(rootView.getContext());
        container = (ViewGroup) rootView.findViewById(R.id.view_info_panel_container);
        if (container != null) {
            container.addView(mTrackInfoView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The info panel starts hidden. It is padded by the status bar and action bar heights so
        // its content sits below the toolbar.
        mTrackInfoView.setVisibility(View.GONE);
        int statusBarHeight = MDPlayerApplication.getStatusBarHeight();
        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_size);
        mTrackInfoView.setPadding(0, statusBarHeight + actionBarHeight, 0, 0);

        mFAB = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // The FAB's coordinator behavior is removed and the button is pinned to the bottom-end
        // corner. Its visibility then comes from the dispatcher below and from onActivityCreated.
        if (mFAB != null) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mFAB.getLayoutParams();
            params.gravity = (Gravity.BOTTOM | Gravity.END);
            params.setBehavior(null);
            mFAB.setLayoutParams(params);
            mFAB.setImageResource(R.drawable.musplayer_ic_center_tracklist);
            mFAB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTrackListTab.scrollToCurrentPlayPos();
                }
            });
        }

        if (!mLandscape) {
            // mAppBarBehavior is needed by showInfoPanel and hideInfoPanel in portrait. The cast
            // requires the layout to declare a ScrollInHeaderBehavior.
            mAppBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
            mAppBarLayout.setExpanded(false, false);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
            mAppBarBehavior = (ScrollInHeaderBehavior) params.getBehavior();
        }

        // Setter order matters. update() returns early until the FAB is set, so the first real
        // check runs in setFab, after the list is attached. Setting the FAB before the
        // RecyclerView would make isCurrentTrackVisible dereference a null list. The dispatcher is
        // not kept in a field; the listeners it registers on the views keep it reachable.
        ScrollToCurrentTrackFabDispatcher scrollToCurrentTrackFabDispatcher = new ScrollToCurrentTrackFabDispatcher();
        scrollToCurrentTrackFabDispatcher.setAppBarLayout(mAppBarLayout);
        scrollToCurrentTrackFabDispatcher.setRecyclerView(mTrackListTab.getContentView());
        scrollToCurrentTrackFabDispatcher.setFab(mFAB);

        initToolbar(rootView);
        initTrackCoverPager();
    }

    private void initTrackCoverPager() {
        // Reuses an existing pager adapter if one is already set.
        if (mPagerAdapter == null) {
            mPagerAdapter = new ImageSlidePagerAdapter(getActivity());
        }
        disableTrackCoverTouch(false);
        AbstractPlaybackList playList = mPlaybackManager.getCurrentPlaybackList();

        mTrackCoverPager.setAdapter(mPagerAdapter);
        // Cover swipe handling. While dragging, the controls are blocked. When the pager settles
        // idle on a new page, a TO_PLAY_POS broadcast carrying getOriginalCurrentItem() goes out
        // after 200 ms, and any further state change before then cancels it.
        mTrackCoverPagerListener = new CyclicViewPager.PageChangeListener(mTrackCoverPager) {

            private static final int DELAY = 200;

            private final Intent intent = new Intent("biz.valnonix.mdplayer.TO_PLAY_POS");

            private final Runnable changePage = new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }
                    // After the broadcast is sent, cover touch stays off until a
                    // PLAYBACK_STATE_CHANGED broadcast turns it back on.
                    mTrackCoverPager.setTouchEnabled(false);
                }
            };

            @Override
            public void onPageScrollStateChanged(int state) {
                // The position extra is refreshed whenever the page has changed, so the shared
                // intent carries the latest page when changePage runs.
                if (pageHasChanged()) {
                    intent.putExtra("play_pos", mTrackCoverPager.getOriginalCurrentItem());
                }

                if (state == ViewPager.SCROLL_STATE_IDLE && pageHasChanged()) {
                    // We need delay here to avoid a lot of changePage messages put into the queue
                    mMessageHandler.postDelayed(changePage, DELAY);
                } else {
                    mMessageHandler.removeCallbacks(changePage);
                }

                // Settling back on the same page unblocks at once. A real page change stays
                // blocked until the state broadcast unblocks it.
                if (state == ViewPager.SCROLL_STATE_IDLE && !pageHasChanged()) {
                    mBlockActions = false;
                    blockViews(false);
                } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    mBlockActions = true;
                    blockViews(true);
                }

                // The base listener runs only after the checks above have read pageHasChanged().
                super.onPageScrollStateChanged(state);
            }
        };
        // Keeps two covers on each side of the current one alive.
        mTrackCoverPager.setOffscreenPageLimit(TRACK_COVER_OFFSCREEN_LIMIT);
        synchronized (mPlaybackManager.getCurrentPlaybackList()) {
            mPagerAdapter.setTrackIds(playList.getCurrentPlayList());
        }
        // The page is set before the listener is added, so this initial positioning is not
        // reported as a page change.
        mTrackCoverPager.setCurrentItem(playList.getPlayPos());
        mTrackCoverPager.addOnPageChangeListener(mTrackCoverPagerListener);

        setTrackCoverPagerTransformer();
    }

    @Override
    protected void initToolbar(View view) {
        // Makes this fragment's toolbar the activity's action bar, with a close-down home icon and
        // no title. The navigation click fades the toolbar to 1.0 in portrait or 0.0 in landscape
        // over 200 ms. It then runs the activity's back handling and adds the library fragment,
        // reusing one already registered under its simple class name.
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        if (MDPlayerApplication.isVersionCodeLollipop()) {
            mToolbar.setTransitionName("toolbar");
        }

        ((MainFragmentHolderActivity) getActivity()).setSupportActionBar(mToolbar);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (null != actionBar) {
            actionBar.setHomeAsUpIndicator(R.drawable.btn_navbar_close_down);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mToolbar.animate().alpha(mLandscape ? TOOLBAR_ALPHA_LANDSCAPE : TOOLBAR_ALPHA_VERT)
                        .setDuration(TOOLBAR_ANIMATION_DURATION).start();
                getMainActivity().onBackPressed();
                FragmentManager fragmentManager = getFragmentManager();
                Fragment fragment = fragmentManager.findFragmentByTag(LibraryMainViewFragment.class.getSimpleName());
                if (fragment == null) {
                    fragment = new LibraryMainViewFragment();
                }
                MiscUtils.addFragment(getFragmentManager(), PlaybackFragment.this, fragment);
            }
        });

    }

    private void setTrackCoverPagerTransformer() {
        // The transformer is applied through a post, so it attaches on a later message-loop turn,
        // after the current call has finished its jump without a transform. It is never set in
        // landscape.
        if (!mLandscape) {
            mTrackCoverPager.post(new Runnable() {
                @Override
                public void run() {
                    mTrackCoverPager.setPageTransformer(true, new DepthPageTransformer());
                }
            });
        }
    }

    private void showInfoPanel() {
        // Does nothing until mPlaybackService is set. In portrait, the app bar behavior stops
        // intercepting scrolls and calls back to hide the panel. The panel cross-fades with the
        // track info over 300 ms.
        if (mPlaybackService == null) {
            return;
        }
        // The panel's contents are refreshed before it becomes visible. The menu is invalidated at
        // once because the view is already VISIBLE by then.
        mTrackInfoView.update(mPlaybackService.getPreparedTrackInfo());

        if (!mLandscape) {
            mAppBarBehavior.setDontInterceptScroll(true);
            PlaybackFragment fragment = PlaybackFragment.this;
            mAppBarBehavior.setListener(() -> fragment.hideInfoPanel());
        }

        mTrackInfoView.setVisibility(View.VISIBLE);
        ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(mTrackInfoView, "alpha", ANIMATION_ALPHA_START, ANIMATION_ALPHA_END);
        fadeInAnimation.setDuration(ANIMATION_DURATION);
        fadeInAnimation.setInterpolator(new FastOutLinearInInterpolator());
        fadeInAnimation.start();

        ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(mTrackInfoLayout, "alpha", ANIMATION_ALPHA_END, ANIMATION_ALPHA_START);
        fadeOutAnimation.setDuration(ANIMATION_DURATION);
        fadeOutAnimation.setInterpolator(new FastOutLinearInInterpolator());
        fadeOutAnimation.addListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mTrackInfoLayout.setVisibility(View.GONE);
            }
        });
        fadeOutAnimation.start();

        getActivity().invalidateOptionsMenu();
    }

    private void hideInfoPanel() {
        // Reverses showInfoPanel. The menu is invalidated only when the fade ends, because
        // onPrepareOptionsMenu checks visibility and the view stays VISIBLE until then.
        if (!mLandscape) {
            mAppBarBehavior.setDontInterceptScroll(false);
            mAppBarBehavior.setListener(null);
        }
        ValueAnimator fadeOutAnimator = ObjectAnimator.ofFloat(mTrackInfoView, "alpha", ANIMATION_ALPHA_END, ANIMATION_ALPHA_START);
        fadeOutAnimator.setDuration(ANIMATION_DURATION);
        fadeOutAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        fadeOutAnimator.addListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mTrackInfoView.setVisibility(View.GONE);
                getActivity().invalidateOptionsMenu();
            }
        });
        fadeOutAnimator.start();

        mTrackInfoLayout.setVisibility(View.VISIBLE);
        ValueAnimator fadeInAnimator = ObjectAnimator.ofFloat(mTrackInfoLayout, "alpha", ANIMATION_ALPHA_START, ANIMATION_ALPHA_END);
        fadeInAnimator.setDuration(ANIMATION_DURATION);
        fadeInAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        fadeInAnimator.start();
    }

    private void switchToLibraryFragment() {
        // Makes the library the root fragment, reusing an existing instance found by its simple
        // class name.
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(LibraryMainViewFragment.class.getSimpleName());
        if (fragment == null) {
            fragment = new LibraryMainViewFragment();
        }
        MiscUtils.setRootFragment(getFragmentManager(), fragment, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    private void switchToDriveMode() {
        // Saves the drive-mode preference first. The root is replaced by the drive-mode screen 50
        // ms later, after the reveal animation has started on Lollipop and later.
        if (MDPlayerApplication.isVersionCodeLollipop()) {
            startRevealSettingsAnimation(mRevealView, mToolbar);
        }
        MDPlayerPreferences.saveDriveModeOn(true);
        final int action = FragmentTransaction.TRANSIT_FRAGMENT_CLOSE;

        postDelayed(() -> MiscUtils.setRootFragment(getFragmentManager(), DriveModePlaybackFragment.newInstance(), action), SWITCH_DRIVE_MODE_DELAY);
    }

    private void disablePortraitAnimation() {
        // Applies the final layout of the portrait entry animation without animating: the app bar
        // expands at once, the seek bar is shown, the list's top margin is set to the controls
        // height, and the overlay is hidden.
        if (!mLandscape) {
            mAppBarLayout.setExpanded(true, false);
        }

        mProgressBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTrackListTab.mContentView.getLayoutParams();
        params.setMargins(params.leftMargin, getResources().getDimensionPixelSize(R.dimen.playback_controls_layout_height), params.rightMargin, params.bottomMargin);
        mTrackListTab.mContentView.setLayoutParams(params);
        mOverlayLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The analytics view event is sent only on a fresh creation, not when restoring from saved
        // state.
        if (savedInstanceState == null) {
            AnalyticsEventHelper.sendItemViewEvent(R.string.ga_main_playback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for the three broadcasts and fetches the service from the activity instead of
        // waiting for onServiceConnected. When a service is present, everything is redrawn from
        // the current list and service state.
        IntentFilter iF = new IntentFilter();
        iF.addAction("biz.valnonix.mdplayer.PLAYBACK_STATE_CHANGED");
        iF.addAction("biz.valnonix.mdplayer.DATABASE_TRACKS_DELETED");
        iF.addAction("biz.valnonix.mdplayer.PLAYBACK_QUEUE_CHANGED");
        getActivity().registerReceiver(mReceiver, iF);

        mPlaybackService = ((MainFragmentHolderActivity) getActivity()).getPlaybackService();
        if (null != mPlaybackService) {
            updateControlsView();
            updatePagerWithoutCallbacks();
            refreshTrackCoverPager();
            refreshTrackListContent();
            mTrackInfoView.update(mPlaybackService.getPreparedTrackInfo());
            refreshTrackList();
        }
    }

    @Override
    public void onPause() {
        // Stops the progress tick while paused. updatePausePlay, called from onResume, restarts it
        // when playback is running.
        mMessageHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        getActivity().unregisterReceiver(mReceiver);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other menus before inflating this screen's menu.
        menu.clear();
        inflater.inflate(R.menu.playback, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        updateTrackInfoMenuItem(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is returned for every item, including the ones handled here.
        switch (item.getItemId()) {
            case R.id.action_library: {
                getMainActivity().onBackPressed();
                break;
            }
            case R.id.action_drive_mode: {
                switchToDriveMode();
                break;
            }

            case R.id.action_open_track_info: {
                    if (mTrackInfoView.getVisibility() == View.VISIBLE) {
                        hideInfoPanel();
                    }else {
                        showInfoPanel();
                }
                break;
            }
            case R.id.action_settings: {
                // Marks the reverse reveal so a view recreated on return plays it. onCreateView
                // overwrites this flag whenever the fragment has arguments.
                mIsReverseAnimate = true;
                if (MDPlayerApplication.isVersionCodeLollipop()) {
                    startRevealSettingsAnimation(mRevealView, mToolbar);
                }
                final int action = FragmentTransaction.TRANSIT_FRAGMENT_OPEN;
                MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, new SettingsMainFragment(), action);
                break;
            }
            case R.id.action_about_us: {
                final int action = FragmentTransaction.TRANSIT_NONE;
                final Fragment fragment = AppInfoFragment.newInstance();
                MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, fragment, action);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackStackPop() {
        if (MDPlayerApplication.isVersionCodeLollipop()) {
            startRevealReverseSettingsAnimation(mRevealView, DELAY_REVERSE_REVEAL_ANIMATION_START, mToolbar);
        }
    }

    private void blockViews(boolean block) {
        // Enables or disables all transport and mode buttons together, and detaches the forward
        // and rewind touch listeners while blocked. On every call, blocking or not, it also drops
        // pending next, previous, fast-forward and rewind messages, which ends a repeating seek
        // loop.
        mShuffleButton.setEnabled(!block);

        mPlayPauseButton.setEnabled(!block);
        mRepeatButton.setEnabled(!block);
        mFavoriteButton.setEnabled(!block);
        mAddToPlaylistButton.setEnabled(!block);
        mFfwdButton.setEnabled(!block);
        mFfwdButton.setOnTouchListener(block ? null : mFfwdListener);
        mRewButton.setEnabled(!block);
        mRewButton.setOnTouchListener(block ? null : mRewindListener);

        mMessageHandler.removeMessages(MESSAGE_NEXT_TRACK);
        mMessageHandler.removeMessages(MESSAGE_FAST_FORWARD);
        mMessageHandler.removeMessages(MESSAGE_PREV_TRACK);
        mMessageHandler.removeMessages(MESSAGE_REWIND);
    }

    private void doPauseResume() {
        // Toggles playback through the service and swaps the button icon right away. It does
        // nothing without a service.
        if (null != mPlaybackService) {
            mPlaybackService.playPauseLeaveForeground();
            updatePausePlayOnTouch();
        }
    }

    private void updatePausePlay() {
        // Requires a connected service; every caller checks or sets it first. When not prepared,
        // it shows the play icon at once. When playing, it starts the progress tick and swaps to
        // the pause icon after 300 ms; when paused, it stops the tick and swaps back. The delayed
        // swaps check isAdded because the fragment may be detached by then.
        if (!mPlaybackService.isPrepared()) {
            mPlayPauseButton.setBackground(getResources().getDrawable(R.drawable.play_anim_drawable));
        } else if (mPlaybackService.isPlaying()) {
            mMessageHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
            postDelayed(() -> {
                if (isAdded()) {
                    mPlayPauseButton.setBackground(getResources().getDrawable(R.drawable.pause_anim_drawable));
                }
            }, UPDATE_PAUSE_PLAY_DELAY);
        } else {
            mMessageHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
            postDelayed(() -> {
                if (isAdded()) {
                    mPlayPauseButton.setBackground(getResources().getDrawable(R.drawable.play_anim_drawable));
                }
            }, UPDATE_PAUSE_PLAY_DELAY);
        }
    }

    private void updatePausePlayOnTouch() {
        // Reads isPlaying after the toggle and starts the chosen drawable's frame animation. The
        // cast requires both drawables to be AnimationDrawable instances.
        if (mPlaybackService.isPlaying()) {
            mPlayPauseButton.setBackground(getResources().getDrawable(R.drawable.play_anim_drawable));
            ((AnimationDrawable) mPlayPauseButton.getBackground()).start();
        } else {
            mPlayPauseButton.setBackground(getResources().getDrawable(R.drawable.pause_anim_drawable));
            ((AnimationDrawable) mPlayPauseButton.getBackground()).start();
        }
    }

    private void updateRepeat() {
        // A loop mode matching none of the three cases leaves the icon as it was.
        AbstractPlaybackList playList = mPlaybackManager.getCurrentPlaybackList();
        // Loop modes: 0 - off, 1 - all, 2 - current track
        switch (playList.getLoopMode()) {
            case AbstractPlaybackList.LOOP_OFF: {
                mRepeatButton.setImageResource(R.drawable.btn_repeat_off);
                break;
            }
            case AbstractPlaybackList.LOOP_ALL: {
                mRepeatButton.setImageResource(R.drawable.btn_repeat_all);
                break;
            }
            case AbstractPlaybackList.LOOP_ONE: {
                mRepeatButton.setImageResource(R.drawable.btn_repeat_one);
                break;
            }
        }
    }

    private void updateFavorite() {
        // CUE track lists hide the button. Other lists show it, with the on icon only when the
        // prepared track is a favorite. A null track list resets the icon but leaves visibility
        // unchanged.
        TrackList trackList = mPlaybackManager.getCurrentTrackList();
        if (trackList == null) {
            mFavoriteButton.setImageResource(R.drawable.btn_favor_off);
        } else if (trackList.getType() == TrackList.Type.CUE) {
            mFavoriteButton.setVisibility(View.GONE);
        } else {
            mFavoriteButton.setVisibility(View.VISIBLE);
            if (mPlaybackService != null && mPlaybackService.getPreparedTrackInfo() != null) {
                if (mPlaybackService.getPreparedTrackInfo().isFavorite()) {
                    mFavoriteButton.setImageResource(R.drawable.btn_favor_on);
                } else {
                    mFavoriteButton.setImageResource(R.drawable.btn_favor_off);
                }
            } else {
                mFavoriteButton.setImageResource(R.drawable.btn_favor_off);
            }
        }
    }

    private void updateAddToPlaylist() {
        // Shows the on icon when any custom playlist holds the prepared track, queried through
        // DatabaseUtils on the calling thread. Without a service or a prepared track, the icon
        // keeps its previous state.
        TrackList trackList = mPlaybackManager.getCurrentTrackList();
        if (trackList == null) {
            mAddToPlaylistButton.setImageResource(R.drawable.btn_plus_off);
        } else if (trackList.getType() == TrackList.Type.CUE) {
            mAddToPlaylistButton.setVisibility(View.GONE);
        } else {
            mAddToPlaylistButton.setVisibility(View.VISIBLE);
            if (mPlaybackService == null) return;
            TrackInfo trackInfo = mPlaybackService.getPreparedTrackInfo();

            if (trackInfo == null) return;
            boolean isInAnyPlaylist = DatabaseUtils.customPlaylistContainsTrack(trackInfo.getId());
            if (isInAnyPlaylist) {
                mAddToPlaylistButton.setImageResource(R.drawable.btn_plus_on);
            } else {
                mAddToPlaylistButton.setImageResource(R.drawable.btn_plus_off);
            }
        }
    }


    private void updateShuffle() {
        // The shuffle state comes from the stored preference, not from the service.
        boolean shuffleMode = MDPlayerPreferences.getShuffleEnabled();
        mShuffleButton.setImageResource((shuffleMode ? R.drawable.btn_shuffle_on : R.drawable.btn_shuffle_off));
    }

    private void updateProgress() {
        updateProgress(getCurrentPosition());
    }

    private void updateProgress(TrackTime trackTime) {
        // Example: duration 240000 and position 60000 give 1000 * 60000 / 240000 = 250, a quarter
        // of the bar. Secondary progress is cleared every time.
        long progress = calculateUITrackProgress(trackTime.duration, trackTime.position);
        mProgressBar.setProgress((int) progress);
        mProgressBar.setSecondaryProgress(0);

        String timeStamp = MiscUtils.stringForTime(trackTime.position);
        tvCurrentPosition.setText(timeStamp);
    }

    private boolean isTrackTimeAvailable(PlaybackService playbackService, boolean isSeekDragging) {
        // False while the user drags the seek bar, so neither the tick nor updateTrackInfo
        // overwrites what the drag shows.
        return playbackService != null && playbackService.isPrepared() && !isSeekDragging;
    }

    private TrackTime getCurrentPosition() {
        // Falls back to a default TrackTime when the service is missing or unprepared, or while
        // the seek bar is being dragged.
        if (!isTrackTimeAvailable(mPlaybackService, mSeekDragging)) {
            return new TrackTime();
        }
        return new TrackTime(mPlaybackService.getDuration(),
                mPlaybackService.getCurrentPosition());
    }

    private long calculateUITrackProgress(int duration, int position) {
        // Multiplies before dividing, in long arithmetic, so small positions are not truncated to
        // 0. A zero or negative duration yields 0 instead of dividing by zero.
        if (duration > 0) {
            return (PROGRESS_BAR_MULTIPLIER * position / duration);
        }
        return 0L;
    }

    private void updateTrackInfo() {
        String trackTitle = null;
        String trackArtist = null;

        // Fills the two text lines from the prepared track according to the display option: title
        // and artist, or the file name without extension plus bit rate and codec. For example,
        // with the filename option, a bit rate of 320000 shows 320, the kbps label and then the
        // codec name. Any other option leaves both strings null, which clears both lines. Without
        // a service or a prepared track, a placeholder replaces the title.
        if (mPlaybackService == null || mPlaybackService.getPreparedTrackInfo() == null) {
            mTrackTitle.setText(R.string.no_track_loaded);
            mTrackArtist.setText(null);
        } else {
            TrackInfo trackInfo = mPlaybackService.getPreparedTrackInfo();

            MDPlayerPreferences.TrackDisplayOption displayOption = MDPlayerPreferences.getTrackDisplayOption();

            if (displayOption == MDPlayerPreferences.TrackDisplayOption.title) {
                trackTitle = trackInfo.getTitle();
                trackArtist = trackInfo.getArtist();
            } else if (displayOption == MDPlayerPreferences.TrackDisplayOption.filename) {
                trackTitle = trackInfo.getFileNameNoExtension();
                trackArtist = String.format("%d" + getString(R.string.kilobits_per_second_short) + " %s",
                        trackInfo.getBitRate() / TRACK_INFO_BITRATE_MULTIPLIER,
                        trackInfo.getCodec());
            }

            mTrackTitle.setText(trackTitle);
            mTrackArtist.setText(trackArtist);

            // The duration label updates only while track time is available, so it keeps its last
            // text during a drag.
            if (isTrackTimeAvailable(mPlaybackService, mSeekDragging)) {
                String trackDuration = MiscUtils.stringForTime(mPlaybackService.getDuration());
                tvTrackDuration.setText(trackDuration);
            }

            CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR, mTrackTitle);
            CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_LIGHT, mTrackArtist);

        }
    }

    private void updateControlsView() {
        // Redraws every control from the service and the list. Like updatePausePlay, it needs a
        // connected service.
        updatePausePlay();
        updateRepeat();
        updateTrackInfo();
        updateProgress();
        updateFavorite();
        updateAddToPlaylist();
        updateShuffle();
    }

    /**
     * Seek bar handling. Touching blocks other actions and stops the tick. Dragging previews the
     * target time in the title and artist lines. Releasing seeks, restores the text and restarts
     * the tick.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        // Last target position computed while dragging; onStopTrackingTouch seeks to it.
        private int newPosition = 0;

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            mSeekDragging = true;
            mBlockActions = true;
            blockViews(true);
            // Paging is locked while seeking, so one drag cannot also swipe covers.
            mTrackCoverPager.setPagingEnabled(false);
            mMessageHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (mPlaybackService == null || !fromUser || !mPlaybackService.isPrepared()) {
                return;
            }

            long duration = mPlaybackService.getDuration();
            // The product is computed in long before dividing, so long tracks do not overflow int.
            // Example: duration 240000 and progress 500 give 120000.
            newPosition = (int) (duration * progress / PROGRESS_BAR_MULTIPLIER);
            if (mSeekDragging) {
                SpannableString timeString = new SpannableString(MiscUtils.stringForTime(newPosition));
                CustomFontSpanner.setFontSpan(timeString, CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR);
                // While dragging, the title shows the target time and the artist line shows the
                // total duration. updateTrackInfo puts the real text back on release.
                mTrackTitle.setText(timeString);

                timeString = new SpannableString(MiscUtils.stringForTime((int) duration));
                CustomFontSpanner.setFontSpan(timeString, CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR);
                mTrackArtist.setText(timeString);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // The flags are cleared before the service check, so the controls unblock even when
            // the track is no longer prepared.
            mSeekDragging = false;
            mBlockActions = false;
            blockViews(false);
            mTrackCoverPager.setPagingEnabled(true);

            if (mPlaybackService == null || !mPlaybackService.isPrepared()) {
                return;
            }
            // The text is restored before seeking. The tick is restarted afterwards because
            // onStartTrackingTouch removed it.
            updateTrackInfo();
            mPlaybackService.seekTo(newPosition);
            updatePausePlay();
            updateProgress();
            mMessageHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
        }
    };


    @Override
    public boolean allowBack() {
        // True only for a screen opened from search.
        return mIsFromSearch;
    }

    @Override
    public void doBack() {
        // Back is ignored while actions are blocked. Otherwise the library becomes the root,
        // unless the screen was opened from search.
        if (mBlockActions) {
            return;
        }
        if (!mIsFromSearch) {
            switchToLibraryFragment();
        }
    }

    private void updateTrackInfoMenuItem(Menu menu) {
        // The track-info icon mirrors the info panel's visibility. A menu without that item is
        // left alone.
        MenuItem item = menu.findItem(R.id.action_open_track_info);
        if (null == item) {
            return;
        }
        if (mTrackInfoView.getVisibility() == View.VISIBLE) {
            item.setIcon(R.drawable.btn_track_info_on);
        } else {
            item.setIcon(R.drawable.btn_track_info_off);
        }
    }

    public static void switchTrack(Direction direction, CyclicViewPager pager) {
        // Moves the pager one page in the given direction. Any value that is neither constant gets
        // an IllegalArgumentException.
        switch (direction) {
            case FORWARD:
                pager.next();
                break;
            case BACKWARD:
                pager.prev();
                break;
            default:
                throw new IllegalArgumentException("unknown direction: " + direction);
        }
    }

    private void disableTrackCoverTouch(boolean isDisabled) {
        // The listener returns isDisabled, so when it is true every touch is consumed before the
        // pager handles it. When it is false, touches pass through.
        mTrackCoverPager.setOnTouchListener((v, event) -> isDisabled);

    }

    /**
     * Posts the task on {@link #mHandler} after the given delay.
     */
    private void postDelayed(final Runnable task, long delay) {
        mHandler.postDelayed(task, delay);
    }

    /**
     * Shows the "scroll to current track" button only while the current track is out of sight
     * and the user is not touching the list.
     */
    private static class ScrollToCurrentTrackFabDispatcher {

        /**
         * Set through the setters below. Each setter detaches its listeners from the previous view
         * before attaching them to the new one, so swapping views leaves no stale listeners
         * behind.
         */
        private AppBarLayout mAppBarLayout;
        private FloatingActionButton mFab;
        private RecyclerView mRecyclerView;
        private boolean mFingerOnPlaylist = false;

        private final RecyclerView.SimpleOnItemTouchListener mItemTouchListener = new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                // Only down, up and cancel change the finger flag. Returning false leaves all touch
                // handling to the list.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mFingerOnPlaylist = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mFingerOnPlaylist = false;
                        break;
                }
                update();
                return false;
            }
        };

        /**
         * Any scroll re-evaluates FAB visibility.
         */
        private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                update();
            }
        };

        /**
         * App bar offset changes re-evaluate FAB visibility too.
         */
        private final AppBarLayout.OnOffsetChangedListener mOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                update();
            }
        };

        public void setFab(FloatingActionButton fab) {
            mFab = fab;
            update();
        }

        void setRecyclerView(RecyclerView recyclerView) {
            if (mRecyclerView != null) {
                mRecyclerView.removeOnItemTouchListener(mItemTouchListener);
                mRecyclerView.removeOnScrollListener(mScrollListener);
            }
            mRecyclerView = recyclerView;
            if (mRecyclerView == null) {
                return;
            }
            mRecyclerView.addOnItemTouchListener(mItemTouchListener);
            mRecyclerView.addOnScrollListener(mScrollListener);
            update();
        }

        void setAppBarLayout(AppBarLayout appBarLayout) {
            if (mAppBarLayout != null) {
                mAppBarLayout.removeOnOffsetChangedListener(mOffsetChangedListener);
            }
            mAppBarLayout = appBarLayout;
            if (mAppBarLayout == null) {
                return;
            }
            mAppBarLayout.addOnOffsetChangedListener(mOffsetChangedListener);
            update();
        }

        private void update() {
            // Does nothing until a FAB is set.
            if (mFab == null) {
                return;
            }
            if (isFabVisible()) {
                mFab.show();
            } else {
                mFab.hide();
            }
        }

        private boolean isFabVisible() {
            // Example: with a non-empty queue, no finger down and the current row off screen, the
            // FAB shows. A touch, the row coming into view, or an empty queue each hides it.
            boolean isPlayListEmpty = PlaybackManager.getInstance().getCurrentPlaybackList().isEmpty();
            return !mFingerOnPlaylist && !isCurrentTrackVisible() && !isPlayListEmpty;
        }

        private boolean isCurrentTrackVisible() {
            // Finds the current track's row with a linear scan comparing track ids to adapter item
            // ids, then checks that row against the laid-out range. A missing adapter, no current
            // track, or an id that is not found all count as not visible.
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            TrackInfo currentTrack = PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrackInfo();
            if (adapter == null || currentTrack == null) {
                return false;
            }
            for (int position = 0; position < adapter.getItemCount(); position++) {
                if (currentTrack.getId() == adapter.getItemId(position)) {
                    return isRecyclerViewChildVisible(position);
                }
            }
            return false;
        }

        private boolean isRecyclerViewChildVisible(int position) {
            if (mRecyclerView == null) {
                return false;
            }
            // Example: with first visible 3 and last visible 12, row 7 is visible and row 15 is
            // not.
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            // Nothing laid out yet: treat the track as visible
            if (firstVisible < 0 || lastVisible < 0) {
                return true;
            }
            return firstVisible <= position && position <= lastVisible;
        }
    }

    /**
     * Holds the fragment through a WeakReference, so queued messages do not keep a destroyed
     * fragment in memory. If the reference has been cleared, the message is dropped.
     */
    private static class MessageHandler extends Handler {

        private static final int DELAY_MULTIPLIER = 1000;
        private final WeakReference<PlaybackFragment> mFragment;

        MessageHandler(PlaybackFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final PlaybackFragment fragment = mFragment.get();
            if (fragment == null) {
                return;
            }
            TrackTime trackTime;
            long progress, delay;

            switch (msg.what) {
                case MESSAGE_SHOW_PROGRESS: {
                    trackTime = fragment.getCurrentPosition();
                    fragment.updateProgress(trackTime);

                    if (fragment.mPlaybackService != null && fragment.mPlaybackService.isPrepared()
                            && fragment.mPlaybackService.isPlaying() && !fragment.mSeekDragging) {
                        // Delay until the position next reaches a multiple of 1000, so ticks line
                        // up with those boundaries. Example: position 12345 gives 1000 - 345 =
                        // 655. The tick reschedules only while the track is prepared, playing and
                        // not being dragged; otherwise it stops until something sends it again.
                        progress = PROGRESS_BAR_MULTIPLIER - (trackTime.position % PROGRESS_BAR_MULTIPLIER);
                        sendMessageDelayed(obtainMessage(MESSAGE_SHOW_PROGRESS), progress);
                    }
                    break;
                }
                case MESSAGE_NEXT_TRACK: {
                    // Vibrates once and starts repeated fast-forward steps 300 ms later.
                    MiscUtils.sendShortVibrate();
                    delay = 300;
                    sendMessageDelayed(obtainMessage(MESSAGE_FAST_FORWARD), delay);
                    break;
                }
                case MESSAGE_FAST_FORWARD: {
                    // Reschedules before acting, so the step repeats every 300 ms until the
                    // message is removed, as blockViews does. Each step calls fastForward and
                    // refreshes the bar.
                    delay = 300;
                    sendMessageDelayed(obtainMessage(MESSAGE_FAST_FORWARD), delay);
                    if (fragment.mPlaybackService != null) {
                        fragment.mPlaybackService.fastForward();
                        fragment.updateProgress();
                    }
                    break;
                }
                case MESSAGE_PREV_TRACK: {
                    // Vibrates once and starts repeated rewind steps 300 ms later.
                    MiscUtils.sendShortVibrate();
                    delay = 300;
                    sendMessageDelayed(obtainMessage(MESSAGE_REWIND), delay);
                    break;
                }
                case MESSAGE_REWIND: {
                    // Same repeating pattern as fast forward: reschedule first, then rewind and
                    // refresh the bar, every 300 ms until removed.
                    delay = 300;
                    sendMessageDelayed(obtainMessage(MESSAGE_REWIND), delay);

                    if (fragment.mPlaybackService != null) {
                        fragment.mPlaybackService.rewind();
                        fragment.updateProgress();
                    }
                }
            }
        }
    }
}
