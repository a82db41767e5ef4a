/*
 * Drive-mode playback screen: a pager of track covers plus large transport buttons that drive a
 * bound PlaybackService and mirror its state. Settling the pager on a new cover broadcasts the
 * chosen position after a short delay. Until the service reports a state change, buttons are
 * disabled and cover touch is off. A background HandlerThread queues timed messages, and each one
 * is run on the main thread for the once-a-second progress display and the repeating
 * fast-forward/rewind loops. Lifecycle order matters: onCreate starts the thread and handler,
 * onViewCreated wires the pager and buttons, onActivityCreated builds the action bar, and
 * onResume/onPause register and unregister the broadcast receiver and the keep-screen-on flag.
 */
package biz.valnonix.mdplayer.ui.screens.drivemode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.analytics.AnalyticsEventHelper;
import biz.valnonix.mdplayer.dialogs.DriveModeTipsDialog;
import biz.valnonix.mdplayer.listeners.ForwardViewOnTouchListener;
import biz.valnonix.mdplayer.listeners.RewindViewOnTouchListener;
import biz.valnonix.mdplayer.misc.BackPressedListener;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.PlaybackServiceConnectionListener;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.models.TrackInfo;
import biz.valnonix.mdplayer.playback.AbstractPlaybackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.BaseFragment;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.playback.PlaybackFragment;
import biz.valnonix.mdplayer.ui.views.LockableViewPager;
import biz.valnonix.mdplayer.ui.views.imagepager.CyclicViewPager;
import biz.valnonix.mdplayer.ui.views.imagepager.DepthPageTransformer;
import biz.valnonix.mdplayer.ui.views.imagepager.ImageSlidePagerAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.lang.ref.WeakReference;

public class DriveModePlaybackFragment extends BaseFragment implements BackPressedListener, PlaybackServiceConnectionListener {

    /**
     * Argument key; newInstance always stores true under it.
     */
    private final static String REVEAL_ANIMATE_KEY = "reveal_animate_key";

    /**
     * Fling limits used by PlaybackGestureListener, compared against raw pixel and
     * pixel-per-second values from the motion events.
     */
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private DriveModeTipsDialog mTipsDialog;

    /**
     * Thread whose looper backs mMessageHandler; started in onCreate and quit in onDestroy, so the
     * handler can only be used between those two calls.
     */
    private final HandlerThread mHandlerThread = new HandlerThread("DriveModePlaybackThread");
    private Handler mMessageHandler;
    private GestureDetector mGestureDetector;
    /**
     * Selects the two-line landscape track layout in updateTrackInfo and suppresses the depth page
     * transformer; onCreateView resets it to false.
     */
    private boolean mLandscape;

    private Toolbar toolbar;

    //region ButterKnife_Injects
    @BindView(R.id.image_track_cover_playback_fragment)
    LockableViewPager mTrackCoverPager;


    @BindView(R.id.btn_shuffle_playback_fragment)
    ImageButton mShuffleButton;
    @BindView(R.id.btn_rew_playback_fragment)
    ImageButton mRewButton;
    @BindView(R.id.btn_pause_playback_fragment)
    ImageButton mPlayPauseButton;
    @BindView(R.id.btn_ffwd_playback_fragment)
    ImageButton mFfwdButton;
    @BindView(R.id.btn_repeat_playback_fragment)
    ImageButton mRepeatButton;

    @BindView(R.id.text_track_title)
    TextView mTrackTitle;
    @BindView(R.id.text_track_artist)
    TextView mTrackArtist;
    @BindView(R.id.text_time_current)
    TextView mCurrentTime;

    /**
     * A play/pause tap goes straight to the service; unlike a cover tap it is not checked against
     * mBlockActions, because blockViews disables the button itself.
     */
    @OnClick(R.id.btn_pause_playback_fragment)
    void onPlayPauseButtonClick() {
        doPauseResume();
    }

    /**
     * Toggles through the service first, then reads the new state back from preferences to pick
     * the icon, so the icon follows whatever the service stored.
     */
    @OnClick(R.id.btn_shuffle_playback_fragment)
    void onShuffleButtonClick() {
        if (mPlaybackService != null) {
            mPlaybackService.toggleShuffle();
            updateShuffle();
        }
    }

