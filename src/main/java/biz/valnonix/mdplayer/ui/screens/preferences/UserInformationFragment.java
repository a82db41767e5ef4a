/*
 * Runs the settings screen where the user switches analytics data gathering on or off, asks for a
 * copy or deletion of gathered data, and opens the terms dialog. The checkbox, its label and the
 * enabled state of the copy and deletion buttons are reset from the stored preference in onResume.
 * Later switches go through setAnalyticsEnabled, which keeps the analytics library, the preference
 * and the buttons in step. Copy and deletion requests first fetch the app instance id
 * asynchronously, then send a custom analytics event that carries it, then show an info dialog if
 * the fragment is still attached. Leaving the screen plays a fade-and-slide animation on the
 * content before popping the back stack.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.analytics.AnalyticsEventHelper;
import biz.valnonix.mdplayer.analytics.AnalyticsMisc;
import biz.valnonix.mdplayer.dialogs.AlertDialog;
import biz.valnonix.mdplayer.dialogs.NoTitleOkCancelDialog;
import biz.valnonix.mdplayer.dialogs.RequestDataCopyDialog;
import biz.valnonix.mdplayer.dialogs.UserDataGatheringDialogFragment;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.BackPressedListener;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.AbstractLibraryFragment;
import biz.valnonix.mdplayer.ui.views.SimpleAnimationListener;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The home item and the action-bar title press both lead to doBack, so every exit from this screen
 * passes through the return animation.
 */
