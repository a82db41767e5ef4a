/*
 * Hosts every app screen in one fragment container, chooses the first screen on creation, and
 * keeps a bottom panel in step with playback and scan broadcasts. On each resume it binds to
 * PlaybackService and registers its receiver, and on pause it undoes both. When the binder arrives
 * it runs any pending voice search and passes the current fragment back through onAttachFragment,
 * which hands over the service and decides whether the bottom panel may show. Back presses, the
 * menu key and the home button are forwarded to the current fragment when it implements the
 * matching listener interface.
 */
package biz.valnonix.mdplayer.ui.screens;

import android.app.AlarmManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.dialogs.AbstractOkCancelDialog;
import biz.valnonix.mdplayer.dialogs.RateAppDialog;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.BackPressedListener;
import biz.valnonix.mdplayer.misc.BackStackChangedListener;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.DebugProfilingUtil;
import biz.valnonix.mdplayer.misc.DialogFragmentsInit;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.PlaybackServiceConnectionListener;
import biz.valnonix.mdplayer.models.VoiceSearchParams;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.storage.StorageUtils;
import biz.valnonix.mdplayer.ui.screens.drivemode.DriveModePlaybackFragment;
import biz.valnonix.mdplayer.ui.screens.library.AbstractLibraryFragment;
import biz.valnonix.mdplayer.ui.screens.library.AddToPlayListFragment;
import biz.valnonix.mdplayer.ui.screens.library.main.LibraryMainViewFragment;
import biz.valnonix.mdplayer.ui.screens.playback.PlaybackFragment;
import biz.valnonix.mdplayer.ui.views.BottomPanelController;
import biz.valnonix.utils.RxUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import java8.util.Optional;

public class MainFragmentHolderActivity extends AppCompatActivity {

    private static final String TAG = "MainFragmentHolder";
    /**
     * One day in milliseconds times three, which is 259,200,000 ms; spentMoreThan_3_Days compares
     * the time since the rate dialog was last shown against it.
     */
    private static final long THREE_DAYS_IN_MILLIS = AlarmManager.INTERVAL_DAY * 3;

    /**
     * Boolean intent extra: when true, onCreate and onNewIntent open AddToPlayListFragment for the
     * long extra "track_id", or for -1 if that extra is absent.
     */
    public static final String OPEN_ADD_TO_PLAYLIST = "add_to_playlist";
    /**
     * Wait before scan controls replace play controls; a scan-finished broadcast that arrives
     * within this window disposes the pending timer, so that scan never shows scan controls.
     */
    private static final long BOTTOM_PANEL_STATE_CHANGE_DELAY = 200l;

    private View mTouchScreenView;
    private PlaybackService mPlaybackService;
    private BottomPanelController mBottomPanelController;
    /**
     * Pending delayed switch to scan controls; both run* methods dispose it before acting, so at
     * most one timer is live at a time.
     */
    private Disposable mBottomPanelDisposable;

    /**
     * Registered in onResume and unregistered in onPause, so panel updates happen only while the
     * activity is resumed. A state change refreshes the panel only once the service is bound,
     * because updateBottomPanel reads mPlaybackService. Scan progress schedules the delayed
     * switch, and both finish actions switch back at once.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            switch (intent.getAction()) {
                case "biz.valnonix.mdplayer.PLAYBACK_STATE_CHANGED":
                    if (mPlaybackService != null) {
                        updateBottomPanel();
                    }
                    break;
                case "biz.valnonix.mdplayer.SCAN_IN_PROGRESS":
                    runBottomPanelScanControls();
                    break;
                case "biz.valnonix.mdplayer.SCAN_FINISHED":
                case "biz.valnonix.mdplayer.SCAN_FIRST_FINISHED": {
                    runBottomPanelPlayControls();
                    break;
                }
            }
        }
    };

    /**
     * Cold one-shot timer: each subscribe starts a fresh 200 ms countdown on the computation
     * scheduler and delivers its single value on the main thread, so the panel is only touched
     * from the UI thread.
     */
    private final Observable<Long> mBottomPanelObservable = Observable
            .timer(BOTTOM_PANEL_STATE_CHANGE_DELAY, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread());

