/*
 * Asks the user to rate the app, and records in preferences whether and when to ask again. The
 * rate button opens the app's store page in a browser. The later button and a tap on the dialog
 * background both take the later path, which saves the ask flag and the current time before
 * closing. Ticking the check box makes the later button mean never ask, so its label swaps to
 * match. Both show overloads register the dialog under TAG, whatever tag the caller passes.
 */
package biz.valnonix.mdplayer.dialogs;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

public class RateAppDialog extends DialogFragment {

    public static final String TAG = "rate_app_dialog";

    @BindView(R.id.rate_dialog_title)
    TextView mTitleView;

    @BindView(R.id.rate_dialog_btn_rate)
    Button mRateBtn;

    @BindView(R.id.rate_dialog_btn_later)
    Button mLaterBtn;

    @BindView(R.id.rate_dialog_check)
    CheckBox mRateCheck;

    /**
     * Only the label changes here; the check state itself is read when the later button is tapped.
     */
    @OnCheckedChanged(R.id.rate_dialog_check)
    void setRateCheckedChanged(boolean isChecked) {
        if (isChecked) {
            mLaterBtn.setText(R.string.never_ask);
        } else {
            mLaterBtn.setText(R.string.ask_later);
        }
    }

    /**
     * A tap on the background counts as asking again later, whatever the check box shows.
     */
    @OnClick(R.id.rate_dialog_background)
    void dialogOutsideClick() {
        onLater(true);
    }

    public RateAppDialog() {
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press and outside touches cannot close the dialog, so each way out goes through a
        // handler here that saves the choice.
        setCancelable(false);
        setStyle(STYLE_NO_TITLE, R.style.ThemeDialog);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.dialog_rate_app, container, false);
        ButterKnife.bind(this, root);

        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR, mTitleView);
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, mRateCheck);

        return root;
    }

    /**
     * The passed tag is ignored in favour of TAG, so the dialog can always be found under that
     * tag.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return super.show(transaction, TAG);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, TAG);
    }

    @OnClick(R.id.rate_dialog_btn_rate)
    void onRateButtonClick() {
        try {
            startActivity(MiscUtils.openBrowser("https://play.google.com/store/apps/details?id=biz.valnonix.mdplayer"));
            // These preferences are saved only when the browser opens. If no app can handle the
            // request, a toast shows and nothing is saved, but the dialog still closes.
            MDPlayerPreferences.saveRateDialogAskLater(false);
            MDPlayerPreferences.saveRateDialogShownMillis(System.currentTimeMillis());
        } catch (ActivityNotFoundException e) {
            ToastUtils.makeToast(R.string.web_app_not_installed);
        }
        dismiss();
    }

    @OnClick(R.id.rate_dialog_btn_later)
    void onLaterButtonClick() {
        // A ticked box means never ask, so false is saved; an unticked box saves true.
        onLater(!mRateCheck.isChecked());
    }

    private void onLater(boolean ask) {
        MDPlayerPreferences.saveRateDialogAskLater(ask);
        MDPlayerPreferences.saveRateDialogShownMillis(System.currentTimeMillis());
        dismiss();
    }

}
