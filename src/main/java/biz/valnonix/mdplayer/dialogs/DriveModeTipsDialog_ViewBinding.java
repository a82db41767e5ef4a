/*
 * Wires DriveModeTipsDialog's close button and background to onCloseClick and onWindowClick
 * through debounced click listeners. unbind removes both listeners and may run only once.
 */
package biz.valnonix.mdplayer.dialogs;

import android.view.View;

import biz.valnonix.mdplayer.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DriveModeTipsDialog_ViewBinding implements Unbinder {
  private DriveModeTipsDialog target;

  private View view2131296323;

  private View view2131296766;

  public DriveModeTipsDialog_ViewBinding(final DriveModeTipsDialog target, View source) {
    this.target = target;

    View view;
    // Throws if the layout lacks this view, because the handler is required.
    view = Utils.findRequiredView(source, R.id.action_close_tips, "method 'onCloseClick'");
    view2131296323 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick();
      }
    });
    // The background gets its own listener, so a tap outside the tip content also closes the
    // dialog.
    view = Utils.findRequiredView(source, R.id.tips_dialog_background, "method 'onWindowClick'");
    view2131296766 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWindowClick();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind finds the target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131296323.setOnClickListener(null);
    view2131296323 = null;
    view2131296766.setOnClickListener(null);
    view2131296766 = null;
  }
}
