/*
 * Connects the fragment's annotated fields to views in the inflated layout and sends clicks on the
 * copy, deletion, gathering and terms buttons to its handler methods. The constructor does all the
 * binding at once, and unbind reverses it, allowing only one call. The clicked views are also kept
 * in this object so their listeners can be removed later.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import biz.valnonix.mdplayer.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class UserInformationFragment_ViewBinding implements Unbinder {
  /**
   * Stays non-null until unbind; a null value marks the bindings as already cleared.
   */
  private UserInformationFragment target;

  /**
   * Each clickable view is kept here so unbind can remove its listener.
   */
  private View copyBtnView;
  private View deletionBtnView;
  private View gatheringBtnView;
  private View termsBtnView;

  @UiThread
  public UserInformationFragment_ViewBinding(UserInformationFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from the layout, and the description string
    // names the field in that error.
    target.mContentView = Utils.findRequiredView(source, R.id.content, "field 'mContentView'");
    target.userDataGatheringLabel2 = Utils.findRequiredViewAsType(source, R.id.settings_gathering_user_data_label2, "field 'userDataGatheringLabel2'", TextView.class);
    view = Utils.findRequiredView(source, R.id.settings_request_data_copy_btn, "field 'requestDataCopyBtn' and method 'onRequestDataCopy'");
    target.requestDataCopyBtn = view;
    copyBtnView = view;
    // DebouncingOnClickListener drops rapid repeated clicks, so one tap starts only one request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRequestDataCopy();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_request_data_deletion_btn, "field 'requestDataDeletionBtn' and method 'onRequestDataDelete'");
    target.requestDataDeletionBtn = view;
    deletionBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRequestDataDelete();
      }
    });
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.settings_user_data_checkbox, "field 'checkBox'", CheckBox.class);
    // The gathering and terms buttons are bound only for clicks; the fragment has no fields for
    // them.
    view = Utils.findRequiredView(source, R.id.settings_gathering_user_data_btn, "method 'onGatheringButtonClick'");
    gatheringBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGatheringButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_user_terms_btn, "method 'onShowUserTerms'");
    termsBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowUserTerms();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UserInformationFragment target = this.target;
    // A second unbind fails here instead of clearing views that are already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's fields ends their references to the destroyed view hierarchy.
    target.mContentView = null;
    target.userDataGatheringLabel2 = null;
    target.requestDataCopyBtn = null;
    target.requestDataDeletionBtn = null;
    target.checkBox = null;

    // Removing the listeners ensures the views no longer call into the fragment after unbinding.
    copyBtnView.setOnClickListener(null);
    copyBtnView = null;
    deletionBtnView.setOnClickListener(null);
    deletionBtnView = null;
    gatheringBtnView.setOnClickListener(null);
    gatheringBtnView = null;
    termsBtnView.setOnClickListener(null);
    termsBtnView = null;
  }
}
