/*
 * Binds SingleChoiceDialog's radio group on top of the bindings that the parent binding class sets
 * up for the base dialog. unbind clears this class's own field first and then lets the parent
 * release its bindings.
 */
package biz.valnonix.mdplayer.dialogs;

import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import biz.valnonix.mdplayer.R;

import butterknife.internal.Utils;

public class SingleChoiceDialog_ViewBinding extends AbstractOkCancelDialog_ViewBinding {
  private SingleChoiceDialog target;

  @UiThread
  public SingleChoiceDialog_ViewBinding(SingleChoiceDialog target, View source) {
    super(target, source);

    this.target = target;

    // Throws if the content layout lacks the choice group, so every layout used with this dialog
    // must contain it.
    target.mGroup = Utils.findRequiredViewAsType(source, R.id.btn_choice_group, "field 'mGroup'", RadioGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SingleChoiceDialog target = this.target;
    // target was nulled by the first unbind, so a repeated call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGroup = null;

    super.unbind();
  }
}
