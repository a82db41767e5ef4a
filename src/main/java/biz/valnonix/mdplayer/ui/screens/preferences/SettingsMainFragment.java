/*
 * Runs the main settings screen. It binds labels that show the current preference values, and on
 * each click it either opens a dialog or pushes a sub-screen fragment, writing changes back
 * through MDPlayerPreferences. On first entry the toolbar swaps from the previous screen's title
 * to the settings title and the content slides in. After a restore or a return from a sub-screen,
 * the action bar is set directly instead. Going back plays a reverse slide and then pops the back
 * stack. The equalizer summary is rebuilt from the playback service's audio effects when the view
 * is created, on resume and on connection, whenever the service is present.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.dialogs.AbstractOkCancelDialog;
import biz.valnonix.mdplayer.dialogs.AlertDialog;
import biz.valnonix.mdplayer.dialogs.DialogIdEnum;
import biz.valnonix.mdplayer.dialogs.TrackDisplayOptionsDialog;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.BackPressedListener;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.DialogFragmentsInit;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.TransitionNone;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.AbstractLibraryFragment;
import biz.valnonix.mdplayer.ui.views.SimpleAnimationListener;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * The host activity routes back presses and title presses here. allowBack returns false, and
 * doBack runs its own exit animation before popping the back stack.
 */
public class SettingsMainFragment extends AbstractLibraryFragment implements ActionBarTitlePressedListener, DialogFragmentsInit, BackPressedListener {
    /**
     * Passed as the back-stack name each time a settings sub-fragment is added.
     */
    private static final String TAG = SettingsMainFragment.class.getSimpleName();
    private static final float TOOLBAR_TRANSLATION_Y = 0.0001f;
    /**
     * libraryUpdateReceiver switches this label between the enabled update text and the disabled
     * scanning text.
     */
    @BindView(R.id.settings_music_library_update_label1)
    TextView					                        musicLibraryLabel;
    /**
     * Its height is forced to match mCp1251PatchBtn whenever that button is laid out with a
     * non-zero height.
     */
    @BindView(R.id.settings_music_library_update_btn)
    LinearLayout                                        updateMusicLibraryBtn;
    @BindView(R.id.content)
    View 												mContentView;
    @BindView(R.id.settings_cp1251_patch_current_label2)
    TextView                                            mCp1251PatchLabel;
    @BindView(R.id.settings_track_display_option_equalizer_label2)
    TextView                                            mEqualizerPresetLabel;
    @BindView(R.id.settings_track_display_option_current_label2)
    TextView											mTrackDisplayOptionCurrentLabel;
    @BindView(R.id.settings_headphones_plug_in_current_label2)
    TextView											mHeadphonesPlugInActionCurrentLabel;
    @BindView(R.id.settings_hidden_folders_label2)
    TextView											mHiddenFoldersLabel;
    @BindView(R.id.settings_music_library_source_label2)
	TextView											mMusicLibrarySourceLabel;
    @BindView(R.id.settings_cp1251_patch_btn)
    LinearLayout                                        mCp1251PatchBtn;

    /**
     * Starting alpha of the content view before the entry animation fades it in.
     */
    private static final int CONTENT_VIEW_ALPHA                 = 0;
    /**
     * Resting translation: entry animations end here, the return animation starts here, and the
     * toolbar views are reset to it.
     */
    private static final int TRANSLATION_Y 		= 0;
    /**
     * These int alpha bounds are widened to float when passed to ObjectAnimator.ofFloat.
     */
    private static final int ANIMATION_ALPHA_START          	= 0;
    private static final int ANIMATION_ALPHA_END                = 1;
    /**
     * Equalizer summary built by updatePresetLabel and cached between calls. It stays null until
     * the service has been seen, and a TextView given null shows empty text.
     */
    private String                                      mPresetLabel;

