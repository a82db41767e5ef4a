/*
 * Binding helper for SortOptionsDialog. On top of the parent dialog's bindings, it looks up the
 * sort radio group. For each of the seven sort buttons present in the current layout, it installs
 * a click listener that calls the dialog's sortByName and keeps the view in a field. unbind
 * reverses this by removing each installed listener and clearing its field, then defers to the
 * parent. Buttons missing from the layout are skipped both when binding and when unbinding,
 * matching the @Optional handler.
 */
package biz.valnonix.mdplayer.dialogs;

import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import biz.valnonix.mdplayer.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SortOptionsDialog_ViewBinding extends AbstractOkCancelDialog_ViewBinding {
  private SortOptionsDialog target;

  /**
   * Each of these view fields is set only if its button was found, which tells unbind which
   * listeners to remove.
   */
  private View view2131296421;

  private View view2131296419;

  private View view2131296417;

  private View view2131296422;

  private View view2131296420;

  private View view2131296416;

  private View view2131296418;

  @UiThread
  public SortOptionsDialog_ViewBinding(SortOptionsDialog target, View source) {
    super(target, source);

    this.target = target;

    // This lookup is required, so the dialog's layout must contain the sort group or this throws.
    target.mGroup = Utils.findRequiredViewAsType(source, R.id.btn_sort_group, "field 'mGroup'", RadioGroup.class);
    View view;
    // Plain findViewById is used rather than a required lookup, so a sort layout may lack this
    // button.
    view = source.findViewById(R.id.btn_sort_by_track_number);
    if (view != null) {
      view2131296421 = view;
      // A DebouncingOnClickListener ignores clicks on any debounced view until a runnable posted
      // after the previous click has run. This stops a quick double tap from calling sortByName
      // twice.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.sortByName(p0);
        }
      });
    }
    view = source.findViewById(R.id.btn_sort_by_name);
    if (view != null) {
      view2131296419 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.sortByName(p0);
        }
      });
    }
    view = source.findViewById(R.id.btn_sort_by_date);
    if (view != null) {
      view2131296417 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.sortByName(p0);
        }
      });
    }
    // The type button is bound even when the dialog later hides it, because onCreateView sets its
    // visibility only after binding.
    view = source.findViewById(R.id.btn_sort_by_type);
    if (view != null) {
      view2131296422 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.sortByName(p0);
        }
      });
    }
    view = source.findViewById(R.id.btn_sort_by_title);
    if (view != null) {
      view2131296420 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.sortByName(p0);
        }
      });
    }
    view = source.findViewById(R.id.btn_sort_by_artist);
    if (view != null) {
      view2131296416 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.sortByName(p0);
        }
      });
    }
    view = source.findViewById(R.id.btn_sort_by_filename);
    if (view != null) {
      view2131296418 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.sortByName(p0);
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    SortOptionsDialog target = this.target;
    // target was nulled by the first unbind, so a repeated call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGroup = null;

    // Each listener captures the dialog, so removing it drops the view's reference to the dialog.
    if (view2131296421 != null) {
      view2131296421.setOnClickListener(null);
      view2131296421 = null;
    }
    if (view2131296419 != null) {
      view2131296419.setOnClickListener(null);
      view2131296419 = null;
    }
    if (view2131296417 != null) {
      view2131296417.setOnClickListener(null);
      view2131296417 = null;
    }
    if (view2131296422 != null) {
      view2131296422.setOnClickListener(null);
      view2131296422 = null;
    }
    if (view2131296420 != null) {
      view2131296420.setOnClickListener(null);
      view2131296420 = null;
    }
    if (view2131296416 != null) {
      view2131296416.setOnClickListener(null);
      view2131296416 = null;
    }
    if (view2131296418 != null) {
      view2131296418.setOnClickListener(null);
      view2131296418 = null;
    }

    // The parent's bindings are released last, after this class's own.
    super.unbind();
  }
}