    /**
     * The icon is refreshed from the current playback list's loop mode after the service toggles
     * it.
     */
    @OnClick(R.id.btn_repeat_playback_fragment)
    void onRepeatButtonClick() {
        if (mPlaybackService != null) {
            mPlaybackService.toggleRepeat();
            updateRepeat();
        }
    }

    /**
     * Cover taps are ignored while a swipe is in progress or a page change is waiting for the
     * service to confirm.
     */
    @OnClick(R.id.image_track_cover_playback_fragment)
    void onCoverPagerClick() {
        if (!mBlockActions) {
            doPauseResume();
        }
    }
    //endregion

    private PlaybackService mPlaybackService;

    private View.OnTouchListener mGestureListener;
    private View.OnTouchListener mRewindListener;
    private View.OnTouchListener mFfwdListener;

    /**
     * True from the start of a cover drag until the pager settles back on the same page or the
     * service broadcasts a state change; while set, cover taps and back presses are ignored.
     */
    private boolean mBlockActions = false;

    private CyclicViewPager.PageChangeListener mTrackCoverPagerListener;

    /**
     * Factory that sets the reveal-animation argument to true before the fragment is attached.
     */
    public static DriveModePlaybackFragment newInstance() {
        DriveModePlaybackFragment driveModeFragment = new DriveModePlaybackFragment();

        Bundle args = new Bundle();
        args.putBoolean(REVEAL_ANIMATE_KEY, true);

        driveModeFragment.setArguments(args);

        return driveModeFragment;
    }

    /**
     * Called when the service becomes available; the views are refreshed only if the fragment is
     * resumed, because otherwise onResume fetches the service and refreshes them itself.
     */
    @Override
    public void onServiceConnected(PlaybackService service) {
        mPlaybackService = service;
        if (isResumed()) {
            updateControlsView();
            updatePagerWithoutCallbacks();
        }
    }

    /**
     * Dropping the reference makes every control handler skip its service call until a new
     * connection arrives.
     */
    @Override
    public void onServiceDisconnected() {
        mPlaybackService = null;
    }

    /**
     * Manages message processing
     */
    private static class MessageHandler extends Handler {

        /**
         * DELAY_SHOW_PROGRESS is the progress tick period; DELAY_DEFAULT is both the pause before
         * a seek loop starts and the interval between seek steps.
         */
        private static final int DELAY_SHOW_PROGRESS = 1000;
        private static final int DELAY_DEFAULT = 300;

        private final Handler mMainThreadHandler;
        private final WeakReference<DriveModePlaybackFragment> mFragment;

        /**
         * Must be built while the fragment is attached, since it reads the activity's main looper;
         * only a weak reference to the fragment is kept, so queued messages do not hold the
         * fragment in memory.
         */
        MessageHandler(Looper looper, DriveModePlaybackFragment fragment) {
            super(looper);
            mFragment = new WeakReference<>(fragment);
            mMainThreadHandler = new Handler(mFragment.get().getActivity().getMainLooper());
        }

