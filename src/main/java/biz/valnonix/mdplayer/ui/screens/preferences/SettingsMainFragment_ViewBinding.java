/*
 * Connects the views of SettingsMainFragment's layout to the fragment's fields and click handlers,
 * and later disconnects them. The constructor looks up each view by resource id under the given
 * root view. It assigns seven labels and two LinearLayout buttons to the fragment. It then
 * attaches debounced click listeners to eight clickable views, each calling the matching fragment
 * method. Every clickable view is also kept in a private field so that unbind() can remove its
 * listener. unbind() works once per instance; a second call throws because target has already been
 * cleared.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Implements ButterKnife's Unbinder, so the fragment can hold this object and release all bindings
 * through a single unbind() call when its view goes away.
 */
public class SettingsMainFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. unbind() sets it to null, which marks the binding as released and
   * makes a repeated unbind fail fast.
   */
  private SettingsMainFragment target;

  /**
   * These eight fields hold the clickable views separately from the fragment's own fields. Six of
   * them (track display, headphones, music library, hidden folders, equalizer and user
   * information) have no fragment field, so without these fields their listeners could not be
   * removed later.
   */
  private View cp1251PatchBtnView;
  private View updateMusicLibraryBtnView;
  private View trackDisplayOptionsBtnView;
  private View headphonesPlugInBtnView;
  private View musicLibraryBtnView;
  private View hiddenFoldersBtnView;
  private View equalizerBtnView;
  private View userInformationBtnView;

  /**
   * source is the root of the inflated layout. Every lookup is required: a missing id, or a view
   * of the wrong class, makes construction fail with an exception whose message includes the
   * quoted field or method description.
   */
  public SettingsMainFragment_ViewBinding(final SettingsMainFragment target, View source) {
    this.target = target;

    View view;
    // mContentView is looked up as a plain View with no type check, unlike the labels below, which
    // must be TextViews.
    target.mContentView = Utils.findRequiredView(source, R.id.content, "field 'mContentView'");
    target.mTrackDisplayOptionCurrentLabel = Utils.findRequiredViewAsType(source, R.id.settings_track_display_option_current_label2, "field 'mTrackDisplayOptionCurrentLabel'", TextView.class);
    target.mHeadphonesPlugInActionCurrentLabel = Utils.findRequiredViewAsType(source, R.id.settings_headphones_plug_in_current_label2, "field 'mHeadphonesPlugInActionCurrentLabel'", TextView.class);
    target.mHiddenFoldersLabel = Utils.findRequiredViewAsType(source, R.id.settings_hidden_folders_label2, "field 'mHiddenFoldersLabel'", TextView.class);
    target.mMusicLibrarySourceLabel = Utils.findRequiredViewAsType(source, R.id.settings_music_library_source_label2, "field 'mMusicLibrarySourceLabel'", TextView.class);
    target.mEqualizerPresetLabel = Utils.findRequiredViewAsType(source, R.id.settings_track_display_option_equalizer_label2, "field 'mEqualizerPresetLabel'", TextView.class);
    target.mCp1251PatchLabel = Utils.findRequiredViewAsType(source, R.id.settings_cp1251_patch_current_label2, "field 'mCp1251PatchLabel'", TextView.class);
    // For views that are both a field and a click target, the view is found once. It is then cast
    // for the fragment field and reused for the listener, so the same instance ends up in both
    // places.
    view = Utils.findRequiredView(source, R.id.settings_cp1251_patch_btn, "field 'mCp1251PatchBtn' and method 'showCp1251OptionDialog'");
    target.mCp1251PatchBtn = Utils.castView(view, R.id.settings_cp1251_patch_btn, "field 'mCp1251PatchBtn'", LinearLayout.class);
    cp1251PatchBtnView = view;
    // DebouncingOnClickListener ignores a click that arrives while a previous click is still being
    // handled. A quick double tap therefore calls showCp1251OptionDialog only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCp1251OptionDialog();
      }
    });
    target.musicLibraryLabel = Utils.findRequiredViewAsType(source, R.id.settings_music_library_update_label1, "field 'musicLibraryLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.settings_music_library_update_btn, "field 'updateMusicLibraryBtn' and method 'updateMusicLibrary'");
    target.updateMusicLibraryBtn = Utils.castView(view, R.id.settings_music_library_update_btn, "field 'updateMusicLibraryBtn'", LinearLayout.class);
    updateMusicLibraryBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.updateMusicLibrary();
      }
    });
    // From here on, the buttons are bound only for clicks. Their description string names just the
    // method, because the fragment keeps no field for them.
    view = Utils.findRequiredView(source, R.id.settings_track_display_options_btn, "method 'openTrackDisplayOptions'");
    trackDisplayOptionsBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openTrackDisplayOptions();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_headphones_plug_in_btn, "method 'openHeadphonesPlugInSettings'");
    headphonesPlugInBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openHeadphonesPlugInSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_music_library_btn, "method 'openMusicLibrarySettings'");
    musicLibraryBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openMusicLibrarySettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_hidden_folders_btn, "method 'openHiddenFoldersSettings'");
    hiddenFoldersBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openHiddenFoldersSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_equalizer_btn, "method 'openEqualizerSettings'");
    equalizerBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openEqualizerSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.user_information_btn, "method 'openUserInformationSettings'");
    userInformationBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openUserInformationSettings();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied to a local variable and the field is nulled before anything is cleared.
    // Any later call then sees null and throws instead of clearing twice.
    SettingsMainFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's view fields stops it from holding a view hierarchy that has been torn
    // down, while the fragment itself may live on.
    target.mContentView = null;
    target.mTrackDisplayOptionCurrentLabel = null;
    target.mHeadphonesPlugInActionCurrentLabel = null;
    target.mHiddenFoldersLabel = null;
    target.mMusicLibrarySourceLabel = null;
    target.mEqualizerPresetLabel = null;
    target.mCp1251PatchLabel = null;
    target.mCp1251PatchBtn = null;
    target.musicLibraryLabel = null;
    target.updateMusicLibraryBtn = null;

    // Each listener is removed before its reference is dropped. The anonymous listeners capture
    // target, so leaving them on the views would keep the fragment reachable from those views.
    cp1251PatchBtnView.setOnClickListener(null);
    cp1251PatchBtnView = null;
    updateMusicLibraryBtnView.setOnClickListener(null);
    updateMusicLibraryBtnView = null;
    trackDisplayOptionsBtnView.setOnClickListener(null);
    trackDisplayOptionsBtnView = null;
    headphonesPlugInBtnView.setOnClickListener(null);
    headphonesPlugInBtnView = null;
    musicLibraryBtnView.setOnClickListener(null);
    musicLibraryBtnView = null;
    hiddenFoldersBtnView.setOnClickListener(null);
    hiddenFoldersBtnView = null;
    equalizerBtnView.setOnClickListener(null);
    equalizerBtnView = null;
    userInformationBtnView.setOnClickListener(null);
    userInformationBtnView = null;
  }
}
