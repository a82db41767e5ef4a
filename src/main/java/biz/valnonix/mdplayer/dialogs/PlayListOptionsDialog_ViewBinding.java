/*
 * Connects a PlayListOptionsDialog to its inflated view tree and later disconnects it. The
 * constructor first lets the parent binding handle the OK/Cancel parts. It then requires the
 * button group and looks up each option button, and every button it finds gets a debouncing click
 * handler that calls optionsButtonClicked with the tapped view. unbind undoes this in one pass: it
 * nulls the target and its group, removes each handler that was set, then hands over to the
 * parent. A second call to unbind throws IllegalStateException.
 */
package biz.valnonix.mdplayer.dialogs;

import android.view.View;
import android.widget.LinearLayout;

import biz.valnonix.mdplayer.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PlayListOptionsDialog_ViewBinding extends AbstractOkCancelDialog_ViewBinding {
  /**
   * Held until unbind; null afterwards marks the bindings as cleared.
   */
  private PlayListOptionsDialog target;

  /**
   * Each of the six view fields keeps the button that got a handler, or stays null when its id is
   * not in the layout, so unbind knows which handlers to remove.
   */
  private View view2131296398;

  private View view2131296396;

  private View view2131296394;

  private View view2131296399;

  private View view2131296395;

  private View view2131296397;

  public PlayListOptionsDialog_ViewBinding(PlayListOptionsDialog target, View source) {
    super(target, source);

    this.target = target;

    // The group is required: if the layout has no btn_choice_group view of type LinearLayout, this
    // throws and binding fails.
    target.mGroup = Utils.findRequiredViewAsType(source, R.id.btn_choice_group, "field 'mGroup'", LinearLayout.class);
    View view;
    // A plain findViewById, not the required lookup, matches the optional binding, so a missing
    // button is skipped rather than failing.
    view = source.findViewById(R.id.btn_longtap_options_play);
    if (view != null) {
      view2131296398 = view;
      // DebouncingOnClickListener ignores clicks that come too soon after an earlier one, so a
      // double tap sends a single option.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.optionsButtonClicked(p0);
        }
      });
    }
    view = source.findViewById(R.id.btn_longtap_options_edit);
    if (view != null) {
      view2131296396 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.optionsButtonClicked(p0);
        }
      });
    }
    view = source.findViewById(R.id.btn_longtap_options_add_to_playlist);
    if (view != null) {
      view2131296394 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.optionsButtonClicked(p0);
        }
      });
    }
    view = source.findViewById(R.id.btn_longtap_options_rename);
    if (view != null) {
      view2131296399 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.optionsButtonClicked(p0);
        }
      });
    }
    view = source.findViewById(R.id.btn_longtap_options_delete);
    if (view != null) {
      view2131296395 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.optionsButtonClicked(p0);
        }
      });
    }
    view = source.findViewById(R.id.btn_longtap_options_hide);
    if (view != null) {
      view2131296397 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.optionsButtonClicked(p0);
        }
      });
    }
  }

  @Override
  public void unbind() {
    PlayListOptionsDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGroup = null;

    // The null checks are needed because a button that was missing from the layout was never
    // stored.
    if (view2131296398 != null) {
      view2131296398.setOnClickListener(null);
      view2131296398 = null;
    }
    if (view2131296396 != null) {
      view2131296396.setOnClickListener(null);
      view2131296396 = null;
    }
    if (view2131296394 != null) {
      view2131296394.setOnClickListener(null);
      view2131296394 = null;
    }
    if (view2131296399 != null) {
      view2131296399.setOnClickListener(null);
      view2131296399 = null;
    }
    if (view2131296395 != null) {
      view2131296395.setOnClickListener(null);
      view2131296395 = null;
    }
    if (view2131296397 != null) {
      view2131296397.setOnClickListener(null);
      view2131296397 = null;
    }

    // The parent clears its own bindings last, after this class has released its views.
    super.unbind();
  }
}
