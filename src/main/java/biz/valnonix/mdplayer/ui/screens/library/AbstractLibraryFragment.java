/*
 * Base for library screens that keeps a reference to the playback service, drives the shared
 * bottom panel and offers a circular reveal for a settings view. The service reference arrives
 * from the connection callbacks and from the activity on every resume, and each arrival refreshes
 * the bottom panel. The panel stays hidden unless isBottomPanelEnabled returns true and a prepared
 * track exists. The sub-screen flag goes into saved state and is read back in onCreate.
 * initToolbar installs the layout's toolbar as the action bar and reads its inner navigation
 * button and title views by reflection.
 */
package biz.valnonix.mdplayer.ui.screens.library;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.PlaybackServiceConnectionListener;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.ui.screens.BaseFragment;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.views.BottomPanelController;
import biz.valnonix.mdplayer.ui.views.SimpleAnimationListener;

import java.lang.reflect.Field;

public abstract class AbstractLibraryFragment extends BaseFragment implements PlaybackServiceConnectionListener {

    /**
     * Key under which mSubScreenOpened is kept in the saved-state bundle.
     */
    private static final String SUB_SCREEN_OPENED = "sub_screen_opened";

    /**
     * Radius an opening reveal starts from and a closing reveal ends at; zero clips the view away
     * completely.
     */
    private static final float FINAL_RADIUS_REVERSED = 0f;

    protected PlaybackService mPlaybackService;
    protected Toolbar mToolbar;
    protected ImageButton mToolbarButton;
    protected TextView mToolBarTextView;
    protected boolean mSubScreenOpened;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Without saved state the flag keeps its default of false.
            mSubScreenOpened = savedInstanceState.getBoolean(SUB_SCREEN_OPENED);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SUB_SCREEN_OPENED, mSubScreenOpened);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onServiceConnected(PlaybackService playbackService) {
        mPlaybackService = playbackService;
        // The service can connect after onResume has already run, so the panel is refreshed here
        // as well.
        showAndUpdateBottomPanel();
    }

    @Override
    public void onServiceDisconnected() {
        // Cleared so a later panel refresh sees no player and hides the panel.
        mPlaybackService = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Taken from the activity so a fragment resumed after the service connected still gets the
        // reference; a null value simply makes the panel hide.
        mPlaybackService = ((MainFragmentHolderActivity) getActivity()).getPlaybackService();
        showAndUpdateBottomPanel();
    }

    protected void startRevealSettingsAnimation(View settings, View clickedView) {
        revealSettingsAnimation(settings, clickedView, 0L, false);
    }

    protected void startRevealReverseSettingsAnimation(View settings, long delay, View clickedView) {
        if (settings != null && clickedView != null) {
            // A view that is not yet attached has no size and cannot run a circular reveal, so the
            // reverse reveal waits for its first layout change. The listener removes itself so the
            // animation runs once.
            View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    settings.removeOnLayoutChangeListener(this);
                    revealSettingsAnimation(settings, clickedView, delay, true);
                }
            };
            if (!ViewCompat.isAttachedToWindow(settings)) {
                settings.addOnLayoutChangeListener(listener);
            } else {
                revealSettingsAnimation(settings, clickedView, delay, true);
            }
        }
    }

    private void showAndUpdateBottomPanel() {
        final BottomPanelController bottomPanelController = ((MainFragmentHolderActivity) getActivity()).getBottomPanelController();
        // Both a connected service and a prepared track are needed; otherwise the else branch
        // hides the panel.
        final boolean isPreparedTrackAvailable = mPlaybackService != null && mPlaybackService.getPreparedTrackInfo() != null;
        if (isBottomPanelEnabled() && isPreparedTrackAvailable) {
            final boolean isPlaying = mPlaybackService.isPlaying();
            bottomPanelController.update(isPlaying, mPlaybackService.getPreparedTrackInfo());
            bottomPanelController.showPlayControls();
        } else {
            bottomPanelController.hide();
        }
    }

    /**
     * Returning false keeps the panel hidden; a screen that overrides this with true shows play
     * controls when a track is prepared.
     */
    public boolean isBottomPanelEnabled() {
        return false;
    }

    private void revealSettingsAnimation(final View settings, View clickedView, long startDelay, boolean reverse) {
        if (settings != null && clickedView != null) {
            settings.setVisibility(View.VISIBLE);
            // get the center for the clipping circle
            int cx = settings.getWidth();
            int cy = clickedView.getHeight();
            // get the radius for the clipping circle from the revealed view's size
            float initialRadius = reverse ? (float) Math.hypot(cx, settings.getHeight()) : FINAL_RADIUS_REVERSED;
            float finalRadius = !reverse ? (float) Math.hypot(cx, settings.getHeight()) : FINAL_RADIUS_REVERSED;

            Animator anim = ViewAnimationUtils.createCircularReveal(settings, cx, cy, initialRadius, finalRadius);
            anim.setInterpolator(new DecelerateInterpolator(1));
            anim.setDuration(450);
            anim.setStartDelay(startDelay);
            // The view is made visible first so an opening reveal can be seen; a closing reveal
            // sets it to GONE at the end so it keeps no layout space.
            anim.start();
            anim.addListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (reverse) settings.setVisibility(View.GONE);
                }
            });
        }
    }

    private void getToolBarViews(View view) {
        final View toolbar = view.findViewById(R.id.toolbar);
        // Reset so a failed lookup leaves null instead of an earlier button; the title view is not
        // reset.
        mToolbarButton = null;

        try {
            // getDeclaredField sees only fields declared on the toolbar's own runtime class, not
            // on its superclasses. If a name is missing, the exception is swallowed and the views
            // keep their previous values.
            Class<?> toolBarClass = toolbar.getClass();
            //noinspection JavaReflectionMemberAccess
            Field mNavButtonView = toolBarClass.getDeclaredField("mNavButtonView");
            mNavButtonView.setAccessible(true);
            mToolbarButton = (ImageButton) mNavButtonView.get(toolbar);

            Class<?> toolbarClass = toolbar.getClass();
            //noinspection JavaReflectionMemberAccess
            Field mTitleTextView = toolbarClass.getDeclaredField("mTitleTextView");
            mTitleTextView.setAccessible(true);
            mToolBarTextView = (TextView) mTitleTextView.get(toolbar);

        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
    }

    protected void initToolbar(View view) {
        mToolbar = view.findViewById(R.id.toolbar);
        ((MainFragmentHolderActivity) getActivity()).setSupportActionBar(mToolbar);
        getToolBarViews(mToolbar);
        // The shared transition name lets this toolbar be matched in shared-element transitions.
        mToolbar.setTransitionName("toolbar");
    }
}
