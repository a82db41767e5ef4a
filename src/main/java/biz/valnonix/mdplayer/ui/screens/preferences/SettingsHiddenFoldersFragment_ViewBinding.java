/*
 * Binds the fragment's list RecyclerView into mContentView and clears that field on unbind. A
 * second unbind throws because the fragment reference is already null.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SettingsHiddenFoldersFragment_ViewBinding implements Unbinder {
  private SettingsHiddenFoldersFragment target;

  public SettingsHiddenFoldersFragment_ViewBinding(SettingsHiddenFoldersFragment target,
      View source) {
    this.target = target;

    target.mContentView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mContentView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SettingsHiddenFoldersFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentView = null;
  }
}