    /**
     * Set in onAttachFragment from the fragment now in the container; when false, both
     * bottomPanel* methods return without touching the panel.
     */
    private boolean mBottomPanelEnabled;

    /**
     * Voice query waiting for the service connection; initVoiceSearch fills it and
     * onServiceConnected runs it and empties it once it is valid.
     */
    private Optional<VoiceSearchParams> mVoiceSearchParams = Optional.empty();

    public BottomPanelController getBottomPanelController() {
        return mBottomPanelController;
    }

    /**
     * Needs a bound service, since both arguments come from mPlaybackService; the receiver checks
     * for null before calling this.
     */
    public void updateBottomPanel() {
        mBottomPanelController.update(mPlaybackService.isPlaying(), mPlaybackService.getPreparedTrackInfo());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment_holder);

        // Lets the layout extend under the status bar; setSupportActionBar adds a matching top
        // margin to the toolbar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        MDPlayerApplication.loadStatusBarHeight(findViewById(R.id.container));

        // Must run before any broadcast or fragment attach touches mBottomPanelController.
        setBottomPanel();
        mTouchScreenView = findViewById(R.id.touch_screen_view);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Non-null here means the fragment manager restored a screen from saved state; null means
        // a fresh start.
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);

        Intent intent = getIntent();
        // A restored playback screen of either kind is replaced by the library when storage
        // permission is gone, and drive mode is switched off as well, so a later fresh start does
        // not pick the drive-mode playback screen.
        if (isCurrentFragmentProhibitedToShow(currentFragment)) {
            MDPlayerPreferences.saveDriveModeOn(false);
            currentFragment = LibraryMainViewFragment.newInstance();
            MiscUtils.setRootFragment(fragmentManager, currentFragment);
        } else if (currentFragment == null) {
            if (intent.getBooleanExtra(OPEN_ADD_TO_PLAYLIST, false)) {
                currentFragment = AddToPlayListFragment.newInstanceFromPreview(intent.getLongExtra("track_id", -1L));
            } else if (allowedToShowPlaybackScreen()) {
                currentFragment = getPlaybackFragment(MDPlayerPreferences.getDriveModeOn());
            } else {
                currentFragment = LibraryMainViewFragment.newInstance();
            }

            MiscUtils.setRootFragment(fragmentManager, currentFragment);
        }

        // A dialog restored under this tag is handed to the current fragment when that fragment
        // implements DialogFragmentsInit, so the fragment can set it up again.
        AbstractOkCancelDialog okCancelDialog = (AbstractOkCancelDialog) fragmentManager.findFragmentByTag("ok_cancel_dialog");
        if (okCancelDialog != null && currentFragment instanceof DialogFragmentsInit) {
            ((DialogFragmentsInit) currentFragment).initDialogFragments(okCancelDialog);
        }

        // Snapshot used to tell pops from pushes: going from 3 entries to 2 calls onBackStackPop
        // on the fragment now shown, going from 2 to 3 does not, and the snapshot is refreshed
        // after each change.
        mBackStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            FragmentManager fm = getSupportFragmentManager();

            if (fm.getBackStackEntryCount() < mBackStackEntryCount) {
                Fragment fragment = fm.findFragmentById(R.id.fragment_container);
                if (fragment instanceof BackStackChangedListener) {
                    ((BackStackChangedListener) fragment).onBackStackPop();
                }
            }

            mBackStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        });
        // The launch intent may carry a voice query; it is only stored here and runs after the
        // service connects following onResume.
        initVoiceSearch(intent);
    }

    private int mBackStackEntryCount;

    /**
     * True only for a playback screen of either kind when read/write storage permission is
     * missing; a null fragment gives false.
     */
    private boolean isCurrentFragmentProhibitedToShow(Fragment currentFragment) {
        return (currentFragment instanceof PlaybackFragment || currentFragment instanceof DriveModePlaybackFragment)
                && !StorageUtils.hasRWStoragePermission(this);
    }

    private boolean allowedToShowPlaybackScreen() {
        return StorageUtils.hasRWStoragePermission(this)
                && haveNonemptyPlaybackList();

    }

    /**
     * Both conditions are required: a non-empty list that the user did not choose still leads to
     * the library.
     */
    private boolean haveNonemptyPlaybackList() {
        return PlaybackManager.getInstance().wasPlaylistSelectedByUser()
                && !PlaybackManager.getInstance().isCurrentPlaybackListEmpty();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is not passed to setIntent, so getIntent() still returns the launch
        // intent. Only the preview's add-to-playlist request and the voice query are taken from
        // the new one.
        super.onNewIntent(intent);
        if (intent.getBooleanExtra(OPEN_ADD_TO_PLAYLIST, false)) {
            // A new add-to-playlist request replaces whatever screen is showing, using the open
            // transition.
            MiscUtils.setRootFragment(getSupportFragmentManager(), AddToPlayListFragment.newInstanceFromPreview(intent.getLongExtra("track_id", -1L)),
                    FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        // A query in the new intent replaces any pending one and runs once the service is next
        // connected.
        initVoiceSearch(intent);
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        if (toolbar != null) {
            // To make toolbar background under statusbar, we set extra topMargin for it.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    int statusBarHeight = MDPlayerApplication.getStatusBarHeight();
                    ViewGroup.LayoutParams params = toolbar.getLayoutParams();
                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) params).topMargin = statusBarHeight;
                    }

                    // Setting the params again asks for a relayout, so the mutated top margin
                    // takes effect.
                    toolbar.setLayoutParams(params);
                }
            });
        }
    }

    private Fragment getPlaybackFragment(boolean isDriveModeOn) {
        // Drive mode gives DriveModePlaybackFragment; otherwise PlaybackFragment with its default
        // arguments.
        return isDriveModeOn ? new DriveModePlaybackFragment() : PlaybackFragment.newInstance();
    }

    /**
     * Wires the panel view: tapping the panel body opens the playback screen, and play/pause
     * toggles the bound service and then refreshes only the play/pause button from isPlaying.
     */
    private void setBottomPanel() {
        mBottomPanelController = (BottomPanelController) findViewById(R.id.bottom_container);
        mBottomPanelController.init();

        mBottomPanelController.setPanelControlsOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPlaybackFragment();
            }
        });

        mBottomPanelController.setPlayPauseOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlaybackService.playPauseLeaveForeground();
                mBottomPanelController.updatePlayPause(mPlaybackService.isPlaying());
            }
        });
    }

    public void setActionBarTitle(CharSequence title) {
        ActionBar bar = getSupportActionBar();
        // The title gets the custom font span before it is set; with no action bar yet, the call
        // does nothing.
        title = CustomFontSpanner.getFontSpannedCharSequence(title);
        if (bar != null) {
            bar.setTitle(title);
        }
    }

    public void setActionBarTitle(int titleID) {
        setActionBarTitle(getString(titleID));
    }

    public void setUpIndicatorEnabled(boolean state) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(state);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press counts (repeat count 0). On any screen except the library, the root
        // is replaced by a new library with the close transition and the key is consumed; on the
        // library it falls through to super.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);
            if (!(currentFragment instanceof LibraryMainViewFragment)) {
                MiscUtils.setRootFragment(fragmentManager, new LibraryMainViewFragment(), FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // AppCompat gives the menu key to the toolbar's overflow before onKeyDown would see it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN
                && onKeyDown(event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void onActionBarTitlePressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (fragment instanceof ActionBarTitlePressedListener) {
            ((ActionBarTitlePressedListener) fragment).onActionBarTitlePressed();
        }
    }

    /**
     * The fragment's doBack always runs first, then allowBack decides whether to continue. The
     * library finishes the activity even if back-stack entries remain; any other screen pops one
     * entry, and only with an empty stack does the default handling run.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof BackPressedListener) {
            BackPressedListener backPressedListener = (BackPressedListener) fragment;
            backPressedListener.doBack();
            if (!backPressedListener.allowBack()) {
                return;
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragment instanceof LibraryMainViewFragment) {
            finish();
            return;
        } else if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each top-level item, and through recursion each submenu item, gets the custom font span
        // before the menu is shown.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            setMenuItemTitleFont(item);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Depth-first: submenu children are restyled before their parent item. The plain string is
     * kept as the condensed title while the displayed title carries the span.
     */
    private void setMenuItemTitleFont(MenuItem item) {
        if (item.hasSubMenu()) {
            SubMenu subMenu = item.getSubMenu();
            for (int j = 0; j < subMenu.size(); j++) {
                setMenuItemTitleFont(subMenu.getItem(j));
            }
        }
        CharSequence title = item.getTitle();
        CharSequence spannedTitle = CustomFontSpanner.getFontSpannedCharSequence(title);
        item.setTitle(spannedTitle)
                .setTitleCondensed(title.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow does not navigate back; it is forwarded to the current fragment as a title
        // press.
        if (item.getItemId() == android.R.id.home) {
            onActionBarTitlePressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed, and BIND_ADJUST_WITH_ACTIVITY ties its
     * importance to this activity's visibility. Volume keys then control the music stream.
     */
    @Override
    public void onResume() {
        super.onResume();
        DebugProfilingUtil.stopMethodTracing();
        DebugProfilingUtil.startMethodTracing("tracer_calc_main");
        bindService(new Intent(this, PlaybackService.class), mPlaybackServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        IntentFilter i = new IntentFilter();
        i.addAction("biz.valnonix.mdplayer.PLAYBACK_STATE_CHANGED");
        i.addAction("biz.valnonix.mdplayer.SCAN_IN_PROGRESS");
        i.addAction("biz.valnonix.mdplayer.SCAN_FINISHED");
        i.addAction("biz.valnonix.mdplayer.SCAN_FIRST_FINISHED");

        registerReceiver(mReceiver, i);

        // The rate dialog appears only when the ask-later flag is set, more than three days have
        // passed, and no fragment with that tag already exists.
        if (MDPlayerPreferences.getRateDialogAskLater()
                && spentMoreThan_3_Days()
                && getFragmentManager().findFragmentByTag("rate_app_dialog") == null) {
            RateAppDialog dialog = new RateAppDialog();
            dialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Strictly greater than three days: last shown four days ago gives 345,600,000 > 259,200,000,
     * which is true; exactly three days ago gives false.
     */
    private boolean spentMoreThan_3_Days() {
        long timeSinceRateDialogWasShown = System.currentTimeMillis() - MDPlayerPreferences.getRateDialogShownMillis();
        return timeSinceRateDialogWasShown > THREE_DAYS_IN_MILLIS;
    }

    /**
     * On connect, a pending voice query runs only if valid and is then cleared, while an invalid
     * one stays stored. The current fragment is then passed through onAttachFragment again to
     * receive the service and reset the panel flag. Losing the service finishes the activity.
     */
    private final ServiceConnection mPlaybackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPlaybackService = ((PlaybackService.PlaybackServiceBinder) service).getService();
            mVoiceSearchParams.filter(VoiceSearchParams::isValid).ifPresent(params -> {
                performVoiceSearch(params, mPlaybackService);
                mVoiceSearchParams = Optional.empty();
            });

            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);
            onAttachFragment(currentFragment);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            finish();
        }
    };

    public PlaybackService getPlaybackService() {
        return mPlaybackService;
    }

    @Override
    public void onPause() {
        DebugProfilingUtil.stopMethodTracing();

        // Both teardown calls ignore any throwable, so a failed unbind or unregister cannot stop
        // the pause.
        try {
            unbindService(mPlaybackServiceConnection);
        } catch (Throwable ignored) {
        }

        try {
            unregisterReceiver(mReceiver);
        } catch (Throwable ignored) {
        }

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The current fragment is told the service is gone, matching the onServiceConnected it
        // received on attach or on connection.
        if (fragment instanceof PlaybackServiceConnectionListener) {
            ((PlaybackServiceConnectionListener) fragment).onServiceDisconnected();
        }
        super.onPause();
    }

    /**
     * Called by the framework for each attached fragment and by hand after connection. The service
     * is handed over before the dialog check, so dialog fragments that implement the listener
     * still receive it.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (mPlaybackService != null && fragment instanceof PlaybackServiceConnectionListener) {
            ((PlaybackServiceConnectionListener) fragment).onServiceConnected(mPlaybackService);
        }

        // Dialog fragments leave the bottom panel state as it is.
        if (fragment instanceof DialogFragment) {
            return;
        }

        // only library screens may show the bottom panel
        if (fragment instanceof AbstractLibraryFragment) {
            mBottomPanelEnabled = ((AbstractLibraryFragment) fragment).isBottomPanelEnabled();
        } else {
            if (mBottomPanelController != null) {
                mBottomPanelController.hide();
            }

            mBottomPanelEnabled = false;
        }
    }

    /**
     * Shows the overlay view when locking and removes it from layout when unlocking; nothing
     * happens before onCreate has found the view.
     */
    public void enableTouchScreenLock(boolean lock) {
        if (mTouchScreenView != null) {
            mTouchScreenView.setVisibility(lock ? View.VISIBLE : View.GONE);
        }
    }

    private void bottomPanelPlayControls() {
        if (!mBottomPanelEnabled) {
            return;
        }

        // With no bound service or no prepared track there is nothing to control, so the panel
        // hides instead.
        if (mPlaybackService == null || mPlaybackService.getPreparedTrackInfo() == null) {
            mBottomPanelController.hide();
        } else {
            mBottomPanelController.showPlayControls();
        }
    }

    private void runBottomPanelPlayControls() {
        // Cancels any pending delayed switch to scan controls, then shows play controls
        // immediately.
        RxUtils.dispose(mBottomPanelDisposable);
        bottomPanelPlayControls();
    }

    private void bottomPanelScanControls() {
        if (!mBottomPanelEnabled) {
            return;
        }

        mBottomPanelController.showScanControls();
    }


    /**
     * Each progress broadcast restarts the 200 ms countdown, so broadcasts arriving every 100 ms
     * keep postponing the switch until they stop or a finish broadcast cancels it.
     */
    private void runBottomPanelScanControls() {
        RxUtils.dispose(mBottomPanelDisposable);
        mBottomPanelDisposable = mBottomPanelObservable
                .subscribe(aLong -> bottomPanelScanControls(),
                        e -> Log.e(TAG, e.getMessage(), e));
    }

    private void launchPlaybackFragment() {
        // The orientation and both the old and new fragments go to setPlayBackFragment; drive mode
        // picks DriveModePlaybackFragment.
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment oldFragment = fragmentManager.findFragmentById(R.id.fragment_container);

        BaseFragment newFragment;
        if (MDPlayerPreferences.getDriveModeOn()) {
            newFragment = new DriveModePlaybackFragment();
        } else {
            newFragment = PlaybackFragment.newInstance(false, 0, true, true);
        }
        MiscUtils.setPlayBackFragment(getSupportFragmentManager(), oldFragment, newFragment, isLandscape);
    }

    private void initVoiceSearch(Intent startIntent) {
        // Only intents carrying SearchManager.QUERY are used; the full extras bundle is kept
        // alongside the query text.
        if (!startIntent.hasExtra(SearchManager.QUERY)) {
            return;
        }

        Log.d(TAG, "#vsearch# MFHA.initVoiceSearch() intent: " + startIntent.toUri(0));
        mVoiceSearchParams = Optional.of(new VoiceSearchParams(startIntent.getStringExtra(SearchManager.QUERY), startIntent.getExtras()));
    }

    private void performVoiceSearch(@NonNull VoiceSearchParams voiceSearchParams, PlaybackService pService) {
        Log.d(TAG, "#vsearch# MFHA.performVoiceSearch() voiceSearchParams: " + voiceSearchParams + "pService: " + pService);

        // Without a service the search is dropped; otherwise playback starts from the search and
        // the playback screen opens.
        if (pService == null) {
            return;
        }

        mPlaybackService.playFromSearch(voiceSearchParams);
        launchPlaybackFragment();
    }
}
