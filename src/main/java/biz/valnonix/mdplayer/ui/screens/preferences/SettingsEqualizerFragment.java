/*
 * Shows an audio-effects screen that edits the playback service's Equalizer, BassBoost and
 * Virtualizer and saves their state as strings in MDPlayerPreferences. onViewCreated wires a
 * preset spinner and two enable checkboxes. Once the service reports its effects initialized,
 * checked there and again in onServiceConnected, the spinner is filled. Its selection callback
 * then rebuilds the per-band sliders and the two strength knobs. Sliders and knobs apply changes
 * to the live effect while they move and persist settings when released. Each section is enabled
 * only when its preference is on and a probe that re-applies the effect's current state succeeds.
 * Spinner index 0 is the stored custom slot, and index n+1 is equalizer preset n.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.analytics.AnalyticsEventHelper;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.AbstractLibraryFragment;
import biz.valnonix.mdplayer.ui.views.RoundKnobSeekBar;
import biz.valnonix.mdplayer.ui.views.SimpleOnSeekBarChangeListener;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import java.util.Arrays;
import java.util.List;

public class SettingsEqualizerFragment extends AbstractLibraryFragment implements ActionBarTitlePressedListener {

    /************************************
     * CONSTANTS
     ************************************/

    private static final String TAG = SettingsEqualizerFragment.class.getSimpleName();

    /**
     * Written into curPreset when a band drag starts; getCurrentPreset maps any value outside
     * 0..preset count to spinner index 0, so a hand-tuned curve shows as the custom entry.
     */
    private static final int PRESET_CUSTOM = -1;

    /**
     * getLabelForFrequency picks its unit by repeated division by this base: 60000 gives
     * log10(60000)/log10(1000) = 1.59, so c = 1, and the value becomes 60000/1000 = 60 followed by
     * hertz_scale entry 1.
     */
    private static final int FREQUENCY_MULTIPLIER = 1000;
    /**
     * getLabelForBand takes c = floor(log10(|level|)) and divides by 10^c, so -1500 gives c = 3
     * and -1.5 followed by bels_scale entry 3.
     */
    private static final int LABEL_MULTIPLIER = 10;

    /**
     * Alpha of the dimmed equalizer frame and preset spinner while band editing is off or
     * unsupported.
     */
    private static final float EQUALIZER_FRAME_ALPHA_DISABLED = 0.3f;
    private static final float TUNE_FRAME_ALPHA_DISABLED = EQUALIZER_FRAME_ALPHA_DISABLED;

    /**
     * An int that is widened to 1.0f when passed to setAlpha.
     */
    private static final int EQUALIZER_FRAME_ALPHA_ENABLED = 1;
    private static final int TUNE_FRAME_ALPHA_ENABLED = EQUALIZER_FRAME_ALPHA_ENABLED;

    /**
     * Sign factors that restore the sign after getLabelForBand works on the absolute value.
     */
    private static final int POSITIVE_BAND_VALUE = 1;
    private static final int NEGATIVE_BAND_VALUE = -1;

    private static final double SPINNER_ALPHA = 0.3;

    /**
     * Knob range; progress is cast straight to a short and passed to setStrength, so the knob
     * value is the effect strength itself.
     */
    private static final int SEEK_BOOST_MAX_VALUE = 1000;
    private static final int SEEK_VIRTUALIZER_MAX_VALUE = 1000;

    /************************************
     * HELPER METHODS
     ************************************/

    public static SettingsEqualizerFragment newInstance() {
        return new SettingsEqualizerFragment();
    }

    /************************************
     * LIFECYCLE
     ************************************/

    public SettingsEqualizerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View root = inflater.inflate(R.layout.fragment_settings_equalizer, container, false);

        // Binding has to come before the font calls below, since they read the bound button, label
        // and checkbox fields.
        ButterKnife.bind(this, root);

        // The cast requires the host activity to be MainFragmentHolderActivity; the screen's
        // toolbar becomes its action bar.
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        ((MainFragmentHolderActivity) getActivity()).setSupportActionBar(toolbar);

        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT,
                mEqualizerResetBtn, mTuneResetBtn,
                mBassBoostLabel, mVirtualizerLabel);

        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR,
                mEqualizerEnableChk, mTuneEnableChk);

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu run, which is where the
        // preset spinner is placed in the action bar.
        setHasOptionsMenu(true);

        MainFragmentHolderActivity activity = (MainFragmentHolderActivity) getActivity();
        activity.setActionBarTitle(R.string.settings_equalizer);
        activity.setUpIndicatorEnabled(true);
    }

    @Override
    public void onServiceConnected(PlaybackService playbackService) {
        super.onServiceConnected(playbackService);
        // Views are touched only while the fragment is resumed and has a view; a service already
        // bound at view creation is handled in onViewCreated instead.
        if (!isResumed() || getView() == null) return;

        // With effects ready, the content replaces the empty view and the spinner is filled.
        // invalidateOptionsMenu makes onPrepareOptionsMenu re-attach the spinner with its current
        // enabled state.
        if (mPlaybackService != null && mPlaybackService.getEffectsInitialized()) {
            mContent.setVisibility(View.VISIBLE);
            mEmpty.setVisibility(View.GONE);
            setEqualizerSettingsEnabled(MDPlayerPreferences.getEqualizerOn());
            setupPresetsSpinner();
            getActivity().invalidateOptionsMenu();
        } else {
            mContent.setVisibility(View.GONE);
            mEmpty.setVisibility(View.VISIBLE);
        }

    }

    /************************************
     * CONTENT
     ************************************/

    @BindView(R.id.content)
    View mContent;

    @BindView(android.R.id.empty)
    View mEmpty;

    @BindView(R.id.settings_equalizer_frame_touch_blocker)
    View mEqualizerFrameTouchBlocker;

    @BindView(R.id.settings_tune_frame_touch_blocker)
    View mTuneFrameTouchBlocker;

    @BindView(R.id.settings_equalizer_container)
    LinearLayout mEqualizerContainer;

    @BindView(R.id.settings_equalizer_frame)
    View mEqualizerFrame;

    @BindView(R.id.settings_tune_frame)
    View mTuneFrame;

    @BindView(R.id.band_min_label)
    TextView mBandMinLabel;

    @BindView(R.id.band_max_label)
    TextView mBandMaxLabel;

    @BindView(R.id.band_center_label)
    TextView mBandCenterLabel;

    @BindView(R.id.bass_boost_label)
    TextView mBassBoostLabel;

    @BindView(R.id.seek_bar_bass_boost)
    RoundKnobSeekBar mSeekBoost;

    @BindView(R.id.virtualizer_label)
    TextView mVirtualizerLabel;

    @BindView(R.id.seek_bar_virtualizer)
    RoundKnobSeekBar mSeekVirtualizer;

    @BindView(R.id.settings_equalizer_reset_btn)
    Button mEqualizerResetBtn;

    @BindView(R.id.settings_tune_reset_btn)
    Button mTuneResetBtn;

    @BindView(R.id.settings_equalizer_enable_btn)
    CheckBox mEqualizerEnableChk;

    @BindView(R.id.settings_tune_enable_btn)
    CheckBox mTuneEnableChk;

    /**
     * This spinner is not part of the layout: it is inflated alone in onViewCreated and installed
     * as the action view of the preset menu item in onPrepareOptionsMenu.
     */
    private Spinner mCurrentPresetSpinner;

    /************************************
     * CONTROLS BEHAVIOUR
     ************************************/

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Init preset spinner
        mCurrentPresetSpinner = (Spinner) View.inflate(getActivity(), R.layout.spinner_equalizer_preset, null);
        // The band and knob views are built only from this callback and from resetEqualizer, so
        // the screen relies on it firing after setupPresetsSpinner sets an adapter and a
        // selection.
        mCurrentPresetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mPlaybackService == null || mPlaybackService.getEqualizer() == null) return;

                Equalizer equalizer = mPlaybackService.getEqualizer();

                // The name is read before any change so that the analytics event below fires only
                // when the preset really changes.
                String oldPreset = equalizer.getPresetName(equalizer.getCurrentPreset());
                // While the equalizer is disabled, a selection leaves the effect untouched, but
                // the views below are still rebuilt.
                if (equalizer.getEnabled()) {
                    //user preset
                    if (position == 0) { //Custom
                        //Load custom settings
                        loadCustomEqualizerSettings();
                    } else { //All other presets
                        // Spinner positions 1..n map to equalizer presets 0..n-1. A failed preset
                        // is logged and toasted, and the current state is still saved after it.
                        try {
                            equalizer.usePreset((short) (position - 1));
                        } catch (RuntimeException e) {
                            Logger.w(TAG, e);
                            ToastUtils.makeToast(R.string.eq_error_preset);
                        }
                    }
                    // Runs for both branches, so the stored current settings, which
                    // setupEqualizerUI reads, match what was just applied.
                    saveCurrentEqualizerSettings(equalizer);

                    // For the custom slot this asks for preset -1. The isEmpty check below reports
                    // an empty name under the custom label.
                    String newPreset = equalizer.getPresetName((short) (position - 1));

                    if (!newPreset.equals(oldPreset)) {
                        Bundle b = new Bundle();
                        b.putString("value", newPreset.isEmpty() ? getString(R.string.ga_used_equalizer_custom) : newPreset);
                        AnalyticsEventHelper.sendCustomEvent(R.string.ga_used_equalizer, b);
                    }

                }
                // Both sections are rebuilt so that their sliders show the levels and strengths
                // now in effect.
                setupEqualizerUI();
                setupFxUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The stored state is set before the listener is attached, so restoring it does not call
        // into the service.
        mEqualizerEnableChk.setChecked(MDPlayerPreferences.getEqualizerOn());
        mEqualizerEnableChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The effect is switched first, then the frames, then the preference, then the
                // spinner. setEqualizerSettingsEnabled reads the tune preference, which stays
                // unchanged here.
                setEqualizerEnabled(isChecked);
                setEqualizerSettingsEnabled(isChecked);
                MDPlayerPreferences.saveEqualizerOn(isChecked);
                setEnabledSpinner(isChecked);
            }
        });

        // Initial frame state from the saved preference; the probe inside only runs once a service
        // is present.
        setEqualizerSettingsEnabled(MDPlayerPreferences.getEqualizerOn());

        mTuneEnableChk.setChecked(MDPlayerPreferences.getTuneOn());
        mTuneEnableChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tune switch only affects bass boost and virtualizer; the equalizer and its
                // frame are left as they are.
                setTuneEnabled(isChecked);
                setTuneSettingsEnabled(isChecked);
                MDPlayerPreferences.saveTuneOn(isChecked);
            }
        });

        // The tune frame starts usable only when both the tune and equalizer preferences are on.
        setTuneSettingsEnabled(MDPlayerPreferences.getTuneOn() && MDPlayerPreferences.getEqualizerOn());

        // If effects are not ready yet, the empty view stays until onServiceConnected finds them
        // initialized.
        if (mPlaybackService != null && mPlaybackService.getEffectsInitialized()) {
            setupPresetsSpinner();
        } else {
            mContent.setVisibility(View.GONE);
            mEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turning the equalizer off also locks the tune checkbox and frame. Turning it on unlocks the
     * tune frame only if the tune preference is on as well.
     */
    private void setEqualizerSettingsEnabled(boolean enabled) {
        setEqualizerBandSettingsEnabled(enabled);
        mTuneEnableChk.setEnabled(enabled);
        setTuneSettingsEnabled(enabled && MDPlayerPreferences.getTuneOn());
    }

    private void setEqualizerBandSettingsEnabled(boolean enabled) {
        // A requested enable is downgraded to disabled when the probe fails, with a toast once a
        // service is connected.
        if (enabled) { //Only if API enabled
            enabled = isEqualizerChangeSupported();
            if (!enabled && mPlaybackService != null) {
                ToastUtils.makeToast(R.string.eq_not_supported);
            }
        }
        // When disabled, the visible touch blocker swallows touches on the sliders, and the frame
        // is dimmed with its reset button off.
        mEqualizerFrameTouchBlocker.setVisibility(enabled ? View.GONE : View.VISIBLE);
        mEqualizerResetBtn.setEnabled(enabled);
        mEqualizerFrame.setAlpha(enabled ? EQUALIZER_FRAME_ALPHA_ENABLED : EQUALIZER_FRAME_ALPHA_DISABLED);
    }

    /**
     * Bass boost and virtualizer follow the equalizer switch, but only come on if the tune
     * preference is also on, so turning the equalizer off silences all three.
     */
    private void setEqualizerEnabled(boolean enabled) {
        mPlaybackService.setEqualizerEnabled(enabled);
        mPlaybackService.getVirtualizer().setEnabled(enabled && MDPlayerPreferences.getTuneOn());
        mPlaybackService.getBassBoost().setEnabled(enabled && MDPlayerPreferences.getTuneOn());
    }

    /**
     * Mirrors setEqualizerBandSettingsEnabled for the knob frame; an enable request is downgraded
     * when isTuneChangeSupported fails, with a toast once a service exists.
     */
    private void setTuneSettingsEnabled(boolean enabled) {
        if (enabled) { //Only if API enabled
            enabled = isTuneChangeSupported();
            if (!enabled && mPlaybackService != null) {
                ToastUtils.makeToast(R.string.eq_tune_not_supported);
            }
        }
        mTuneFrameTouchBlocker.setVisibility(enabled ? View.GONE : View.VISIBLE);
        mTuneResetBtn.setEnabled(enabled);
        mTuneFrame.setAlpha(enabled ? TUNE_FRAME_ALPHA_ENABLED : TUNE_FRAME_ALPHA_DISABLED);
    }

    private void setTuneEnabled(boolean enabled) {
        mPlaybackService.getVirtualizer().setEnabled(enabled);
        mPlaybackService.getBassBoost().setEnabled(enabled);
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.settings_equalizer_reset_btn)
    void resetEqualizer() {
        // After the service reset, both the current and the custom slot are overwritten with the
        // reset state, so the custom entry also returns to the reset curve.
        mPlaybackService.resetEqualizer();

        Equalizer equalizer = mPlaybackService.getEqualizer();
        saveCurrentEqualizerSettings(equalizer);
        saveCustomEqualizerSettings(equalizer);

        // The selection is derived again from the saved settings; if it differs from the current
        // one, the spinner's callback also runs.
        mCurrentPresetSpinner.setSelection(getCurrentPreset());

        setupEqualizerUI();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.settings_tune_reset_btn)
    void resetTune() {
        // Both strengths go to zero together; if either write throws, the method returns before
        // saving, so the stored knob values keep their previous state.
        BassBoost bassBoost = mPlaybackService.getBassBoost();
        Virtualizer virtualizer = mPlaybackService.getVirtualizer();

        try {
            bassBoost.setStrength((short) 0);
            virtualizer.setStrength((short) 0);
        } catch (RuntimeException e) {
            Logger.w(TAG, e);
            ToastUtils.makeToast(R.string.eq_error_reset_tune);
            return;
        }

        saveBassBoostSettings(bassBoost);
        saveVirtualizerSettings(virtualizer);

        setupFxUI();
    }

    /************************************
     * EQUALIZER UI
     ************************************/

    private void saveCurrentEqualizerSettings(Equalizer equalizer) {
        try {
            // Settings.toString gives the text form that Equalizer.Settings(String) parses back in
            // getCurrentEqualizerSettings; a failure is only logged and leaves the stored value
            // unchanged.
            MDPlayerPreferences.saveEqualizerCurrentSettings(equalizer.getProperties().toString());
        } catch (RuntimeException e) {
            Logger.w(TAG, e);
        }
    }

    private void saveCustomEqualizerSettings(Equalizer equalizer) {
        try {
            // The custom slot is what spinner position 0 loads through
            // loadCustomEqualizerSettings.
            MDPlayerPreferences.saveEqualizerCustomSettings(equalizer.getProperties().toString());
        } catch (RuntimeException e) {
            Logger.w(TAG, e);
        }
    }

    private void loadCustomEqualizerSettings() {
        String customSettings = MDPlayerPreferences.getEqualizerCustomSettings();

        try {
            // A stored string that cannot be parsed throws and is only logged, leaving the
            // equalizer as it was.
            Equalizer.Settings settings = new Equalizer.Settings(customSettings);
            mPlaybackService.setEqualizerProperties(settings);
        } catch (RuntimeException e) {
            Logger.w(TAG, "Cannot load custom equalizer settings", e);
        }
    }

    /**
     * Prefers the saved current-settings string over the live effect and reads the live properties
     * only when nothing is saved. Returns null if there is no equalizer or the live read throws.
     */
    private Equalizer.Settings getCurrentEqualizerSettings() {
        Equalizer equalizer = mPlaybackService.getEqualizer();
        if(equalizer == null) return null;

        String currentSettings = MDPlayerPreferences.getEqualizerCurrentSettings();
        if(currentSettings != null) {
            return new Equalizer.Settings(currentSettings);
        } else {
            try {
                return equalizer.getProperties();
            } catch (Throwable e) {
                return null;
            }
        }
    }

    /************************************
     * TUNE UI
     ************************************/

    private void saveVirtualizerSettings(Virtualizer virtualizer) {
        try {
            // Stored whenever a knob is released or reset; the knobs themselves are set up from
            // the live effect's strength, not from this string.
            MDPlayerPreferences.saveVirtualizerSettings(virtualizer.getProperties().toString());
        } catch (RuntimeException e) {
            Logger.w(TAG, e);
        }
    }

    private void saveBassBoostSettings(BassBoost bassBoost) {
        try {
            MDPlayerPreferences.saveBassBoostSettings(bassBoost.getProperties().toString());
        } catch (RuntimeException e) {
            Logger.w(TAG, e);
        }
    }

    /************************************
     * SETTINGS UI
     ************************************/

    private void setupPresetsSpinner() {
        int preset = getCurrentPreset();
        // A negative value means there is no service, no settings or a read error, and the spinner
        // is then left without an adapter.
        if (preset < 0) return;

        String[] array = getPresetStringArray();
        if (array != null) {
            ArrayAdapter<String> adapter = new PresetsSpinnerAdapter(getActivity(), Arrays.asList(array));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mCurrentPresetSpinner.setAdapter(adapter);
            mCurrentPresetSpinner.setSelection(preset);
            mCurrentPresetSpinner.setFocusable(true);
            mCurrentPresetSpinner.setFocusableInTouchMode(true);
            // While the spinner lacks focus, a tap is taken over: the press shows on ACTION_DOWN
            // and performClick on ACTION_UP opens it. Once focused, returning false leaves touches
            // to the spinner's own handling.
            mCurrentPresetSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!view.hasFocus()) {
                            mCurrentPresetSpinner.setPressed(true);
                            return true;
                        }
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (!view.hasFocus()) {
                            view.performClick();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    private void setupEqualizerUI() {
        final Equalizer equalizer = mPlaybackService.getEqualizer();

        // Slider values are offsets from the minimum level: with a range of -1500..1500 the max is
        // 3000, and a level of 300 shows as progress 1800.
        short max = equalizer.getNumberOfBands();
        final short minEQLevel = equalizer.getBandLevelRange()[0];
        final short maxEQLevel = equalizer.getBandLevelRange()[1];

        mBandMinLabel.setText(getLabelForBand(minEQLevel));
        mBandMaxLabel.setText(getLabelForBand(maxEQLevel));
        mBandCenterLabel.setText(getLabelForBand(0));
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_LIGHT,
                mBandMaxLabel, mBandMinLabel, mBandCenterLabel);

        // The container is cleared before the null check, so missing settings leave no band
        // sliders at all.
        mEqualizerContainer.removeAllViews();
        Equalizer.Settings settings = getCurrentEqualizerSettings();
        if(settings == null) return;

        for (short i = 0; i < max; i++) {
            // One inflated control per band, each holding a frequency label and a vertical slider.
            View controlView = View.inflate(getActivity(), R.layout.seek_bar_equalizer, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            controlView.setLayoutParams(layoutParams);

            TextView label = controlView.findViewById(R.id.text_label);
            label.setText(CustomFontSpanner.getFontSpannedCharSequence(getLabelForFrequency(equalizer.getCenterFreq(i))));

            final VerticalSeekBar seekBar = controlView.findViewById(R.id.seek_bar);
            seekBar.setMax(maxEQLevel - minEQLevel);
            // Positions come from the saved settings, not the live effect. The listener is
            // attached after this call, so setting the position writes nothing back.
            seekBar.setProgress(settings.bandLevels[i] - minEQLevel);

            final int band = i;
            seekBar.setOnSeekBarChangeListener(new SimpleOnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (mPlaybackService == null) return;

                    Equalizer equalizer = mPlaybackService.getEqualizer();
                    if (equalizer == null) return;

                    // On touch-down the live curPreset is marked custom, so that after release
                    // getCurrentPreset selects spinner position 0.
                    Equalizer.Settings settings = equalizer.getProperties();
                    settings.curPreset = PRESET_CUSTOM;
                    mPlaybackService.setEqualizerProperties(settings);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        // Applies every progress change to the equalizer captured when the view
                        // was built, converting the offset back to a level: progress 1800 with
                        // minimum -1500 gives 300.
                        equalizer.setBandLevel((short) band, (short) (progress + minEQLevel));
                    } catch (RuntimeException e) {
                        Logger.w(TAG, e);
                        ToastUtils.makeToast(R.string.eq_error_apply);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // On release the curve is saved as both current and custom. Resyncing the
                    // spinner may select position 0, whose callback loads that same custom curve.
                    saveCurrentEqualizerSettings(equalizer);
                    saveCustomEqualizerSettings(equalizer);

                    int preset = getCurrentPreset();
                    if (preset >= 0) {
                        mCurrentPresetSpinner.setSelection(preset);
                    }
                }
            });

            mEqualizerContainer.addView(controlView);
        }
    }

    private void setupFxUI() {
        final BassBoost bassBoost = mPlaybackService.getBassBoost();
        final Virtualizer virtualizer = mPlaybackService.getVirtualizer();

        // Without either effect the knobs are left unconfigured and without listeners.
        if (bassBoost == null || virtualizer == null) return;

        mSeekBoost.setMax(SEEK_BOOST_MAX_VALUE);
        // The knob starts from the effect's rounded strength; the fromUser check below keeps
        // changes made by code from being written back to the effect.
        mSeekBoost.setProgress(bassBoost.getRoundedStrength());
        mSeekBoost.setOnSeekBarChangeListener(new SimpleOnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    try {
                        bassBoost.setStrength((short) progress);
                    } catch (RuntimeException e) {
                        Logger.w(TAG, e);
                        ToastUtils.makeToast(R.string.eq_error_apply);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release is persisted; intermediate values are applied live but not
                // stored.
                saveBassBoostSettings(bassBoost);
            }
        });

        mSeekVirtualizer.setMax(SEEK_VIRTUALIZER_MAX_VALUE);
        mSeekVirtualizer.setProgress(virtualizer.getRoundedStrength());
        mSeekVirtualizer.setOnSeekBarChangeListener(new SimpleOnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    try {
                        virtualizer.setStrength((short) progress);
                    } catch (RuntimeException e) {
                        Logger.w(TAG, e);
                        ToastUtils.makeToast(R.string.eq_error_apply);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveVirtualizerSettings(virtualizer);
            }
        });
    }

    private String getLabelForFrequency(int frequency) {
        Resources resources = MDPlayerApplication.getInstance().getResources();

        // Zero and negative frequencies get a fixed label, since log10 is undefined there.
        if (frequency <= 0) {
            return "0" + resources.getString(R.string.hertz_short);
        }
        String[] values = resources.getStringArray(R.array.hertz_scale);

        int c = (int) (Math.log10(frequency) / Math.log10(FREQUENCY_MULTIPLIER));

        // Integer division drops the remainder: 1500000 gives c = 2 and 1500000/1000000 = 1,
        // labelled 1 followed by entry 2.
        frequency /= (int) Math.pow(FREQUENCY_MULTIPLIER, c);
        return frequency + values[c];
    }

    private String getLabelForBand(int band) {
        Resources resources = MDPlayerApplication.getInstance().getResources();

        // Zero is handled first because log10(0) is negative infinity and cannot index the scale
        // array.
        if (band == 0) {
            return "0" + resources.getString(R.string.millibel_short);
        }

        String[] values = resources.getStringArray(R.array.bels_scale);

        int c = (int) Math.log10(Math.abs(band));

        // The division by Math.pow yields a double, so labels carry a decimal part, for example
        // 1000 becomes 1.0 followed by entry 3.
        return ((band < 0 ? NEGATIVE_BAND_VALUE : POSITIVE_BAND_VALUE) * Math.abs(band) / Math.pow(LABEL_MULTIPLIER, c)) + values[c];
    }

    /************************************
     * MENU
     ************************************/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.equalizer, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.action_equalizer_preset);

        // Runs on each menu preparation: the spinner's state follows the checkbox and the probe,
        // and the same spinner instance is attached as the item's action view.
        mCurrentPresetSpinner.setEnabled(mEqualizerEnableChk.isChecked());
        setEnabledSpinner(mEqualizerEnableChk.isChecked());
        item.setActionView(mCurrentPresetSpinner);
    }

    private void setEnabledSpinner(boolean enabled) {
        // The non-short-circuit & runs the probe, which writes to the equalizer, even when enabled
        // is false.
        if (enabled & isEqualizerChangeSupported()) {
            mCurrentPresetSpinner.setEnabled(true);
            mCurrentPresetSpinner.setAlpha(EQUALIZER_FRAME_ALPHA_ENABLED);
        } else {
            mCurrentPresetSpinner.setEnabled(false);
            mCurrentPresetSpinner.setAlpha(EQUALIZER_FRAME_ALPHA_DISABLED);
        }
    }

    private String[] getPresetStringArray() {

        if (mPlaybackService == null) return null;

        Equalizer equalizer = mPlaybackService.getEqualizer();
        // One slot more than the preset count: index 0 is the custom label, and index i+1 holds
        // preset i, matching the mapping used by the selection callback.
        String[] array = new String[equalizer.getNumberOfPresets() + 1];
        array[0] = getString(R.string.equalizer_custom);
        for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
            array[i + 1] = equalizer.getPresetName(i);
        }
        return array;
    }

    /**
     * Get legal values for custom presets and "default"
     * @return -1 means error, 0 - custom preset, 1..n - equalizer presets (n = presetsNumber + 1)
     */
    private int getCurrentPreset() {
        if (mPlaybackService == null) return -1;

        Equalizer equalizer = mPlaybackService.getEqualizer();
        Equalizer.Settings settings = getCurrentEqualizerSettings();
        if(settings == null) return -1;

        int preset;
        short max;

        try {
            preset = settings.curPreset;
            max = equalizer.getNumberOfPresets();
        } catch (Exception e) {
            Logger.w(TAG, e);
            return -1;
        }

        // With five presets, a curPreset of 2 gives spinner position 3, and a curPreset of -1
        // gives 0, the custom slot.
        return preset >= 0 && preset <= max ? preset + 1 : 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /************************************
     * ACTION BAR CUSTOM LISTENER
     ************************************/

    @Override
    public void onActionBarTitlePressed() {
        // Tapping the title leaves the screen by popping the back stack.
        getFragmentManager().popBackStack();
    }

    /************************************
     * HELPER METHODS
     ************************************/

    private boolean isEqualizerChangeSupported() {
        if(mPlaybackService == null) return false;

        Equalizer equalizer = mPlaybackService.getEqualizer();
        if (equalizer == null) return false;

        // Probe the equalizer by re-applying its current state
        try {
            short preset = equalizer.getCurrentPreset();

            // An equalizer with no bands counts as unsupported, and band 0 is the one used for the
            // write test.
            if (equalizer.getNumberOfBands() < 1) return false;

            equalizer.setBandLevel((short) 0, equalizer.getBandLevel((short) 0));

            // Only a preset index within 0..count-1 is applied again; any other value is left as
            // the band write made it.
            if (preset >= 0 && preset < equalizer.getNumberOfPresets()) {
                equalizer.usePreset(preset);
            }
        } catch (Throwable e) {
            // Any Throwable, not only runtime exceptions, marks band editing as unsupported.
            return false;
        }

        return true;
    }

    private boolean isTuneChangeSupported() {
        if(mPlaybackService == null) return false;

        BassBoost bassBoost = mPlaybackService.getBassBoost();
        Virtualizer virtualizer = mPlaybackService.getVirtualizer();

        if (bassBoost == null || virtualizer == null) return false;

        // Both effects must report strength support, then each has its own rounded strength
        // written back as a write test; any Throwable means unsupported.
        if(!bassBoost.getStrengthSupported() || !virtualizer.getStrengthSupported()) {
            return false;
        }

        try {
            bassBoost.setStrength(bassBoost.getRoundedStrength());
            virtualizer.setStrength(virtualizer.getRoundedStrength());
        } catch (Throwable e) {
            return false;
        }

        return true;
    }

    /************************************
     * SPINNER ADAPTER WITH CUSTOM FONT
     ************************************/

    private static class PresetsSpinnerAdapter extends ArrayAdapter<String> {

        /**
         * The font is loaded from assets for each adapter, and setupPresetsSpinner creates a new
         * adapter on every call.
         */
        private final Typeface font = Typeface.createFromAsset(MDPlayerApplication.getInstance().getAssets(), "fonts/Roboto-Light.ttf");

        private PresetsSpinnerAdapter(Context context, List<String> objects) {
            super(context, R.layout.spinner_equalizer_preset_label, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) super.getView(position, convertView, parent);
            tv.setTypeface(font);
            return tv;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
            tv.setTypeface(font);
            return tv;
        }
    }
}
