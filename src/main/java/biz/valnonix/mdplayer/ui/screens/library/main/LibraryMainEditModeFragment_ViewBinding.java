/*
 * Binds this fragment's RecyclerView field for ButterKnife: the constructor finds the required
 * list view in the root by id, and unbind clears it.
 */
package biz.valnonix.mdplayer.ui.screens.library.main;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LibraryMainEditModeFragment_ViewBinding implements Unbinder {
  private LibraryMainEditModeFragment target;

  public LibraryMainEditModeFragment_ViewBinding(LibraryMainEditModeFragment target, View source) {
    this.target = target;

    target.mContentView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mContentView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    LibraryMainEditModeFragment target = this.target;
    // A second unbind fails, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentView = null;
  }
}
