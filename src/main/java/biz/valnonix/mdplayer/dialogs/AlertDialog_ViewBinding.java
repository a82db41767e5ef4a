/*
 * Extends the base binding with the alert message view. The base constructor binds the shared
 * views first, then this one looks up the message view, and unbind clears the message field before
 * handing over to the base unbind.
 */
package biz.valnonix.mdplayer.dialogs;

import android.view.View;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;

import butterknife.internal.Utils;

public class AlertDialog_ViewBinding extends AbstractOkCancelDialog_ViewBinding {
  private AlertDialog target;

  public AlertDialog_ViewBinding(AlertDialog target, View source) {
    super(target, source);
    this.target = target;

    target.mAlertMessage = Utils.findRequiredViewAsType(source, R.id.dialog_alert_message, "field 'mAlertMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    AlertDialog target = this.target;
    // A repeated unbind throws here, before the base state is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAlertMessage = null;

    super.unbind();
  }
}
