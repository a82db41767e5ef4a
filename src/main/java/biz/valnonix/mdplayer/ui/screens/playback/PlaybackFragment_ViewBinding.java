/*
 * Binds PlaybackFragment's view fields to views found in an inflated layout, and routes clicks on
 * five buttons to fragment methods. The constructor does all lookups and listener wiring at once.
 * unbind reverses it by nulling the fragment's fields and detaching the listeners. The view7f…
 * fields hold the clickable views between the two calls, and unbind may run only once per binding.
 */
package biz.valnonix.mdplayer.ui.screens.playback;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.ui.views.LockableViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PlaybackFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; null marks the bindings as already cleared.
   */
  private PlaybackFragment target;

  /**
   * view7f090083 holds the favorite button, view7f090079 add-to-playlist, view7f09009e shuffle,
   * view7f090094 play/pause, and view7f09009a repeat, kept so unbind can remove their listeners.
   */
  private View view7f090083;

  private View view7f090079;

  private View view7f09009e;

  private View view7f090094;

  private View view7f09009a;

  public PlaybackFragment_ViewBinding(final PlaybackFragment target, View source) {
    this.target = target;

    // Reused for each clickable button: it is found once, cast into the fragment field, saved, and
    // given a listener.
    View view;
    // A required lookup throws if the id is absent or the view has another type; the quoted text
    // names the field in that error.
    target.mTrackTitle = Utils.findRequiredViewAsType(source, R.id.text_track_title, "field 'mTrackTitle'", TextView.class);
    target.mTrackArtist = Utils.findRequiredViewAsType(source, R.id.text_track_artist, "field 'mTrackArtist'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_favorite_playback_fragment, "field 'mFavoriteButton' and method 'onFavoriteButtonClick'");
    target.mFavoriteButton = Utils.castView(view, R.id.btn_favorite_playback_fragment, "field 'mFavoriteButton'", ImageButton.class);
    view7f090083 = view;
    // DebouncingOnClickListener filters rapid repeat taps, so a quick double tap calls
    // onFavoriteButtonClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFavoriteButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_add_to_playlist_playback_fragment, "field 'mAddToPlaylistButton' and method 'switchToAddToPlayListFragment'");
    target.mAddToPlaylistButton = Utils.castView(view, R.id.btn_add_to_playlist_playback_fragment, "field 'mAddToPlaylistButton'", ImageButton.class);
    view7f090079 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchToAddToPlayListFragment();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_shuffle_playback_fragment, "field 'mShuffleButton' and method 'onShuffleButtonClick'");
    target.mShuffleButton = Utils.castView(view, R.id.btn_shuffle_playback_fragment, "field 'mShuffleButton'", ImageButton.class);
    view7f09009e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShuffleButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_pause_playback_fragment, "field 'mPlayPauseButton' and method 'onPlayPauseButtonClick'");
    target.mPlayPauseButton = Utils.castView(view, R.id.btn_pause_playback_fragment, "field 'mPlayPauseButton'", ImageButton.class);
    view7f090094 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlayPauseButtonClick();
      }
    });
    // Fast-forward and rewind are bound as fields only and get no click listener in this binding.
    target.mFfwdButton = Utils.findRequiredViewAsType(source, R.id.btn_ffwd_playback_fragment, "field 'mFfwdButton'", ImageButton.class);
    target.mRewButton = Utils.findRequiredViewAsType(source, R.id.btn_rew_playback_fragment, "field 'mRewButton'", ImageButton.class);
    view = Utils.findRequiredView(source, R.id.btn_repeat_playback_fragment, "field 'mRepeatButton' and method 'onRepeatButtonClick'");
    target.mRepeatButton = Utils.castView(view, R.id.btn_repeat_playback_fragment, "field 'mRepeatButton'", ImageButton.class);
    view7f09009a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRepeatButtonClick();
      }
    });
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.seek_bar_progress, "field 'mProgressBar'", SeekBar.class);
    target.mTrackInfoLayout = Utils.findRequiredView(source, R.id.player_info_track, "field 'mTrackInfoLayout'");
    target.mTrackCoverPager = Utils.findRequiredViewAsType(source, R.id.image_track_cover_playback_fragment, "field 'mTrackCoverPager'", LockableViewPager.class);
    // An optional lookup yields null when the layout lacks this id, so fragment code using
    // mControlButtonsLayout must allow for null.
    target.mControlButtonsLayout = Utils.findOptionalViewAsType(source, R.id.layout_controls_buttons, "field 'mControlButtonsLayout'", ViewGroup.class);
    target.tvCurrentPosition = Utils.findRequiredViewAsType(source, R.id.tv_current_position, "field 'tvCurrentPosition'", TextView.class);
    target.tvTrackDuration = Utils.findRequiredViewAsType(source, R.id.tv_track_duration, "field 'tvTrackDuration'", TextView.class);
  }

  @Override
  public void unbind() {
    PlaybackFragment target = this.target;
    // A second unbind throws IllegalStateException instead of touching already-nulled fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before any other step so that any later call hits the check above.
    this.target = null;

    // Nulling the fields drops the fragment's references to views that belong to the old layout.
    target.mTrackTitle = null;
    target.mTrackArtist = null;
    target.mFavoriteButton = null;
    target.mAddToPlaylistButton = null;
    target.mShuffleButton = null;
    target.mPlayPauseButton = null;
    target.mFfwdButton = null;
    target.mRewButton = null;
    target.mRepeatButton = null;
    target.mProgressBar = null;
    target.mTrackInfoLayout = null;
    target.mTrackCoverPager = null;
    target.mControlButtonsLayout = null;
    target.tvCurrentPosition = null;
    target.tvTrackDuration = null;

    // Each listener is removed before its field is nulled, so these views can no longer call into
    // the fragment.
    view7f090083.setOnClickListener(null);
    view7f090083 = null;
    view7f090079.setOnClickListener(null);
    view7f090079 = null;
    view7f09009e.setOnClickListener(null);
    view7f09009e = null;
    view7f090094.setOnClickListener(null);
    view7f090094 = null;
    view7f09009a.setOnClickListener(null);
    view7f09009a = null;
  }
}
