/*
 * Binds the rate dialog's title, two buttons and check box, and wires their handlers together with
 * the background tap. Every lookup is required, so a layout that lacks any of these ids, or holds
 * one with the wrong type, throws during binding. unbind clears the dialog's fields and removes
 * each listener. The constructor either stores all four views or throws, so unbind needs no null
 * checks, but a second call throws IllegalStateException.
 */
package biz.valnonix.mdplayer.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RateAppDialog_ViewBinding implements Unbinder {
  private RateAppDialog target;

  private View view2131296613;

  private View view2131296612;

  private View view2131296614;

  private View view2131296611;

  public RateAppDialog_ViewBinding(final RateAppDialog target, View source) {
    this.target = target;

    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.rate_dialog_title, "field 'mTitleView'", TextView.class);
    View view;
    // One lookup serves both the field and the click handler, and the description names both for
    // the error message when the view is missing.
    view = Utils.findRequiredView(source, R.id.rate_dialog_btn_rate, "field 'mRateBtn' and method 'onRateButtonClick'");
    target.mRateBtn = Utils.castView(view, R.id.rate_dialog_btn_rate, "field 'mRateBtn'", Button.class);
    view2131296613 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRateButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_dialog_btn_later, "field 'mLaterBtn' and method 'onLaterButtonClick'");
    target.mLaterBtn = Utils.castView(view, R.id.rate_dialog_btn_later, "field 'mLaterBtn'", Button.class);
    view2131296612 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLaterButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_dialog_check, "field 'mRateCheck' and method 'setRateCheckedChanged'");
    target.mRateCheck = Utils.castView(view, R.id.rate_dialog_check, "field 'mRateCheck'", CheckBox.class);
    view2131296614 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.setRateCheckedChanged(p1);
      }
    });
    // The background view has no field in the dialog; it is stored here only so that unbind can
    // remove its handler.
    view = Utils.findRequiredView(source, R.id.rate_dialog_background, "method 'dialogOutsideClick'");
    view2131296611 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dialogOutsideClick();
      }
    });
  }

  @Override
  public void unbind() {
    RateAppDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
    target.mRateBtn = null;
    target.mLaterBtn = null;
    target.mRateCheck = null;

    view2131296613.setOnClickListener(null);
    view2131296613 = null;
    view2131296612.setOnClickListener(null);
    view2131296612 = null;
    ((CompoundButton) view2131296614).setOnCheckedChangeListener(null);
    view2131296614 = null;
    view2131296611.setOnClickListener(null);
    view2131296611 = null;
  }
}
