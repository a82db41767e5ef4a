/*
 * Connects the control page's four buttons to ControlsFirstPageFragment's click methods. The
 * constructor looks up each button in the inflated view and fails at once if one is absent. Each
 * listener skips a click that comes too soon after the previous one and passes the rest to the
 * fragment.
 */
package biz.valnonix.mdplayer;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ControlsFirstPageFragment_ViewBinding implements Unbinder {
  public ControlsFirstPageFragment_ViewBinding(final ControlsFirstPageFragment target, View source) {
    View view;
    view = Utils.findRequiredView(source, R.id.btn_volume_up, "method 'volumeUpClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.volumeUpClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_volume_down, "method 'volumeDownClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.volumeDownClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_prev, "method 'prevClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.prevClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_next, "method 'nextClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.nextClick();
      }
    });
  }

  /**
   * No view references are kept, so there is nothing to clear; the click listeners stay on their
   * views.
   */
  @Override
  public void unbind() {
  }
}
