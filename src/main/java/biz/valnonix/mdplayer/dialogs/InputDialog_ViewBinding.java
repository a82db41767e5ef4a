/*
 * Adds the text field binding on top of the base binding, and clears it in unbind before the base
 * unbind clears the shared views.
 */
package biz.valnonix.mdplayer.dialogs;

import android.view.View;
import android.widget.EditText;

import biz.valnonix.mdplayer.R;

import butterknife.internal.Utils;

public class InputDialog_ViewBinding extends AbstractOkCancelDialog_ViewBinding {
  private InputDialog target;

  public InputDialog_ViewBinding(InputDialog target, View source) {
    super(target, source);
    this.target = target;

    // This lookup relies on the content layout that the base dialog's onCreateView inserted before
    // binding.
    target.mEditView = Utils.findRequiredViewAsType(source, R.id.dialog_edit, "field 'mEditView'", EditText.class);
  }

  @Override
  public void unbind() {
    InputDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditView = null;

    super.unbind();
  }
}
