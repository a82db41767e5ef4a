/*
 * Binds the message text view of a ProgressDialog by id and fails at once if the layout lacks it
 * or holds the wrong type. unbind clears that field, and a second call to unbind throws
 * IllegalStateException.
 */
package biz.valnonix.mdplayer.dialogs;

import android.view.View;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ProgressDialog_ViewBinding implements Unbinder {
  private ProgressDialog target;

  public ProgressDialog_ViewBinding(ProgressDialog target, View source) {
    this.target = target;

    target.mMessage = Utils.findRequiredViewAsType(source, R.id.loading_text_message, "field 'mMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    ProgressDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMessage = null;
  }
}