        /**
         * Messages arrive on the background thread, but every case posts its work to the main
         * thread because it touches views and the service; the follow-up message is sent from
         * there back into this handler's queue.
         */
        @Override
        public void handleMessage(Message msg) {
            final DriveModePlaybackFragment fragment = mFragment.get();
            switch (msg.what) {
                // Progress tick: refreshes the time text and, while the track plays, schedules the
                // next tick aligned to the next whole period, e.g. pos 12350 gives 1000 - 350 =
                // 650, so the next tick lands at 13000.
                case 1:
                    mMainThreadHandler.post(() -> {
                        int pos = fragment.setProgress();
                        if (fragment.mPlaybackService != null && fragment.mPlaybackService.isPrepared() && fragment.mPlaybackService.isPlaying()) {
                            Message nextMsg = obtainMessage(1);
                            sendMessageDelayed(nextMsg, DELAY_SHOW_PROGRESS - (pos % DELAY_SHOW_PROGRESS));
                        }
                    });
                    break;
                // Fast-forward start: one short vibration, then the repeating step message 3
                // begins after 300.
                case 2:
                    mMainThreadHandler.post(() -> {
                        MiscUtils.sendShortVibrate();
                        sendMessageDelayed(obtainMessage(3), DELAY_DEFAULT);
                    });
                    break;
                // Fast-forward step: it reschedules itself before seeking, so it repeats every 300
                // until something removes message 3, as blockViews does.
                case 3:
                    mMainThreadHandler.post(() -> {
                        Message nextMsg = obtainMessage(3);
                        sendMessageDelayed(nextMsg, DELAY_DEFAULT);
                        if (fragment.mPlaybackService != null) {
                            fragment.mPlaybackService.fastForward();
                        }
                        fragment.setProgress();
                    });
                    break;
                // Rewind start, mirroring message 2: vibrate once, then begin the repeating step
                // message 5.
                case 4:
                    mMainThreadHandler.post(() -> {
                        MiscUtils.sendShortVibrate();
                        sendMessageDelayed(obtainMessage(5), DELAY_DEFAULT);
                    });

                    break;
                // Rewind step: same self-rescheduling loop as message 3 but calling rewind, and it
                // stops only when message 5 is removed.
                case 5:
                    mMainThreadHandler.post(() -> {
                        Message nextMsg = obtainMessage(5);
                        sendMessageDelayed(nextMsg, DELAY_DEFAULT);
                        if (fragment.mPlaybackService != null) {
                            fragment.mPlaybackService.rewind();
                        }
                        fragment.setProgress();
                    });
                    break;
            }

        }
    }