    /**
     * Registered in onResume and unregistered in onPause, so scan broadcasts only reach the label
     * while the screen is resumed.
     */
    BroadcastReceiver libraryUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any action other than these two leaves the label unchanged.
            if (action.equals("biz.valnonix.mdplayer.SCAN_IN_PROGRESS")) {
                musicLibraryLabel.setEnabled(false);
                musicLibraryLabel.setText(R.string.scanning_library);
            } else if (action.equals("biz.valnonix.mdplayer.SCAN_FINISHED")) {
                musicLibraryLabel.setEnabled(true);
                musicLibraryLabel.setText(R.string.settings_update_music_library);
            }
        }
    };

    @OnClick(R.id.settings_music_library_update_btn)
	void updateMusicLibrary() {
        // The label is not touched here; it changes only through the scan broadcasts handled by
        // libraryUpdateReceiver.
        MusicGrabberService.startScan();
	}

	@OnClick(R.id.settings_track_display_option_btn)
	void openTrackDisplayOptions(){
        openTrackOptionsDialog(true);
	}

    @OnClick(R.id.settings_headphones_plug_in_btn)
	void openHeadphonesPlugInSettings(){
        openTrackOptionsDialog(false);
	}

    /**
     * One two-choice dialog serves two settings, and isTrackOptions picks which preference is
     * read, written and tagged as the dialog id. The radio ids act as generic first and second
     * choices: for headphones, track_title stands for NONE and track_file_name stands for RESUME.
     */
    private void openTrackOptionsDialog(final boolean isTrackOptions) {
        final TrackDisplayOptionsDialog dialog = TrackDisplayOptionsDialog.newInstance(isTrackOptions);

        dialog.setOkButtonText(R.string.done);

        dialog.setOnOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog and then asks the activity to refresh its bottom panel.
                dialog.dismiss();
                // Update bottom button panel
                ((MainFragmentHolderActivity) getActivity()).updateBottomPanel();
            }
        });

        // Choices are saved as they are clicked, so only the Done button is offered.
        dialog.showCancelButton(false);

        if (isTrackOptions) {
            // Example: a stored title option checks track_title, and a stored filename option
            // checks track_file_name.
            dialog.setCheckedRadioButton(MDPlayerPreferences.getTrackDisplayOption() ==
                    MDPlayerPreferences.TrackDisplayOption.title ? R.id.track_title : R.id.track_file_name, false, true);
        } else {
            dialog.setCheckedRadioButton(MDPlayerPreferences.getHeadphonesPlugInAction() ==
                    MDPlayerPreferences.HeadphonesPlugInAction.NONE ? R.id.track_title : R.id.track_file_name, false, false);
        }

        dialog.setOnTwoStateRadioButtonClickedListener(new TrackDisplayOptionsDialog.OnTwoStateRadioButtonClickedListener() {
            @Override
            public void buttonClicked(int buttonId) {

                // Each click saves at once, before Done is pressed. An id outside these two cases
                // saves nothing but still refreshes the labels.
                switch (buttonId) {
                    case R.id.track_file_name:
                        if (isTrackOptions) {
                            MDPlayerPreferences.saveTrackDisplayOption(MDPlayerPreferences.TrackDisplayOption.filename);
                        } else {
                            MDPlayerPreferences.saveHeadphonesPlugInAction(MDPlayerPreferences.HeadphonesPlugInAction.RESUME);
                        }

                        break;
                    case R.id.track_title:
                        if (isTrackOptions) {
                            MDPlayerPreferences.saveTrackDisplayOption(MDPlayerPreferences.TrackDisplayOption.title);
                        } else {
                            MDPlayerPreferences.saveHeadphonesPlugInAction(MDPlayerPreferences.HeadphonesPlugInAction.NONE);
                        }
                        break;
                }

                // Refreshes the value labels on this screen after every click.
                updateSettingsValuesViews();
            }
        });
        // The dialog is shown first; its id and the initDialogFragments pass follow.
        dialog.show(getFragmentManager(), null);

        // initDialogFragments only handles Cp1251WorOptionDialog, so for these two ids it changes
        // nothing; the listeners above are already attached.
        dialog.setId(isTrackOptions ? DialogIdEnum.TrackDisplayOptions : DialogIdEnum.HeadPhonesPlugIn);
        initDialogFragments(dialog);
    }

	@OnClick(R.id.settings_music_library_btn)
	void openMusicLibrarySettings(){
		// With this flag set, the next onViewCreated after popping back skips the entry animation
		// and sets the action bar directly.
		mSubScreenOpened = true;
		MiscUtils.addSettingsSubFragmentWithBackStack(getFragmentManager(), TAG, SettingsMusicLibraryFragment.newInstance());
	}

	@OnClick(R.id.settings_hidden_folders_btn)
	void openHiddenFoldersSettings(){
		mSubScreenOpened = true;
		MiscUtils.addSettingsSubFragmentWithBackStack(getFragmentManager(), TAG, new SettingsHiddenFoldersFragment());
	}

    @OnClick(R.id.settings_equalizer_btn)
    void openEqualizerSettings() {
        mSubScreenOpened = true;
        MiscUtils.addSettingsSubFragmentWithBackStack(getFragmentManager(), TAG, SettingsEqualizerFragment.newInstance());
    }

    @OnClick(R.id.settings_cp1251_patch_btn)
    void showCp1251OptionDialog() {
        // No listeners are attached here; initDialogFragments adds them by matching the id set
        // below.
        final AlertDialog dialog = AlertDialog.newInstance(R.string.cp1251_workaround_patch_title_short, getString(R.string.change_may_take_some_time));
        dialog.show(getFragmentManager(), null);
        dialog.setOkButtonText(R.string.apply);
        dialog.setOkButtonTextColor(ContextCompat.getColor(getActivity(), R.color.blue));
        dialog.setId(DialogIdEnum.Cp1251WorOptionDialog);
        initDialogFragments(dialog);
    }

    @OnClick(R.id.user_information_btn)
    void openUserInformationSettings() {
        mSubScreenOpened = true;
        MiscUtils.addSettingsSubFragmentWithBackStack(getFragmentManager(), TAG, new UserInformationFragment());
    }

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// Only when restoring from saved state, the exit transition becomes a 300 ms
		// TransitionNone.
		setHasOptionsMenu(true);

		if (savedState != null) {
			Transition transition = new TransitionNone();
			transition.setDuration(300);
			setExitTransition(transition);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View v = inflater.inflate(R.layout.fragment_settings_main, container, false);

		// Fills the @BindView fields from the inflated layout; the click handlers are bound by
		// @OnClick.
		ButterKnife.bind(this, v);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Set padding for content view depending on the status bar and action bar height
		int topPadding = getResources().getDimensionPixelSize(R.dimen.action_bar_size) +
				MDPlayerApplication.getStatusBarHeight();
		mContentView.setPadding(mContentView.getPaddingLeft(), topPadding, mContentView.getPaddingRight(), mContentView.getPaddingBottom());

		initToolbar(view);

		// Set current music grabber source
        if (MDPlayerPreferences.getMusicCustomSourcesEnabled())
        	mMusicLibrarySourceLabel.setText(R.string.manually_selected_sources);

		// Set current values depending on the settings
		mHeadphonesPlugInActionCurrentLabel.setText(getResources().getStringArray(R.array.headphones_plug_in_action)[MDPlayerPreferences.getHeadphonesPlugInAction().ordinal()]);
		mTrackDisplayOptionCurrentLabel.setText(getResources().getStringArray(R.array.track_display_options)[MDPlayerPreferences.getTrackDisplayOption().ordinal()]);

        // Counts rows from the hidden-folders content provider.
        int hiddenFolders = getHiddenFoldersCount();
        if (getHiddenFoldersCount() > 0) {
        	// Example: a count of 3 is formatted into the hidden_items string; a count of 0 shows
        	// hidden_none.
        	mHiddenFoldersLabel.setText(String.format(view.getContext().getString(R.string.hidden_items), hiddenFolders));
        } else {
			mHiddenFoldersLabel.setText(R.string.hidden_none);
        }

        // If the service is not yet connected, the label gets the cached value or null, and
        // onServiceConnected fills it in later.
        if (mPlaybackService != null)
            updatePresetLabel();

        mEqualizerPresetLabel.setText(mPresetLabel);

		updateCp1251PatchLabelText();

        // These caption labels are not bound fields, so they are looked up here only for font
        // styling.
        TextView trackDisplayOptionLabel = view.findViewById(R.id.settings_track_display_option_current_label1);
        TextView libraryUpdateLabel = view.findViewById(R.id.settings_music_library_update_label1);
        TextView headphonesPlugInLabel = view.findViewById(R.id.settings_headphones_plug_in_current_label1);
        TextView hiddenFoldersLabel = view.findViewById(R.id.settings_hidden_folders_label1);
		TextView librarySourceLabel = view.findViewById(R.id.settings_music_library_source_label1);
		TextView equalizerLabel = view.findViewById(R.id.settings_track_display_option_equalizer_label1);
        TextView cp1251PatchLabel = view.findViewById(R.id.settings_cp1251_patch_current_label1);
        TextView userInfoLabel = view.findViewById(R.id.user_information_label1);

		// Caption labels get the condensed regular face and value labels get the condensed light
		// face.
		CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR, trackDisplayOptionLabel, libraryUpdateLabel, headphonesPlugInLabel, hiddenFoldersLabel, librarySourceLabel, equalizerLabel, cp1251PatchLabel, userInfoLabel);
		CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_LIGHT, mTrackDisplayOptionCurrentLabel, mHeadphonesPlugInActionCurrentLabel, mHiddenFoldersLabel, mMusicLibrarySourceLabel, mEqualizerPresetLabel, mCp1251PatchLabel);


		// After a restore or a return from a sub-screen, the title is set at once; only a fresh
		// entry animates.
		if ((savedInstanceState != null) || mSubScreenOpened) {
			initActionBar();
		} else {
			startAfterEnterTransitionAnimation();
		}

		// Cleared so that only the next re-creation after a sub-screen skips the animation.
		mSubScreenOpened = false;

        // Runs on every layout change of the cp1251 button, and only acts once that button has a
        // real height.
        mCp1251PatchBtn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v.getHeight() > 0) {
                    alignUpdateLibraryButtonHeight();
                }
            }
        });
    }

    /**
     * Copies the cp1251 button's measured height into the update button's layout params and
     * requests a new layout.
     */
    private void alignUpdateLibraryButtonHeight() {
        ViewGroup.LayoutParams lp = updateMusicLibraryBtn.getLayoutParams();
        lp.height = mCp1251PatchBtn.getHeight();
        updateMusicLibraryBtn.requestLayout();
    }

    private void startAfterEnterTransitionAnimation() {
		// The toolbar and content animations start together and each run on their own timers.
		showToolBarAnimation();
		showContentViewAnimation();
	}

	/**
	 * The fragment arguments carry the previous screen's title and up-indicator state, so the
	 * toolbar first shows the old screen. It then fades and lifts those items away before
	 * switching to the settings title.
	 */
	private void showToolBarAnimation() {
		final MainFragmentHolderActivity activity = (MainFragmentHolderActivity) getActivity();
		boolean showUpButton = false;
		if (getArguments() != null) {
			activity.setActionBarTitle(getArguments().getString("previous_title"));
			showUpButton = getArguments().getBoolean("previous_up_indicator");
		}
		((MainFragmentHolderActivity)getActivity()).setUpIndicatorEnabled(showUpButton);

		// Example: a 168 px action bar gives deltaY = -56, lifting items by a third of its height
		// as they fade.
		int deltaY = -getResources().getDimensionPixelSize(R.dimen.action_bar_size) / 3;

		// Fade out the previous toolbar items before switching to the settings title
		if (showUpButton) {
			// The up button is animated out only when the previous screen showed it.
			ObjectAnimator alphaUp = ObjectAnimator.ofFloat(mToolbarButton, "alpha", 1.0f, 0.0f);
			ObjectAnimator translationUp = ObjectAnimator.ofFloat(mToolbarButton, "translationY", 0f, deltaY);
			AnimatorSet animatorSetUp = new AnimatorSet();
			animatorSetUp.setStartDelay(200);
			animatorSetUp.playTogether(alphaUp, translationUp);
			animatorSetUp.setDuration(250);
			animatorSetUp.start();
		}

		ObjectAnimator alphaUp = ObjectAnimator.ofFloat(mToolBarTextView, "alpha", 1.0f, 0.0f);
		ObjectAnimator translationUp = ObjectAnimator.ofFloat(mToolBarTextView, "translationY", 0f, deltaY);
		AnimatorSet animatorSetUp = new AnimatorSet();
		animatorSetUp.setStartDelay(200);
		animatorSetUp.playTogether(alphaUp, translationUp);
		animatorSetUp.setDuration(250);
		animatorSetUp.addListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Once the old title has faded, sets the settings title and up indicator, resets
				// both views' translation and fades them in over 250 ms.
				initActionBar();
				mToolbar.invalidate();

				mToolBarTextView.setTranslationY(TRANSLATION_Y);
				mToolbarButton.setTranslationY(TRANSLATION_Y);
				ObjectAnimator titleFadeIn = ObjectAnimator.ofFloat(mToolBarTextView, "alpha", ANIMATION_ALPHA_START, ANIMATION_ALPHA_END);
				titleFadeIn.setDuration(250);
				titleFadeIn.start();

				ObjectAnimator buttonFadeIn = ObjectAnimator.ofFloat(mToolbarButton, "alpha", ANIMATION_ALPHA_START, ANIMATION_ALPHA_END);
				buttonFadeIn.setDuration(250);
				buttonFadeIn.start();
			}
		});
		animatorSetUp.start();
	}

	/**
	 * Content starts shifted down and transparent. After a 300 ms delay it slides back to 0 over
	 * 250 ms while fading in over 200 ms.
	 */
	private void showContentViewAnimation() {
		final int startTranslationY = getResources().getDimensionPixelSize(R.dimen.content_anim_translation_y);
		mContentView.setTranslationY(startTranslationY);
		mContentView.setAlpha(CONTENT_VIEW_ALPHA);

		ObjectAnimator translationContent = ObjectAnimator.ofFloat(mContentView, "translationY", startTranslationY, TRANSLATION_Y);
		translationContent.setStartDelay(300);
		translationContent.setDuration(250);
		translationContent.addListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(false);
			}
		});
		translationContent.start();

		ObjectAnimator alphaContentView = ObjectAnimator.ofFloat(mContentView, "alpha", ANIMATION_ALPHA_START, ANIMATION_ALPHA_END);
		alphaContentView.setStartDelay(300);
		alphaContentView.setDuration(200);
		alphaContentView.start();
	}

    private void updateCp1251PatchLabelText() {
        // Shows enabled or disabled from the stored flag, then reapplies the light font span to
        // the new text.
        if (MDPlayerPreferences.getCp1251PatchEnabled()) {
            mCp1251PatchLabel.setText(R.string.enabled);
        } else {
            mCp1251PatchLabel.setText(R.string.disabled);
        }

        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, mCp1251PatchLabel);

    }

	@Override
	public void onResume() {
		super.onResume();
        // Rebuilds the equalizer summary on each resume while the service is present, so changes
        // made in the equalizer sub-screen appear.
        if (mPlaybackService != null) {
            updatePresetLabel();
            mEqualizerPresetLabel.setText(mPresetLabel);
            CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, mEqualizerPresetLabel);
        }
        // Must stay paired with unregisterReceivers in onPause so the receiver is not registered
        // twice.
        registerReceivers();
	}

    private void registerReceivers() {
        IntentFilter intentFilter =  new IntentFilter();
        intentFilter.addAction("biz.valnonix.mdplayer.SCAN_FINISHED");
        intentFilter.addAction("biz.valnonix.mdplayer.SCAN_IN_PROGRESS");
        // Registered on the activity, so getActivity must be non-null at this point.
        getActivity().registerReceiver(libraryUpdateReceiver, intentFilter);
    }

    private void unregisterReceivers() {
        getActivity().unregisterReceiver(libraryUpdateReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
    }

	@Override
	public void onServiceConnected(PlaybackService playbackService) {
        super.onServiceConnected(playbackService);
        updatePresetLabel();
        if (mEqualizerPresetLabel != null) {
            mEqualizerPresetLabel.setText(mPresetLabel);
            CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, mEqualizerPresetLabel);
        }

	}

    /**
     * Requires mPlaybackService to be non-null. Any exception while reading the equalizer yields
     * the off text. When enabled, a preset index outside 0..numberOfPresets yields the custom
     * text; otherwise the device's preset name is used.
     */
    private void updatePresetLabel() {
        Equalizer eq = mPlaybackService.getEqualizer();
        short currentPreset;
        short numberOfPresets;
        boolean isEqualizerEnabled;
        try {
            currentPreset = eq.getCurrentPreset();
            numberOfPresets = eq.getNumberOfPresets();
            isEqualizerEnabled = eq.getEnabled();
        } catch (Exception e) {
            mPresetLabel = getString(R.string.off);
            return;
        }
        if (!isEqualizerEnabled) {
            mPresetLabel = getString(R.string.off);
        } else if (currentPreset < 0 || currentPreset > numberOfPresets) {
            mPresetLabel = getString(R.string.equalizer_custom);
        } else {
            mPresetLabel = eq.getPresetName(currentPreset);
        }
        boolean isTuneOn;

        try {
            // The tune suffix requires both bass boost and virtualizer to be enabled; if either is
            // off, the equalizer text stands alone.
            isTuneOn = mPlaybackService.getBassBoost().getEnabled() && mPlaybackService.getVirtualizer().getEnabled();
        } catch (Exception e) {
            // Effects state unavailable, keep the equalizer label only
            return;
        }

        if (isTuneOn) {
            // Example result: the preset name, then " / ", then the tune_on string.
            mPresetLabel += " / " + getString(R.string.tune_on);
        }
    }

	private void initActionBar() {
		final MainFragmentHolderActivity activity = (MainFragmentHolderActivity) getActivity();
		// Sets the settings title and always enables the up indicator, whatever the previous
		// screen had.
		activity.setActionBarTitle(R.string.settings_title);

		((MainFragmentHolderActivity)getActivity()).setUpIndicatorEnabled(true);
	}

	@Override
	public boolean isBottomPanelEnabled() {
		// Keeps the activity's bottom panel visible on this screen.
		return true;
	}

	@Override
	public void onActionBarTitlePressed() {
		// Pressing the title goes back, the same as doBack.
		doBack();
	}

	@Override
	public boolean allowBack() {
		return false;
	}

	@Override
    public void doBack() {
		((MainFragmentHolderActivity)getActivity()).enableTouchScreenLock(true);

		showReturnAnimation(new Runnable() {
			@Override
			public void run() {
				mToolbar.setTranslationY(TOOLBAR_TRANSLATION_Y);

				// Clears the shared-element return transition and then pops the back stack,
				// provided the fragment still has a manager.
				setSharedElementReturnTransition(null);
				FragmentManager fm = getFragmentManager();
				if (fm != null)
				    fm.popBackStack();
			}
		});
	}

	/**
	 * Reverses the content entry: slides down to content_anim_translation_y and fades to 0
	 * together over 150 ms with fast-out-slow-in. The runnable runs when the animation ends.
	 */
	private void showReturnAnimation(final Runnable afterAnim) {
		final int startTranslationY = getResources().getDimensionPixelSize(R.dimen.content_anim_translation_y);
		ObjectAnimator translationY = ObjectAnimator.ofFloat(mContentView, "translationY", TRANSLATION_Y, startTranslationY);
		ObjectAnimator alpha = ObjectAnimator.ofFloat(mContentView, "alpha", 1.0f, 0.0f);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(translationY, alpha);
		animatorSet.setInterpolator(new FastOutSlowInInterpolator());
		animatorSet.setDuration(150);

		animatorSet.addListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				afterAnim.run();
			}
		});
		animatorSet.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No item ids are handled here; every selection goes to the superclass.
		switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static and based on the application instance, so it does not need an attached fragment. It
     * returns the provider's row count, or 0 when the query returns a null cursor.
     */
    public static int getHiddenFoldersCount() {
        MDPlayerApplication app = MDPlayerApplication.getInstance();
        ContentResolver resolver = app.getContentResolver();
        Cursor cursor = resolver.query(MusicLibraryProvider.HiddenFolders.HiddenFoldersEntry.CONTENT_URI, null, null, null, null);
        int result = 0;
        if (cursor != null) {
        	result = cursor.getCount();
        	cursor.close();
        }

        return result;
    }

    @Override
    public void initDialogFragments(final AbstractOkCancelDialog dialog) {

        // Only the cp1251 dialog is handled; any other id leaves the dialog's listeners unchanged.
        switch (dialog.getDialogId()) {
            case Cp1251WorOptionDialog:
                dialog.setOnOkButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Apply flips the stored flag rather than setting it, so each Apply
                        // inverts the current state. It then forces a track metadata update and
                        // refreshes the label.
                        MDPlayerPreferences.saveCp1251PatchEnabled(!MDPlayerPreferences.getCp1251PatchEnabled());
                        DatabaseUtils.forceUpdateTrackMetadata();
                        updateCp1251PatchLabelText();
                    }
                });

                dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
        }

    }

    private void updateSettingsValuesViews() {
        // Returns early when detached, because getResources would throw without an activity.
        if (getActivity() == null) {
            return;
        }

        String[] values = getResources().getStringArray(R.array.track_display_options);
        int index = MDPlayerPreferences.getTrackDisplayOption().ordinal();
        mTrackDisplayOptionCurrentLabel.setText(values[index]);

        values = getResources().getStringArray(R.array.headphones_plug_in_action);
        index = MDPlayerPreferences.getHeadphonesPlugInAction().ordinal();
        mHeadphonesPlugInActionCurrentLabel.setText(values[index]);

        // The new text loses the earlier span, so the condensed light font is applied again.
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_LIGHT, mTrackDisplayOptionCurrentLabel, mHeadphonesPlugInActionCurrentLabel);
    }
}
