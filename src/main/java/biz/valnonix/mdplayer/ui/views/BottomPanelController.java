/*
 * A bottom panel that slides in and out by animating its translationY and shows either playback
 * controls with track info or library-scan progress. Public show and hide calls move a three-value
 * state machine and start animations. An attached RecyclerScrollAwareDelegate calls the inner
 * listener to slide the panel away and back on scroll without changing that state. init() must run
 * after the child views are inflated and before any other call, because the other methods use the
 * views it looks up. update() and updatePlayPause() restyle the title, author and play/pause icon
 * according to the drive-mode preference.
 */
package biz.valnonix.mdplayer.ui.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.models.TrackInfo;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;

public class BottomPanelController extends RelativeLayout {
    private final static int TRACK_TITLE_TEXT_SIZE = 18;
    private final static int TRACK_TITLE_TEXT_SIZE_DRIVE_MODE = 28;
    private final static int TRACK_TITLE_PADDING = 0;
    private final static float TRANSLATION_Y = 0f;
    private final static String PROPERTY_TRANSLATION_Y = "translationY";

    /**
     * The content the panel is committed to. HIDDEN means slid out, and both show methods use it
     * to choose between a plain slide-in and a slide-out, swap, slide-in sequence.
     */
    private enum State {
        HIDDEN,
        PLAY_CONTROLS,
        SCAN_CONTROLS
    }

    private final long mAnimationDuration;
    @Nullable
    private Animator mCurrentAnimator;
    @Nullable
    private TextView mTrackTitle;
    @Nullable
    private TextView mTrackAuthor;
    @Nullable
    private ImageButton mPlayPauseButton;
    @Nullable
    private View mPanelControls;
    @Nullable
    private View mPanelScanProgress;
    @NonNull
    private State mState = State.HIDDEN;
    /**
     * Whether the panel is currently slid in. Unlike mState it is also flipped by scroll
     * callbacks, so the panel can be in PLAY_CONTROLS yet not visible; isVisible() and the
     * delegate read this.
     */
    private boolean mVisible = false;
    @Nullable
    private RecyclerScrollAwareDelegate mDelegate;
    /**
     * Scroll-driven slide: onShow animates translationY back to 0 and onHide moves it down by the
     * panel's height. Both return early while HIDDEN, so scrolling cannot reveal a panel that was
     * hidden through hide(). Neither touches mState or mCurrentAnimator.
     */
    private final RecyclerScrollAwareDelegate.ShowHideListener mShowHideListener = new RecyclerScrollAwareDelegate.ShowHideListener() {
        @Override
        public void onShow() {
            if (mState == State.HIDDEN) return;

            final ObjectAnimator animator = ObjectAnimator.ofFloat(BottomPanelController.this,
                    PROPERTY_TRANSLATION_Y,
                    getTranslationY(),
                    TRANSLATION_Y);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.start();
            mVisible = true;
        }

        @Override
        public void onHide() {
            if (mState == State.HIDDEN) return;
            final ObjectAnimator animator = ObjectAnimator.ofFloat(BottomPanelController.this,
                    PROPERTY_TRANSLATION_Y,
                    getTranslationY(),
                    getHeight());
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
            mVisible = false;
        }
    };

    public BottomPanelController(@NonNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Duration shared by every animator built in getShowPanelAnimator and
        // getHidePanelAnimator.
        mAnimationDuration = context.getResources().getInteger(R.integer.config_mediumAnimTime);
    }