    /**
     * Gesture detector class for playback fragment
     */
    private class PlaybackGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Only a mostly vertical downward fling opens the library. For example, moving from y 100
         * to y 300 (200 > 120) at 500 px/s with 80 px of sideways drift qualifies, while more than
         * 250 px of sideways drift rejects the gesture. The method always returns false, so the
         * fling is never reported as consumed.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    switchToLibraryFragment();
                }
            } catch (Exception ignored) {
                // Do nothing
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            doPauseResume();
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread must be started before getLooper is called, or there is no looper to build
        // the handler on.
        mHandlerThread.start();
        mMessageHandler = new MessageHandler(mHandlerThread.getLooper(), this);

        // A null state means a fresh entry rather than a recreation, so the analytics event is
        // sent only once per entry.
        if (savedInstanceState == null) {
            AnalyticsEventHelper.sendCustomEvent(R.string.ga_drive_mode_entered, null);
        }

        mGestureDetector = new GestureDetector(getActivity(), new PlaybackGestureListener());
        // Forwards the cover pager's touch events to the gesture detector; the pager gets this
        // listener in onViewCreated.
        mGestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playback_drivemode, container, false);
        ButterKnife.bind(this, rootView);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((MainFragmentHolderActivity) getActivity()).setSupportActionBar(toolbar);

        // A new view hierarchy always starts unblocked, whatever state the previous view was left
        // in.
        mBlockActions = false;
        blockViews(false);
        mLandscape = false;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The seek buttons' animation drawables are fetched once and reused on every touch that
        // starts a seek.
        final AnimationDrawable nextDrawable = getAnimDrawable(mFfwdButton);
        final AnimationDrawable previousDrawable = getAnimDrawable(mRewButton);


        // Both seek listeners get the background handler and the cover pager; when touched, each
        // only starts its button's animation here.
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

        // These are the same listener objects that blockViews detaches and reattaches while a
        // swipe is in progress.
        mFfwdButton.setOnTouchListener(mFfwdListener);

        mRewButton.setOnTouchListener(mRewindListener);

        // prepare track cover pager
        ImageSlidePagerAdapter imageSlidePagerAdapter = new ImageSlidePagerAdapter(getActivity());
        AbstractPlaybackList currentPlaybackList = PlaybackManager.getInstance().getCurrentPlaybackList();
        // Track ids are copied under the lock of the shared playback list object, so other code
        // locking the same object cannot change it mid-copy.
        synchronized (PlaybackManager.getInstance().getCurrentPlaybackList()) {
            imageSlidePagerAdapter.setTrackIds(currentPlaybackList.getCurrentPlayList());
        }
        mTrackCoverPager.setAdapter(imageSlidePagerAdapter);
        // The pager opens on the list's current play position.
        mTrackCoverPager.setCurrentItem(currentPlaybackList.getPlayPos());
        // Turns a settled swipe into a play-position request: the target position is put into a
        // broadcast intent, and it is sent 200 after the pager goes idle. Buttons stay blocked
        // until the service answers.
        mTrackCoverPagerListener = new CyclicViewPager.PageChangeListener(mTrackCoverPager) {

            private static final int DELAY = 200;

            private final Intent intent = new Intent("biz.valnonix.mdplayer.TO_PLAY_POS");

            // Sends the request and turns off pager touch so no second swipe starts before the
            // service answers; touch is turned back on when the playback-state broadcast arrives.
            private final Runnable changePage = new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }
                    mTrackCoverPager.setTouchEnabled(false);
                }
            };

            @Override
            public void onPageScrollStateChanged(int state) {
                // Records the target position whenever the page differs, so the intent already
                // carries the latest position by the time it is sent.
                if (pageHasChanged()) {
                    intent.putExtra("play_pos", mTrackCoverPager.getOriginalCurrentItem());
                }

                // Only an idle pager on a new page schedules the send; any other state, such as a
                // fresh drag within the 200 delay, cancels a pending send.
                if (state == ViewPager.SCROLL_STATE_IDLE && pageHasChanged()) {
                    mTrackCoverPager.postDelayed(changePage, DELAY);
                } else {
                    mTrackCoverPager.removeCallbacks(changePage);
                }

                // Settling back on the same page unblocks the controls right away; a drag blocks
                // them. An idle pager on a new page stays blocked until the service's state
                // broadcast.
                if (state == ViewPager.SCROLL_STATE_IDLE && !pageHasChanged()) {
                    mBlockActions = false;
                    blockViews(false);
                } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    mBlockActions = true;
                    blockViews(true);
                }
                super.onPageScrollStateChanged(state);
            }

        };

        mTrackCoverPager.addOnPageChangeListener(mTrackCoverPagerListener);
        // Keeps two pages built on each side of the current cover.
        mTrackCoverPager.setOffscreenPageLimit(2);
        mTrackCoverPager.setOnTouchListener(mGestureListener);

        // Set up after the listener and touch handling are attached.
        setTrackCoverPagerTransformer();

        ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(false);
    }

    /**
     * The transformer is applied only in portrait and is posted to the pager's queue, so it runs
     * after the current pass rather than inside it.
     */
    private void setTrackCoverPagerTransformer() {
        if (!mLandscape) {
            mTrackCoverPager.post(() -> mTrackCoverPager.setPageTransformer(true, new DepthPageTransformer()));
        }
    }

    /**
     * Skipped when detached. Otherwise the library screen is added over this fragment.
     */
    private void switchToLibraryFragment() {
        if (getActivity() == null) {
            return;
        }
        MiscUtils.addFragment(getFragmentManager(), this, new DriveModeLibraryMainViewFragment());
    }

    /**
     * Clears the saved drive-mode flag and makes the regular playback screen the root with a close
     * transition, so leaving drive mode persists across restarts.
     */
    private void closeDriveMode() {
        if (getActivity() == null) {
            return;
        }
        MDPlayerPreferences.saveDriveModeOn(false);
        MiscUtils.setRootFragment(getFragmentManager(), PlaybackFragment.newInstance(false, 0, true, true),
                FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
    }

    /**
     * The tips-shown flag is cleared when the dialog opens and set only from the cancel callback,
     * so tips shown again on the next entry unless the dialog is cancelled.
     */
    private void showTips() {
        if (getFragmentManager() == null) {
            return;
        }
        mTipsDialog = new DriveModeTipsDialog();
        mTipsDialog.show(getFragmentManager(), "tips_dialog");
        MDPlayerPreferences.saveDriveModeTipsShown(false);
        mTipsDialog.setOnCancelListener(new DriveModeTipsDialog.OnCancelListener() {
            @Override
            public void onCancel() {
                MDPlayerPreferences.saveDriveModeTipsShown(true);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hides the standard title, logo and home parts of the action bar and shows a full-size
        // custom view with the drive-mode actions instead.
        setHasOptionsMenu(true);

        MainFragmentHolderActivity activity = (MainFragmentHolderActivity) getActivity();
        activity.setUpIndicatorEnabled(false);

        //enable a custom view
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setHomeButtonEnabled(false);
        }

        View view;

        view = View.inflate(getActivity(), R.layout.action_bar_title_drivemode, null);

        View actionLibrary = view.findViewById(R.id.action_library);
        View actionClose = view.findViewById(R.id.action_close);
        View actionShowTips = view.findViewById(R.id.action_show_tips);
        ImageButton actionKeepScreenOn = view.findViewById(R.id.action_keep_screen);

        actionLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToLibraryFragment();
            }
        });
        actionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDriveMode();
            }
        });
        actionShowTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTips();
            }
        });

        // Captured as a final local so the click listener can refresh the same button's icon.
        final ImageButton finalActionKeepScreenOn = actionKeepScreenOn;
        actionKeepScreenOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips both the window flag and the saved preference from the value read here,
                // then redraws the icon, so the flag, the preference and the icon stay in step.
                if (getActivity() == null) {
                    return;
                }

                boolean keepScreenOn = MDPlayerPreferences.getDriveModeKeepScreenOn();
                if (keepScreenOn) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    ToastUtils.makeToast(R.string.keep_screen_off);
                } else {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    ToastUtils.makeToast(R.string.keep_screen_on);
                }

                MDPlayerPreferences.saveDriveModeeepScreenOn(!keepScreenOn);

                updateKeepScreenOnButton(finalActionKeepScreenOn);
            }
        });
        updateKeepScreenOnButton(actionKeepScreenOn);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        // Fills the whole action bar, centred.
        activity.getSupportActionBar().setCustomView(view, layoutParams);

        // After a recreation the tips dialog may still be showing; its cancel callback is
        // reattached instead of a second dialog being opened.
        mTipsDialog = (DriveModeTipsDialog) getFragmentManager().findFragmentByTag("tips_dialog");
        if (mTipsDialog != null) {
            mTipsDialog.setOnCancelListener(new DriveModeTipsDialog.OnCancelListener() {
                @Override
                public void onCancel() {
                    MDPlayerPreferences.saveDriveModeTipsShown(true);
                }
            });
        } else {
            // With no dialog showing, tips open automatically until they have once been cancelled.
            boolean tipsShown = MDPlayerPreferences.getDriveModeTipsShown();
            if (!tipsShown) {
                showTips();
            }
        }
    }

    /**
     * The icon is chosen from the stored preference, not from the current window flags.
     */
    private void updateKeepScreenOnButton(final ImageButton myActionKeepScreenOn) {
        boolean keepScreenOn = MDPlayerPreferences.getDriveModeKeepScreenOn();
        if (keepScreenOn) {
            myActionKeepScreenOn.setImageResource(R.drawable.btn_keep_screen_on);
        } else {
            myActionKeepScreenOn.setImageResource(R.drawable.btn_keep_screen_off);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receiver for state, queue and deleted-track broadcasts; it is registered only while
        // resumed and unregistered in onPause.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("biz.valnonix.mdplayer.PLAYBACK_STATE_CHANGED");
        intentFilter.addAction("biz.valnonix.mdplayer.DATABASE_TRACKS_DELETED");
        intentFilter.addAction("biz.valnonix.mdplayer.PLAYBACK_QUEUE_CHANGED");
        getActivity().registerReceiver(mReceiver, intentFilter);

        // The service is read from the activity on each resume, because onServiceConnected
        // refreshes views only when the fragment is already resumed.
        mPlaybackService = ((MainFragmentHolderActivity) getActivity()).getPlaybackService();

        if (mPlaybackService != null) {
            updateControlsView();
            updatePagerWithoutCallbacks();
        }
        // Reapplies the keep-screen-on flag that onPause removes.
        if (MDPlayerPreferences.getDriveModeKeepScreenOn()) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onPause() {
        // Stops the progress loop; onResume restarts it through updateControlsView when the track
        // is playing.
        mMessageHandler.removeMessages(1);
        getActivity().unregisterReceiver(mReceiver);
        // Clears the flag so the screen is kept on only while this fragment is visible.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops any messages still queued, including seek loops.
        mHandlerThread.quit();
        super.onDestroy();
    }

    /**
     * Prevent and allow buttons. Used for preventing interactions with images during swipe between them.
     *
     * @param block if true then buttons will be prevented, else buttons will be allowed
     */
    private void blockViews(boolean block) {
        // Each action button's enabled state is the inverse of block.
        mShuffleButton.setEnabled(!block);
        mPlayPauseButton.setEnabled(!block);
        mRepeatButton.setEnabled(!block);

        mFfwdButton.setEnabled(!block);
        // Detaching the touch listeners keeps the seek buttons from starting a new seek while
        // blocked.
        mFfwdButton.setOnTouchListener(block ? null : mFfwdListener);
        mRewButton.setEnabled(!block);
        mRewButton.setOnTouchListener(block ? null : mRewindListener);

        // Removing messages 2 to 5 ends any running or pending fast-forward/rewind loop, since
        // those steps only stop when their message is removed.
        mMessageHandler.removeMessages(2);
        mMessageHandler.removeMessages(3);
        mMessageHandler.removeMessages(4);
        mMessageHandler.removeMessages(5);
    }

    /**
     * Pauses or resumes playback depending on players state.
     */
    private void doPauseResume() {
        if (mPlaybackService != null) {
            // After the service toggles, the button is redrawn from the service's actual state
            // rather than from the toggle.
            mPlaybackService.playPauseStopForeground();
            updatePausePlay();
        }
    }

    private void updatePausePlay() {
        Activity activity = getActivity();

        if (activity != null && mPlaybackService != null) {
            // The icon comes from the android:src attribute of a drive-mode button style and is
            // applied as the background; resource id 0 is the fallback when the style has no src.
            final int[] srcAttr = {android.R.attr.src};
            // An unprepared player always shows the play icon, and the progress loop is left
            // untouched.
            if (!mPlaybackService.isPrepared()) {
                TypedArray ta =
                        activity.obtainStyledAttributes(R.style.MediaButton_Play_DriveMode, srcAttr);

                mPlayPauseButton.setBackgroundResource(ta.getResourceId(0, 0));
                ta.recycle();
            } else {
                //update play button
                TypedArray ta =
                        activity.obtainStyledAttributes(
                                mPlaybackService.isPlaying() ? R.style.MediaButton_Pause_DriveMode : R.style.MediaButton_Play_DriveMode, srcAttr);
                mPlayPauseButton.setBackgroundResource(ta.getResourceId(0, 0));
                ta.recycle();

                Drawable pausePlayBackground = mPlayPauseButton.getBackground();
                // Animated backgrounds are started so their transition plays.
                if (pausePlayBackground instanceof AnimationDrawable) {
                    ((AnimationDrawable) pausePlayBackground).start();
                }

                // Starts the once-a-second progress loop while playing and cancels it on pause.
                if (mPlaybackService.isPlaying()) {
                    mMessageHandler.sendEmptyMessage(1);
                } else {
                    mMessageHandler.removeMessages(1);
                }
            }
        }
    }

    /**
     * Changes repeat button appearance according to the current playback list.
     */
    private void updateRepeat() {
        final AbstractPlaybackList playbackList = PlaybackManager.getInstance().getCurrentPlaybackList();
        // Loop modes other than the three listed leave the icon unchanged.
        final int loopMode = playbackList.getLoopMode();

        switch (loopMode) {
            case AbstractPlaybackList.LOOP_ALL:
                mRepeatButton.setImageResource(R.drawable.btn_repeat_all);
                break;
            case AbstractPlaybackList.LOOP_ONE:
                mRepeatButton.setImageResource(R.drawable.btn_repeat_one);
                break;
            case AbstractPlaybackList.LOOP_OFF:
                mRepeatButton.setImageResource(R.drawable.btn_repeat_off);
                break;
        }
    }

    /**
     * Changes shuffle button appearance according to preferences.
     */
    private void updateShuffle() {
        // Shuffle state is read from preferences, not from the service.
        boolean isShuffleOn = MDPlayerPreferences.getShuffleEnabled();
        if (isShuffleOn) {
            mShuffleButton.setImageResource(R.drawable.btn_shuffle_on);
        } else {
            mShuffleButton.setImageResource(R.drawable.btn_shuffle_off);
        }
    }

    /**
     * Displays track progress.
     *
     * @return current position
     */
    private int setProgress() {
        //Problem with activity. Skipping updating progress.
        if (getActivity() == null) {
            // Returns 0 when detached; the progress loop then schedules its next tick a full
            // period later.
            return 0;
        }

        int position = 0;

        // A prepared player shows position/duration, e.g. "1:05/3:20" as formatted by
        // stringForTime; otherwise the default placeholder text is shown and 0 is returned.
        if (mPlaybackService != null && mPlaybackService.isPrepared()) {
            int duration = mPlaybackService.getDuration();
            position = mPlaybackService.getCurrentPosition();
            if (mCurrentTime != null) {
                String trackTime = String.format("%s/%s",
                        MiscUtils.stringForTime(position),
                        MiscUtils.stringForTime(duration));

                SpannableString ss = new SpannableString(trackTime);
                CustomFontSpanner.setFontSpan(ss, CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR);
                mCurrentTime.setText(ss);
            }
        } else {
            String undefinedText = getString(R.string.time_default_title);
            SpannableString ss = new SpannableString(undefinedText);
            CustomFontSpanner.setFontSpan(ss, CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR);
            mCurrentTime.setText(ss);
        }
        return position;
    }

    /**
     * Updates track info.
     */
    private void updateTrackInfo() {
        // Callers must have checked that mPlaybackService is non-null. With no prepared track,
        // only the title is replaced and the method returns before the font span and artist text
        // are set.
        TrackInfo trackInfo = mPlaybackService.getPreparedTrackInfo();

        String trackTitle = null;
        String trackArtistInformation = null;

        if (trackInfo == null) {
            trackTitle = getString(R.string.no_track_loaded);

            mTrackTitle.setText(trackTitle);

            return;
        }

        MDPlayerPreferences.TrackDisplayOption trackDisplayOption = MDPlayerPreferences.getTrackDisplayOption();

        // Landscape uses two lines. In title mode they hold title and artist; in filename mode
        // they hold the file name and then bitrate divided by 1000 plus codec, e.g. 320000 and
        // "mp3" give "320" + the kbps string + " mp3". Any other option sets both lines to null.
        if (mLandscape) {
            if (trackDisplayOption == MDPlayerPreferences.TrackDisplayOption.title) {
                trackTitle = trackInfo.getTitle();
                trackArtistInformation = trackInfo.getArtist();
            } else if (trackDisplayOption == MDPlayerPreferences.TrackDisplayOption.filename) {
                trackTitle = trackInfo.getFileNameNoExtension();
                trackArtistInformation = String.format("%d" + getString(R.string.kilobits_per_second_short) + " %s",
                        trackInfo.getBitRate() / 1000, trackInfo.getCodec());
            }

            mTrackTitle.setText(trackTitle);
            mTrackArtist.setText(trackArtistInformation);

            CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_LIGHT, mTrackArtist);

        } else {
            // Portrait uses one line: "artist - title" in title mode, or the file name in filename
            // mode; any other option leaves the line unchanged.
            if (trackDisplayOption == MDPlayerPreferences.TrackDisplayOption.title) {
                String title = trackInfo.getTitle();
                String artist = trackInfo.getArtist();
                trackTitle = String.format("%s - %s", artist, title);
                mTrackTitle.setText(trackTitle);

            } else if (trackDisplayOption == MDPlayerPreferences.TrackDisplayOption.filename) {
                trackTitle = trackInfo.getFileNameNoExtension();
                mTrackTitle.setText(trackTitle);
            }
        }

        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR, mTrackTitle);
    }

    /**
     * Updates all controls views: {@link #updatePausePlay()}, {@link #updateRepeat()},
     * {@link #updateTrackInfo()}, {@link #setProgress()} and {@link #updateShuffle()}
     */
    private void updateControlsView() {
        // updateTrackInfo reads the service without a null check, so this must only be called with
        // a connected service, as every caller ensures.
        updatePausePlay();
        updateRepeat();
        updateTrackInfo();
        setProgress();
        updateShuffle();
    }

    @Override
    public void doBack() {
        // Back is ignored during a swipe or a pending page change, so drive mode cannot close
        // mid-transition.
        if (mBlockActions) {
            return;
        }

        closeDriveMode();
    }

    @Override
    public boolean allowBack() {
        return false;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Playback state changed: the pager animates to the new position, the controls are
            // unblocked, and pager touch disabled by the page-change send is turned back on.
            if ("biz.valnonix.mdplayer.PLAYBACK_STATE_CHANGED".equals(intent.getAction())) {
                if (mPlaybackService == null) {
                    return;
                }

                updatePagerWithTransformer();

                mBlockActions = false;
                blockViews(false);
                mTrackCoverPager.setTouchEnabled(true);

                updateControlsView();
            } else if ("biz.valnonix.mdplayer.PLAYBACK_QUEUE_CHANGED".equals(intent.getAction())) {
                mTrackCoverPager.setPageTransformer(false, null);
                mTrackCoverPager.removeOnPageChangeListener(mTrackCoverPagerListener);
                ImageSlidePagerAdapter imageSlidePagerAdapter = (ImageSlidePagerAdapter) mTrackCoverPager.getAdapter();
                AbstractPlaybackList currentPlaybackList = PlaybackManager.getInstance().getCurrentPlaybackList();

                synchronized (PlaybackManager.getInstance().getCurrentPlaybackList()) {
                    if (imageSlidePagerAdapter != null) {
                        imageSlidePagerAdapter.setTrackIds(currentPlaybackList.getCurrentPlayList());
                    }
                }
                mTrackCoverPager.setCurrentItem(currentPlaybackList.getPlayPos(), false);
                setTrackCoverPagerTransformer();
                mTrackCoverPager.addOnPageChangeListener(mTrackCoverPagerListener);

                updateControlsView();
            } else if ("biz.valnonix.mdplayer.DATABASE_TRACKS_DELETED".equals(intent.getAction())) {

                ImageSlidePagerAdapter imageSlidePagerAdapter = (ImageSlidePagerAdapter) mTrackCoverPager.getAdapter();
                AbstractPlaybackList currentPlaybackList = PlaybackManager.getInstance().getCurrentPlaybackList();
                synchronized (PlaybackManager.getInstance().getCurrentPlaybackList()) {
                    if (imageSlidePagerAdapter != null) {
                        imageSlidePagerAdapter.setTrackIds(currentPlaybackList.getCurrentPlayList());
                    }
                }

                mTrackCoverPager.setCurrentItem(currentPlaybackList.getPlayPos(), false);
            }
        }
    };

    /**
     * Moves the pager only if it is out of step with the play position. The page listener is
     * detached so the scroll cannot send a new play-position request, and the transformer is
     * removed for the animated scroll and restored afterwards (portrait only).
     */
    private void updatePagerWithoutCallbacks() {
        if (mTrackCoverPager.getCurrentItem() != PlaybackManager.getInstance().getCurrentPlaybackList().getPlayPos()) {
            mTrackCoverPager.removeOnPageChangeListener(mTrackCoverPagerListener);
            mTrackCoverPager.setPageTransformer(false, null);
            mTrackCoverPager.setCurrentItem(PlaybackManager.getInstance().getCurrentPlaybackList().getPlayPos(), true);
            mTrackCoverPager.addOnPageChangeListener(mTrackCoverPagerListener);
            setTrackCoverPagerTransformer();
        }
    }

    /**
     * Same sync as updatePagerWithoutCallbacks, but the page transformer stays on, so the animated
     * scroll uses it.
     */
    private void updatePagerWithTransformer() {
        if (mTrackCoverPager.getCurrentItem() != PlaybackManager.getInstance().getCurrentPlaybackList().getPlayPos()) {
            //no listeners
            mTrackCoverPager.removeOnPageChangeListener(mTrackCoverPagerListener);
            mTrackCoverPager.setCurrentItem(PlaybackManager.getInstance().getCurrentPlaybackList().getPlayPos(), true);
            //listeners again
            mTrackCoverPager.addOnPageChangeListener(mTrackCoverPagerListener);
        }
    }
}
