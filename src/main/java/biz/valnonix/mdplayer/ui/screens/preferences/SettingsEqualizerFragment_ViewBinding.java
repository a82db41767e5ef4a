/*
 * Connects a SettingsEqualizerFragment to the views of its inflated layout and undoes that
 * connection on unbind. The constructor looks up each required view by id in the source view,
 * casts it where a concrete type is needed, and stores it in the fragment's field. It also wires
 * the two reset buttons to the fragment's resetEqualizer and resetTune methods. The found views
 * must exist in the layout for construction to succeed. unbind must run at most once: it clears
 * every field, detaches both click listeners and drops the fragment reference.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.ui.views.RoundKnobSeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SettingsEqualizerFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled in; it is set to null by unbind, and unbind uses that null to
   * detect a second call.
   */
  private SettingsEqualizerFragment target;

  /**
   * Reset button view kept here, not only in the fragment field, so unbind can still detach its
   * listener after the field has been nulled.
   */
  private View equalizerResetBtnView;

  /**
   * Same role as equalizerResetBtnView, for the tune reset button.
   */
  private View tuneResetBtnView;

  public SettingsEqualizerFragment_ViewBinding(final SettingsEqualizerFragment target,
      View source) {
    this.target = target;

    View view;
    target.mEqualizerContainer = Utils.findRequiredViewAsType(source, R.id.settings_equalizer_container, "field 'mEqualizerContainer'", LinearLayout.class);
    target.mContent = Utils.findRequiredView(source, R.id.content, "field 'mContent'");
    target.mEmpty = Utils.findRequiredView(source, android.R.id.empty, "field 'mEmpty'");
    target.mEqualizerFrame = Utils.findRequiredView(source, R.id.settings_equalizer_frame, "field 'mEqualizerFrame'");
    target.mEqualizerEnableChk = Utils.findRequiredViewAsType(source, R.id.settings_equalizer_enable_btn, "field 'mEqualizerEnableChk'", CheckBox.class);
    target.mEqualizerFrameTouchBlocker = Utils.findRequiredView(source, R.id.settings_equalizer_frame_touch_blocker, "field 'mEqualizerFrameTouchBlocker'");
    // The view is fetched once as a plain View so the same reference serves the typed field cast,
    // the saved listener target and the click hook; the description names both the field and the
    // method for lookup error messages.
    view = Utils.findRequiredView(source, R.id.settings_equalizer_reset_btn, "field 'mEqualizerResetBtn' and method 'resetEqualizer'");
    target.mEqualizerResetBtn = Utils.castView(view, R.id.settings_equalizer_reset_btn, "field 'mEqualizerResetBtn'", Button.class);
    equalizerResetBtnView = view;
    // The debouncing listener swallows rapid repeated taps before forwarding one click, so a reset
    // is not fired twice by a quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.resetEqualizer();
      }
    });
    target.mBandMaxLabel = Utils.findRequiredViewAsType(source, R.id.band_max_label, "field 'mBandMaxLabel'", TextView.class);
    target.mBandCenterLabel = Utils.findRequiredViewAsType(source, R.id.band_center_label, "field 'mBandCenterLabel'", TextView.class);
    target.mBandMinLabel = Utils.findRequiredViewAsType(source, R.id.band_min_label, "field 'mBandMinLabel'", TextView.class);
    target.mTuneFrame = Utils.findRequiredView(source, R.id.settings_tune_frame, "field 'mTuneFrame'");
    target.mTuneEnableChk = Utils.findRequiredViewAsType(source, R.id.settings_tune_enable_btn, "field 'mTuneEnableChk'", CheckBox.class);
    target.mTuneFrameTouchBlocker = Utils.findRequiredView(source, R.id.settings_tune_frame_touch_blocker, "field 'mTuneFrameTouchBlocker'");
    // Same three-step pattern as the equalizer reset button: find, cast into the field, remember
    // for unbind, then attach a click listener that calls resetTune.
    view = Utils.findRequiredView(source, R.id.settings_tune_reset_btn, "field 'mTuneResetBtn' and method 'resetTune'");
    target.mTuneResetBtn = Utils.castView(view, R.id.settings_tune_reset_btn, "field 'mTuneResetBtn'", Button.class);
    tuneResetBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.resetTune();
      }
    });
    target.mSeekBoost = Utils.findRequiredViewAsType(source, R.id.seek_bar_bass_boost, "field 'mSeekBoost'", RoundKnobSeekBar.class);
    target.mSeekVirtualizer = Utils.findRequiredViewAsType(source, R.id.seek_bar_virtualizer, "field 'mSeekVirtualizer'", RoundKnobSeekBar.class);
    target.mBassBoostLabel = Utils.findRequiredViewAsType(source, R.id.bass_boost_label, "field 'mBassBoostLabel'", TextView.class);
    target.mVirtualizerLabel = Utils.findRequiredViewAsType(source, R.id.virtualizer_label, "field 'mVirtualizerLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    SettingsEqualizerFragment target = this.target;
    // Guards against a second unbind; without it the code below would dereference null fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared first, so the binding no longer holds the fragment even if a later
    // step throws.
    this.target = null;

    target.mEqualizerContainer = null;
    target.mContent = null;
    target.mEmpty = null;
    target.mEqualizerFrame = null;
    target.mEqualizerEnableChk = null;
    target.mEqualizerFrameTouchBlocker = null;
    target.mEqualizerResetBtn = null;
    target.mBandMaxLabel = null;
    target.mBandCenterLabel = null;
    target.mBandMinLabel = null;
    target.mTuneFrame = null;
    target.mTuneEnableChk = null;
    target.mTuneFrameTouchBlocker = null;
    target.mTuneResetBtn = null;
    target.mSeekBoost = null;
    target.mSeekVirtualizer = null;
    target.mBassBoostLabel = null;
    target.mVirtualizerLabel = null;

    // The anonymous listeners capture the fragment, so they are removed from the views to stop the
    // views from keeping the fragment reachable.
    equalizerResetBtnView.setOnClickListener(null);
    equalizerResetBtnView = null;
    tuneResetBtnView.setOnClickListener(null);
    tuneResetBtnView = null;
  }
}