    /**
     * Views are looked up here and later methods use them without null checks, so this must run
     * once the child layout exists. The panel starts pushed down by the container height and
     * INVISIBLE, with play controls preselected. mState stays HIDDEN, so the first show call
     * slides it in.
     */
    public void init() {
        mPanelControls = findViewById(R.id.mini_playback_control_container);
        mPanelScanProgress = findViewById(R.id.library_scan_progress_container);
        mTrackAuthor = mPanelControls.findViewById(R.id.text_track_author_playback_control);
        mTrackTitle = mPanelControls.findViewById(R.id.text_track_title_playback_control);
        mPlayPauseButton = mPanelControls.findViewById(R.id.btn_pause_mini_playback_control);
        final TextView tvScanMainText = mPanelScanProgress.findViewById(R.id.scan_main_text_playback_control);
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, tvScanMainText);
        final TextView tvscanText = mPanelScanProgress.findViewById(R.id.scan_text_playback_control);
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR, tvscanText);
        setTranslationY(getResources().getDimensionPixelSize(R.dimen.library_bottom_container_height));
        setVisibility(INVISIBLE);
        setPlayControlsVisible();
    }

    public void setPlayPauseOnClickListener(@NonNull final OnClickListener listener) {
        mPlayPauseButton.setOnClickListener(listener);
    }

    public void setPanelControlsOnClickListener(@NonNull final OnClickListener listener) {
        mPanelControls.setOnClickListener(listener);
    }

    /**
     * Does nothing when already HIDDEN. The panel becomes GONE only after the slide-out ends, and
     * the delegate is disabled so scrolling no longer moves it.
     */
    public void hide() {
        if (mState == State.HIDDEN) return;
        animatePanelHide();
        mState = State.HIDDEN;
        mVisible = false;
        if (mDelegate != null) mDelegate.disable();
    }

    /**
     * From SCAN_CONTROLS the panel slides out, swaps content and slides back. From HIDDEN the
     * content is set before sliding in, so the other controls are never seen. A second call in the
     * same state does nothing.
     */
    public void showPlayControls() {
        if (mState == State.PLAY_CONTROLS) return;
        if (mState != State.HIDDEN) {
            animatePanelChangeToPlayControls();
        } else {
            setPlayControlsVisible();
            animatePanelShow();
        }
        mState = State.PLAY_CONTROLS;
        mVisible = true;
        if (mDelegate != null) mDelegate.enable();
    }

    /**
     * Mirror of showPlayControls for the scan progress view.
     */
    public void showScanControls() {
        if (mState == State.SCAN_CONTROLS) return;
        if (mState != State.HIDDEN) {
            animatePanelChangeToScanControls();
        } else {
            setScanControlsVisible();
            animatePanelShow();
        }
        mState = State.SCAN_CONTROLS;
        mVisible = true;
        if (mDelegate != null) mDelegate.enable();
    }

    /**
     * With a null track only the title text changes, to a placeholder, and the current styling is
     * kept. Otherwise the drive-mode preference, read on each call, chooses both the sizes and the
     * text layout.
     */
    public void update(final boolean isPlaying, final TrackInfo trackInfo) {
        updatePlayPause(isPlaying);
        if (trackInfo == null) {
            mTrackTitle.setText(R.string.no_track_loaded);
            return;
        }

        if (MDPlayerPreferences.getDriveModeOn()) {
            styleForDriveMode(isPlaying);
            updateInfoDriveMode(trackInfo);
        } else {
            styleForNormalMode(isPlaying);
            updateInfoNormalMode(trackInfo);
        }
    }

    /**
     * Changes only the icon, picking drive-mode or normal styles from the preference; layout
     * height and text are left alone.
     */
    public void updatePlayPause(final boolean isPlaying) {
        final int[] attrSrc = new int[]{android.R.attr.src};

        if (MDPlayerPreferences.getDriveModeOn())
            setButtonsStyle(isPlaying, attrSrc, R.style.MediaButton_Play_Mini_DriveMode, R.style.MediaButton_Pause_Mini_DriveMode);
        else
            setButtonsStyle(isPlaying, attrSrc, R.style.MediaButton_Play_Mini, R.style.MediaButton_Pause_Mini);
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Passing null only drops the reference, and nothing is called on the previous delegate.
     * Otherwise the delegate is brought in line with the current state: disabled while HIDDEN,
     * else enabled and told whether the panel is slid in.
     */
    public void setRecyclerScrollAwareDelegate(final RecyclerScrollAwareDelegate delegate) {
        mDelegate = delegate;
        if (mDelegate == null) return;
        mDelegate.setListener(mShowHideListener);
        if (mState == State.HIDDEN) {
            mDelegate.disable();
        } else {
            mDelegate.enable();
            mDelegate.setVisible(mVisible);
        }
    }

    /**
     * The running animator is ended first so that a pending hide listener applies GONE before
     * VISIBLE is set here. In the opposite order the panel could be left GONE after sliding in.
     */
    private void animatePanelShow() {
        endCurrentAnimation();
        setVisibility(VISIBLE);
        if (mDelegate != null) mDelegate.setVisibility(VISIBLE);
        mCurrentAnimator = getShowPanelAnimator();
        mCurrentAnimator.start();
    }

    /**
     * GONE is applied in the end listener so the panel stays drawn while it slides out. end() from
     * endCurrentAnimation also fires this listener.
     */
    private void animatePanelHide() {
        endCurrentAnimation();
        mCurrentAnimator = getHidePanelAnimator();
        mCurrentAnimator.addListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                setVisibility(GONE);
                if (mDelegate != null) mDelegate.setVisibility(GONE);
            }
        });
        mCurrentAnimator.start();
    }

    /**
     * The content swap happens in the hide animator's end listener, while the panel is fully off
     * its resting place.
     */
    private void animatePanelChangeToPlayControls() {
        endCurrentAnimation();
        final ObjectAnimator animatorHide = getHidePanelAnimator();
        animatorHide.addListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                setPlayControlsVisible();
            }
        });

        final ObjectAnimator animatorShow = getShowPanelAnimator();
        // The show animator captured the current translationY when it was built, before the hide
        // ran. Overriding its start with the height makes it rise from where the hide leaves it.
        // Example: with a height of 120 px, the hide goes 0 to 120 and the show goes 120 to 0.
        animatorShow.setFloatValues(getHeight(), TRANSLATION_Y);

        final AnimatorSet set = new AnimatorSet();
        set.play(animatorHide);
        set.play(animatorShow).after(animatorHide);

        mCurrentAnimator = set;
        mCurrentAnimator.start();
    }

    private void animatePanelChangeToScanControls() {
        endCurrentAnimation();
        final ObjectAnimator animatorHide = getHidePanelAnimator();
        animatorHide.addListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                setScanControlsVisible();
            }
        });

        final ObjectAnimator animatorShow = getShowPanelAnimator();
        animatorShow.setFloatValues(getHeight(), TRANSLATION_Y);

        final AnimatorSet set = new AnimatorSet();
        set.play(animatorHide);
        set.play(animatorShow).after(animatorHide);

        mCurrentAnimator = set;
        mCurrentAnimator.start();
    }

    /**
     * The start value is read when the animator is built, so an interrupted slide continues from
     * where it stopped.
     */
    private ObjectAnimator getShowPanelAnimator() {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(
                this,
                PROPERTY_TRANSLATION_Y,
                getTranslationY(),
                TRANSLATION_Y).setDuration(mAnimationDuration);
        animator.setInterpolator(new AccelerateInterpolator());
        return animator;
    }

    /**
     * The hidden position is a translationY equal to the view's own height, which moves the panel
     * exactly one panel-height below its resting place.
     */
    private ObjectAnimator getHidePanelAnimator() {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(
                this,
                PROPERTY_TRANSLATION_Y,
                getTranslationY(),
                getHeight()).setDuration(mAnimationDuration);
        animator.setInterpolator(new DecelerateInterpolator());
        return animator;
    }

    /**
     * end() jumps a running animation to its final value and fires its end listeners. A finished
     * animator is left in place and skipped next time because isRunning() is false.
     */
    private void endCurrentAnimation() {
        if (mCurrentAnimator != null && mCurrentAnimator.isRunning()) {
            mCurrentAnimator.end();
            mCurrentAnimator = null;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden child's layout space.
     */
    private void setPlayControlsVisible() {
        mPanelControls.setVisibility(VISIBLE);
        mPanelScanProgress.setVisibility(INVISIBLE);
    }

    private void setScanControlsVisible() {
        mPanelControls.setVisibility(INVISIBLE);
        mPanelScanProgress.setVisibility(VISIBLE);
    }

    /**
     * With the title option the second line shows the artist; with the filename option it shows
     * the bit rate as plain digits. For any other option both texts are left as they were, but the
     * font spans are still applied.
     */
    private void updateInfoNormalMode(final TrackInfo trackInfo) {
        final MDPlayerPreferences.TrackDisplayOption tdo = MDPlayerPreferences.getTrackDisplayOption();
        if (tdo == MDPlayerPreferences.TrackDisplayOption.title) {
            mTrackTitle.setText(trackInfo.getTitle());
            mTrackAuthor.setText(trackInfo.getArtist());
        } else if (tdo == MDPlayerPreferences.TrackDisplayOption.filename) {
            mTrackTitle.setText(trackInfo.getFileNameNoExtension());
            mTrackAuthor.setText(String.valueOf(trackInfo.getBitRate()));
        }
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR, mTrackTitle);
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_LIGHT, mTrackAuthor);
    }

    private void updateInfoDriveMode(final TrackInfo trackInfo) {
        // Artist and title share one line because the author view is GONE in drive mode. For
        // example, artist "A" and title "B" give "A - B".
        mTrackTitle.setText(String.format("%s - %s", trackInfo.getArtist(), trackInfo.getTitle()));
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_LIGHT, mTrackTitle);
    }

    /**
     * setTextSize(float) takes sp, so the title is 18 sp here. The cast requires the panel's
     * parent to be a LinearLayout; any other parent throws ClassCastException. This mode also
     * resets the title padding to 0 and shows the author line again.
     */
    private void styleForNormalMode(final boolean isPlaying) {
        mTrackTitle.setPadding(TRACK_TITLE_PADDING, TRACK_TITLE_PADDING, TRACK_TITLE_PADDING, TRACK_TITLE_PADDING);
        mTrackTitle.setTextSize(TRACK_TITLE_TEXT_SIZE);
        mTrackAuthor.setVisibility(VISIBLE);

        final int[] attrSrc = new int[]{android.R.attr.src};
        setButtonsStyle(isPlaying, attrSrc, R.style.MediaButton_Play_Mini, R.style.MediaButton_Pause_Mini);

        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        lp.height = getResources().getDimensionPixelSize(R.dimen.library_bottom_container_height);
        setLayoutParams(lp);
    }

    /**
     * Uses a 28 sp title, hides the author line and applies the taller drive-mode container
     * height. The padding is left unchanged.
     */
    private void styleForDriveMode(final boolean isPlaying) {
        mTrackTitle.setTextSize(TRACK_TITLE_TEXT_SIZE_DRIVE_MODE);
        mTrackAuthor.setVisibility(GONE);

        final int[] attrSrc = new int[]{android.R.attr.src};
        setButtonsStyle(isPlaying, attrSrc, R.style.MediaButton_Play_Mini_DriveMode, R.style.MediaButton_Pause_Mini_DriveMode);

        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        lp.height = getResources().getDimensionPixelSize(R.dimen.library_bottom_container_height_drive_mode);
        setLayoutParams(lp);
    }

    /**
     * The style resource is read for its android:src attribute. Index 0 is that single requested
     * attribute, and 0 comes back if the style lacks it. While playing the pause icon is shown,
     * otherwise the play icon. Each TypedArray is recycled right after use.
     */
    private void setButtonsStyle(final boolean isPlaing,
                                 @NonNull final int[] attrSrc,
                                 @StyleRes final int playStyleRes,
                                 @StyleRes final int pauseStyleRes) {
        if (isPlaing) {
            final TypedArray a = getContext().obtainStyledAttributes(pauseStyleRes, attrSrc);
            mPlayPauseButton.setImageResource(a.getResourceId(0, 0));
            a.recycle();
        } else {
            final TypedArray a = getContext().obtainStyledAttributes(playStyleRes, attrSrc);
            mPlayPauseButton.setImageResource(a.getResourceId(0, 0));
            a.recycle();
        }
    }
}