public class UserInformationFragment extends AbstractLibraryFragment
    implements BackPressedListener, ActionBarTitlePressedListener {

  /**
   * Used as the fragment tag for the request, info and confirmation dialogs; the terms dialog uses
   * its own literal tag.
   */
  private final String TAG = UserInformationFragment.class.getSimpleName();

  /**
   * These fields are filled by ButterKnife.bind in onCreateView and cleared by the binding's
   * unbind, so they are only valid while the view exists.
   */
  @BindView(R.id.content)
  View mContentView;
  @BindView(R.id.settings_gathering_user_data_label2)
  TextView userDataGatheringLabel2;
  @BindView(R.id.settings_request_data_copy_btn)
  View requestDataCopyBtn;
  @BindView(R.id.settings_request_data_deletion_btn)
  View requestDataDeletionBtn;
  @BindView(R.id.settings_user_data_checkbox)
  CheckBox checkBox;

  /**
   * Endpoints of the return animation in showReturnAnimation; the toolbar value is applied only
   * after that animation ends.
   */
  private static final float TOOLBAR_TRANSLATION_Y = 0.0001f;
  private static final int ANIMATION_ALPHA_START = 0;
  private static final int ANIMATION_ALPHA_END = 1;
  private static final int TRANSLATION_Y = 0;

  @OnClick(R.id.settings_gathering_user_data_btn)
  void onGatheringButtonClick() {
    // Turning gathering off needs confirmation, so the checkbox stays checked until OK is pressed
    // in the dialog; turning it on takes effect at once with no dialog.
    if (checkBox.isChecked()) {
      initOnCancelDataGatheringDialog().show(getFragmentManager(), TAG);
    } else {
      checkBox.setChecked(true);
      setAnalyticsEnabled(true);
      userDataGatheringLabel2.setText(R.string.settings_gathering_user_data_allowed);
    }
  }

  @OnClick(R.id.settings_request_data_copy_btn)
  void onRequestDataCopy() {
    // Runs with the address the user enters in the copy dialog, so the instance id is fetched only
    // after the user submits.
    RequestDataCopyDialog.RequestDataCopyListener requestDataCopyListener = eMail -> {
      Task<String> instanceIdTask = MDPlayerApplication.getInstance().getAnalytics().getAppInstanceId();

      instanceIdTask.addOnCompleteListener(new OnCompleteListener<String>() {
        @Override
        public void onComplete(@NonNull Task<String> task) {
          if (task.isSuccessful()) {
            String instanceId = task.getResult();
            // The event is sent before the isAdded check, so the request goes out even when the
            // user has already left the screen.
            sendAnalyticsCopyRequest(instanceId, eMail);
            // A screen left before the id arrived has no fragment manager to show the result on.
            if (!isAdded()) {
              return;
            }
            initInfoDialog(R.string.settings_request_sent_dialog_title,
                    R.string.settings_copy_request_sent_dialog_message)
                    .show(getFragmentManager(), TAG);
          } else if (isAdded()) {
            initInfoDialog(R.string.settings_request_not_sent_dialog_title,
                    R.string.settings_request_not_sent_dialog_message)
                    .show(getFragmentManager(), TAG);
          }
        }
      });
      instanceIdTask.addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
          if (!isAdded()) {
            return;
          }
          initInfoDialog(R.string.settings_request_not_sent_dialog_title,
                  R.string.settings_request_not_sent_dialog_message)
                  .show(getFragmentManager(), TAG);
        }
      });
    };
    new RequestDataCopyDialog(requestDataCopyListener).show(getFragmentManager(), TAG);
  }

  @OnClick(R.id.settings_request_data_deletion_btn)
  void onRequestDataDelete() {
    // Same flow as the copy request but without an address; pressing the button starts the request
    // directly, with no dialog first.
    Task<String> instanceIdTask = MDPlayerApplication.getInstance().getAnalytics().getAppInstanceId();

    instanceIdTask.addOnCompleteListener(new OnCompleteListener<String>() {
      @Override
      public void onComplete(@NonNull Task<String> task) {
        if (task.isSuccessful()) {
          String instanceId = task.getResult();
          sendAnalyticsDeleteRequest(instanceId);
          // A screen left before the id arrived has no fragment manager to show the result on.
          if (!isAdded()) {
            return;
          }
          initInfoDialog(R.string.settings_request_sent_dialog_title,
                  R.string.settings_copy_request_sent_dialog_message)
                  .show(getFragmentManager(), TAG);
        } else if (isAdded()) {
          initInfoDialog(R.string.settings_request_not_sent_dialog_title,
                  R.string.settings_request_not_sent_dialog_message)
                  .show(getFragmentManager(), TAG);
        }
      }
    });
    instanceIdTask.addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(@NonNull Exception e) {
        if (!isAdded()) {
          return;
        }
        initInfoDialog(R.string.settings_request_not_sent_dialog_title,
                R.string.settings_request_not_sent_dialog_message)
                .show(getFragmentManager(), TAG);
      }
    });
  }

  private void sendAnalyticsDeleteRequest(@NonNull String instanceId) {
    Bundle params = new Bundle();
    // The instance id goes under the standard ITEM_ID parameter, which is how the event identifies
    // whose data to delete.
    params.putString(FirebaseAnalytics.Param.ITEM_ID, instanceId);
    AnalyticsEventHelper.sendCustomEvent(R.string.ga_delete_data_request, params);
  }

  @OnClick(R.id.settings_user_terms_btn)
  void onShowUserTerms() {
    // Passes null as the only argument to getInstance.
    DialogFragment dialog = UserDataGatheringDialogFragment.getInstance(null);
    dialog.show(getFragmentManager(), "UserDataGatheringDialogFragment");
  }

  private void sendAnalyticsCopyRequest(@NonNull String instanceId, String eMail) {
    Bundle params = new Bundle();
    params.putString(FirebaseAnalytics.Param.ITEM_ID, instanceId);
    // Adds the user's address as a custom "destination" parameter next to the id.
    params.putString("destination", eMail);
    AnalyticsEventHelper.sendCustomEvent(R.string.ga_request_data_copy, params);
  }

  /**
   * Builds an info dialog with only an OK button, passing 10 to setAlertMsgRowsNumber for the
   * message text.
   */
  private AlertDialog initInfoDialog(int titleResID, int msgResID) {
    AlertDialog dialog = AlertDialog.newInstance(titleResID, getString(msgResID));
    dialog.setAlertMsgRowsNumber(10);
    dialog.showCancelButton(false);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view is not attached to the container here; the fragment manager attaches it.
    View v = inflater.inflate(R.layout.fragment_settings_user_info, container, false);
    // Binding must happen before onViewCreated and onResume, which read the bound fields.
    ButterKnife.bind(this, v);
    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Without this call the home item never reaches onOptionsItemSelected.
    setHasOptionsMenu(true);
    mToolbar = view.findViewById(R.id.toolbar);
    mToolbar.setTitle(R.string.settings_user_information_label1);
    ((MainFragmentHolderActivity) getActivity()).setSupportActionBar(mToolbar);

    // Top padding equals the action-bar height plus the status-bar height, so the content starts
    // below both; for example, 168 px plus 72 px gives 240 px.
    int padding = getResources().getDimensionPixelSize(R.dimen.action_bar_size) + MDPlayerApplication.getStatusBarHeight();
    mContentView.setPadding(mContentView.getPaddingLeft(),
            padding,
            mContentView.getPaddingRight(),
            mContentView.getPaddingBottom());

    // align copy, deletion and terms buttons height to the gathering button height
    view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The listener runs on every layout pass, and alignBtnHeight changes heights only when
        // they differ, so after one corrective pass further layouts change nothing.
        View gBtn = v.findViewById(R.id.settings_gathering_user_data_btn);
        View sBtn = v.findViewById(R.id.settings_request_data_copy_btn);
        View dBtn = v.findViewById(R.id.settings_request_data_deletion_btn);
        View tBtn = v.findViewById(R.id.settings_user_terms_btn);
        alignBtnHeight(gBtn, new ArrayList<>(Arrays.asList(sBtn, dBtn, tBtn)));
      }
    });

    // set fonts
    CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR,
            view.findViewById(R.id.settings_gathering_user_data_label1),
            view.findViewById(R.id.settings_request_data_copy_label1),
            view.findViewById(R.id.settings_request_data_deletion_label1),
            view.findViewById(R.id.settings_user_terms_label1)
    );
    CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_LIGHT,
            view.findViewById(R.id.settings_gathering_user_data_label2)
    );
  }

  /**
   * Copies the reference view's current height into each view's layout params. For example, if the
   * gathering button is 120 px and the copy button is 96 px, the copy button is set to 120 px and
   * re-laid out. Views whose height already matches are skipped, so no layout is requested for
   * them.
   */
  private void alignBtnHeight(View viewToBeAligned, ArrayList<View> views) {
    for (View v : views) {
      ViewGroup.LayoutParams p = v.getLayoutParams();
      if (p.height != viewToBeAligned.getHeight()) {
        p.height = viewToBeAligned.getHeight();
        v.requestLayout();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reading the stored preference on every resume makes the checkbox, label and buttons match
    // the saved setting even if the view was recreated.
    if (MDPlayerPreferences.isAnalyticsEnabled()) {
      checkBox.setChecked(true);
      userDataGatheringLabel2.setText(R.string.settings_gathering_user_data_allowed);
    } else {
      checkBox.setChecked(false);
      userDataGatheringLabel2.setText(R.string.settings_gathering_user_data_disallowed);
    }
    setButtonsDependingAnalyticsEnabled(checkBox.isChecked());
  }

  private NoTitleOkCancelDialog initOnCancelDataGatheringDialog() {
    NoTitleOkCancelDialog dialog = new NoTitleOkCancelDialog();
    dialog.setMessageText(getString(R.string.settings_turn_off_gathering_data_dialog_msg));
    dialog.setOkButtonText(R.string.settings_ok_button_gathering_info_dialog);
    dialog.setCancelButtonText(R.string.settings_cancel_button_gathering_info_dialog);
    dialog.showCancelButton(true);
    // Only OK changes state: it dismisses the dialog, unchecks the box, updates the label and
    // disables gathering. Cancel leaves everything as it was.
    dialog.setOnOkButtonClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        checkBox.setChecked(false);
        userDataGatheringLabel2.setText(R.string.settings_gathering_user_data_disallowed);
        setAnalyticsEnabled(false);
      }
    });
    return dialog;
  }

  private void setButtonsDependingAnalyticsEnabled(boolean enabled) {
    requestDataCopyBtn.setEnabled(enabled);
    requestDataDeletionBtn.setEnabled(enabled);
  }

  /**
   * The analytics library, the stored preference and the copy and deletion buttons are updated
   * together in this order, so they stay consistent.
   */
  private void setAnalyticsEnabled(boolean enable) {
    AnalyticsMisc.setAnalyticsEnabled(enable);
    MDPlayerPreferences.setAnalyticsEnabled(enable);
    setButtonsDependingAnalyticsEnabled(enable);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home item is consumed here and routed to the animated doBack; other items go to the
    // superclass.
    switch (item.getItemId()) {
      case android.R.id.home:
        doBack();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void doBack() {
    // Runs only when the animation ends: it sets the toolbar offset, clears the shared-element
    // return transition, then pops this screen.
    Runnable onAnimComplete = () -> {
      mToolbar.setTranslationY(TOOLBAR_TRANSLATION_Y);
      setSharedElementReturnTransition(null);
      FragmentManager fm = getFragmentManager();
      // By the time the animation ends the fragment may already be detached, and then there is no
      // manager to pop from.
      if (fm != null) {
        fm.popBackStack();
      }
    };
    showReturnAnimation(onAnimComplete);
  }

  private void showReturnAnimation(Runnable afterAnim) {

    // Over 150 ms the content slides from 0 down to the dimension's pixel offset while fading from
    // alpha 1 to 0, the reverse of the way it came in.
    int transitionYPx = getResources().getDimensionPixelSize(R.dimen.content_anim_translation_y);
    // when returning back, we animate in the reverse direction
    PropertyValuesHolder translationY =
            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, TRANSLATION_Y, transitionYPx);
    PropertyValuesHolder alpha =
            PropertyValuesHolder.ofFloat(View.ALPHA, ANIMATION_ALPHA_END, ANIMATION_ALPHA_START);
    ObjectAnimator returnContentAnimator =
            ObjectAnimator.ofPropertyValuesHolder(mContentView, translationY, alpha);

    AnimatorSet set = new AnimatorSet();
    set.playTogether(returnContentAnimator);
    set.setInterpolator(new FastOutSlowInInterpolator());
    set.setDuration(150);
    set.addListener(new SimpleAnimationListener() {
      @Override
      public void onAnimationEnd(Animator animation) {
        afterAnim.run();
      }
    });
    set.start();
  }

  @Override
  public void onActionBarTitlePressed() {
    doBack();
  }

  @Override
  public boolean allowBack() {
    return false;
  }
}
