/*
 * Connects SettingsMusicLibraryFragment's layout to its fields and click handlers. The constructor
 * looks up each view by id under the root view. It assigns the folder list, the all-music row and
 * checkbox, two labels and the add-folder button to the fragment. It then attaches debounced
 * listeners to three of these views, calling checkAllMusicLayout, checkAllMusicChk and
 * openAddSourceFolderFragment. unbind() clears these fields and listeners once; calling it again
 * throws.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.ui.views.CheckableFrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SettingsMusicLibraryFragment_ViewBinding implements Unbinder {
  /**
   * The bound fragment. It is set to null by unbind() so that a second unbind fails.
   */
  private SettingsMusicLibraryFragment target;

  /**
   * The three clickable views are kept here so that unbind() can remove the listeners, which
   * capture target.
   */
  private View allMusicLayoutBtnView;
  private View allMusicChkBtnView;
  private View addFolderBtnView;

  public SettingsMusicLibraryFragment_ViewBinding(final SettingsMusicLibraryFragment target, View source) {
    this.target = target;

    View view;
    // All lookups are required. A missing id, or a view that is not of the stated class, fails at
    // construction with the quoted field named in the message.
    target.mContentView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mContentView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.settings_music_library_layout, "field 'mAllMusicLayout' and method 'checkAllMusicLayout'");
    target.mAllMusicLayout = Utils.castView(view, R.id.settings_music_library_layout, "field 'mAllMusicLayout'", CheckableFrameLayout.class);
    allMusicLayoutBtnView = view;
    // Both the row and its checkbox get listeners. A tap on the checkbox is already toggled by the
    // widget before checkAllMusicChk runs, while a tap on the row toggles the state in code inside
    // checkAllMusicLayout.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.checkAllMusicLayout();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_music_library_chk, "field 'mAllMusicChk' and method 'checkAllMusicChk'");
    target.mAllMusicChk = Utils.castView(view, R.id.settings_music_library_chk, "field 'mAllMusicChk'", CheckBox.class);
    allMusicChkBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.checkAllMusicChk();
      }
    });
    target.mCurrentMode = Utils.findRequiredViewAsType(source, R.id.settings_music_library_current_mode, "field 'mCurrentMode'", TextView.class);
    target.mAddSourceLabel = Utils.findRequiredViewAsType(source, R.id.settings_music_library_select_folders_label, "field 'mAddSourceLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.settings_music_library_select_folders_btn, "field 'mAddFolder' and method 'openAddSourceFolderFragment'");
    target.mAddFolder = Utils.castView(view, R.id.settings_music_library_select_folders_btn, "field 'mAddFolder'", LinearLayout.class);
    addFolderBtnView = view;
    // Debounced, so a quick double tap opens the folder picker screen only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openAddSourceFolderFragment();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied locally and the field nulled first, so a repeated call sees null and
    // throws.
    SettingsMusicLibraryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentView = null;
    target.mAllMusicLayout = null;
    target.mAllMusicChk = null;
    target.mCurrentMode = null;
    target.mAddSourceLabel = null;
    target.mAddFolder = null;

    // Listeners are removed before each reference is dropped, so the detached views no longer keep
    // the fragment reachable.
    allMusicLayoutBtnView.setOnClickListener(null);
    allMusicLayoutBtnView = null;
    allMusicChkBtnView.setOnClickListener(null);
    allMusicChkBtnView = null;
    addFolderBtnView.setOnClickListener(null);
    addFolderBtnView = null;
  }
}
