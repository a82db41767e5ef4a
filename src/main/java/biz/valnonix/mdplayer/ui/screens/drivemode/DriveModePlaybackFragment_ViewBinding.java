/*
 * Binds views from the DriveModePlaybackFragment layout to its fields and wires four of them to
 * its click handlers, using ButterKnife helpers. The constructor does every lookup against the
 * source view. unbind undoes this by clearing the fields and the listeners, and it may be called
 * only once. The clickable views are also kept here so unbind can remove their listeners after the
 * target's fields are nulled.
 */
package biz.valnonix.mdplayer.ui.screens.drivemode;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.ui.views.LockableViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DriveModePlaybackFragment_ViewBinding implements Unbinder {
  private DriveModePlaybackFragment target;

  /**
   * Kept only so that unbind can detach the click listener.
   */
  private View shuffleButtonView;

  private View playPauseButtonView;

  private View repeatButtonView;

  private View trackCoverPagerView;

  public DriveModePlaybackFragment_ViewBinding(final DriveModePlaybackFragment target,
      View source) {
    this.target = target;

    // The artist text is optional and stays null when the layout lacks it. Every other lookup is
    // required and throws when its id is missing, with the quoted string naming the field in the
    // message.
    target.mTrackArtist = Utils.findOptionalViewAsType(source, R.id.text_track_artist, "field 'mTrackArtist'", TextView.class);
    target.mTrackTitle = Utils.findRequiredViewAsType(source, R.id.text_track_title, "field 'mTrackTitle'", TextView.class);
    View view;
    // Looked up as a plain View first, so the same instance gets both the cast field and the
    // listener.
    view = Utils.findRequiredView(source, R.id.btn_shuffle_playback_fragment, "field 'mShuffleButton' and method 'onShuffleButtonClick'");
    target.mShuffleButton = Utils.castView(view, R.id.btn_shuffle_playback_fragment, "field 'mShuffleButton'", ImageButton.class);
    shuffleButtonView = view;
    // DebouncingOnClickListener drops a click that arrives before the previous one has been
    // handled, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShuffleButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_pause_playback_fragment, "field 'mPlayPauseButton' and method 'onPlayPauseButtonClick'");
    target.mPlayPauseButton = Utils.castView(view, R.id.btn_pause_playback_fragment, "field 'mPlayPauseButton'", ImageButton.class);
    playPauseButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlayPauseButtonClick();
      }
    });
    // The fast-forward and rewind buttons get fields only; this binding sets no click listener on
    // them.
    target.mFfwdButton = Utils.findRequiredViewAsType(source, R.id.btn_ffwd_playback_fragment, "field 'mFfwdButton'", ImageButton.class);
    target.mRewButton = Utils.findRequiredViewAsType(source, R.id.btn_rew_playback_fragment, "field 'mRewButton'", ImageButton.class);
    view = Utils.findRequiredView(source, R.id.btn_repeat_playback_fragment, "field 'mRepeatButton' and method 'onRepeatButtonClick'");
    target.mRepeatButton = Utils.castView(view, R.id.btn_repeat_playback_fragment, "field 'mRepeatButton'", ImageButton.class);
    repeatButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRepeatButtonClick();
      }
    });
    target.mCurrentTime = Utils.findRequiredViewAsType(source, R.id.text_time_current, "field 'mCurrentTime'", TextView.class);
    view = Utils.findRequiredView(source, R.id.image_track_cover_playback_fragment, "field 'mTrackCoverPager' and method 'onCoverPagerClick'");
    // The cover view is cast to LockableViewPager, so a view of another type at this id fails
    // here.
    target.mTrackCoverPager = Utils.castView(view, R.id.image_track_cover_playback_fragment, "field 'mTrackCoverPager'", LockableViewPager.class);
    trackCoverPagerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCoverPagerClick();
      }
    });
  }

  @Override
  public void unbind() {
    DriveModePlaybackFragment target = this.target;
    // A second unbind throws. The target is nulled first so that this check works.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTrackArtist = null;
    target.mTrackTitle = null;
    target.mShuffleButton = null;
    target.mPlayPauseButton = null;
    target.mFfwdButton = null;
    target.mRewButton = null;
    target.mRepeatButton = null;
    target.mCurrentTime = null;
    target.mTrackCoverPager = null;

    // Listeners are removed so the views no longer call into the fragment.
    shuffleButtonView.setOnClickListener(null);
    shuffleButtonView = null;
    playPauseButtonView.setOnClickListener(null);
    playPauseButtonView = null;
    repeatButtonView.setOnClickListener(null);
    repeatButtonView = null;
    trackCoverPagerView.setOnClickListener(null);
    trackCoverPagerView = null;
  }
}
