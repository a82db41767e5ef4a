/*
 * Binding helper for TrackDisplayOptionsDialog. After the parent dialog's bindings, it looks up
 * the settings radio group. For each of the two option buttons present, it installs a debounced
 * click listener that calls chooseOption and keeps the view in a field. unbind removes those
 * listeners, clears the fields and then runs the parent's unbind.
 */
package biz.valnonix.mdplayer.dialogs;

import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import biz.valnonix.mdplayer.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TrackDisplayOptionsDialog_ViewBinding extends AbstractOkCancelDialog_ViewBinding {
  private TrackDisplayOptionsDialog target;

  private View view2131296786;

  private View view2131296784;

  @UiThread
  public TrackDisplayOptionsDialog_ViewBinding(TrackDisplayOptionsDialog target, View source) {
    super(target, source);

    this.target = target;

    // Throws if the content layout has no settings group.
    target.mGroup = Utils.findRequiredViewAsType(source, R.id.btn_settings_group, "field 'mGroup'", RadioGroup.class);
    View view;
    // This button is looked up without requiring it, so a layout that lacks this option is skipped
    // and no listener is stored.
    view = source.findViewById(R.id.track_title);
    if (view != null) {
      view2131296786 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.chooseOption(p0);
        }
      });
    }
    view = source.findViewById(R.id.track_file_name);
    if (view != null) {
      view2131296784 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.chooseOption(p0);
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    TrackDisplayOptionsDialog target = this.target;
    // target was nulled by the first unbind, so a repeated call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGroup = null;

    // Removing the listener drops the view's hold on the dialog that the listener captured.
    if (view2131296786 != null) {
      view2131296786.setOnClickListener(null);
      view2131296786 = null;
    }
    if (view2131296784 != null) {
      view2131296784.setOnClickListener(null);
      view2131296784 = null;
    }

    super.unbind();
  }
}
