/*
 * Binding helper that ButterKnife.bind instantiates for SimpleProgressDialog. Its constructor
 * looks up the message TextView in the inflated view and stores it in the dialog's field, and
 * unbind clears that field.
 */
package biz.valnonix.mdplayer.dialogs;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import biz.valnonix.mdplayer.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SimpleProgressDialog_ViewBinding implements Unbinder {
  private SimpleProgressDialog target;

  @UiThread
  public SimpleProgressDialog_ViewBinding(SimpleProgressDialog target, View source) {
    this.target = target;

    // Throws if the layout has no view with this id or the view is not a TextView.
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.loading_text_message, "field 'mMessage'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SimpleProgressDialog target = this.target;
    // Because target is nulled below, a second unbind fails here instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMessage = null;
  }
}
