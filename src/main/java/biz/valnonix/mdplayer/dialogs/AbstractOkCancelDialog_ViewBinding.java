/*
 * Connects AbstractOkCancelDialog's fields and click handlers to views found under a given root.
 * The constructor looks up the title, OK, Cancel and background views, stores the first three in
 * the target's fields, and attaches click listeners that forward to onOkButtonClick,
 * onCancelButtonClick and closeDialog. unbind reverses this exactly once: it nulls the target's
 * view fields, removes the listeners and drops its own references, and a second call throws.
 */
package biz.valnonix.mdplayer.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AbstractOkCancelDialog_ViewBinding implements Unbinder {
  private AbstractOkCancelDialog target;

  /**
   * The views that received listeners are kept so that unbind can remove those listeners.
   */
  private View view2131296368;

  private View view2131296367;

  private View view2131296366;

  public AbstractOkCancelDialog_ViewBinding(final AbstractOkCancelDialog target, View source) {
    this.target = target;

    View view;
    // Required lookups throw if the id is absent from the tree, so the base layout must contain
    // every one of these views.
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.base_dialog_title, "field 'mTitleView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.base_dialog_btn_ok, "field 'mOkBtn' and method 'onOkButtonClick'");
    target.mOkBtn = Utils.castView(view, R.id.base_dialog_btn_ok, "field 'mOkBtn'", Button.class);
    view2131296368 = view;
    // The debouncing listener ignores further clicks until the main thread has handled the first,
    // so a double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.base_dialog_btn_cancel, "field 'mCancelBtn' and method 'onCancelButtonClick'");
    target.mCancelBtn = Utils.castView(view, R.id.base_dialog_btn_cancel, "field 'mCancelBtn'", Button.class);
    view2131296367 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.base_dialog_background, "method 'closeDialog'");
    view2131296366 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeDialog();
      }
    });
  }

  @Override
  public void unbind() {
    AbstractOkCancelDialog target = this.target;
    // The target is cleared first, so this check catches a repeated unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
    target.mOkBtn = null;
    target.mCancelBtn = null;

    view2131296368.setOnClickListener(null);
    view2131296368 = null;
    view2131296367.setOnClickListener(null);
    view2131296367 = null;
    view2131296366.setOnClickListener(null);
    view2131296366 = null;
  }
}
