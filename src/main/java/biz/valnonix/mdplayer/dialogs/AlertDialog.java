/*
 * Ok/cancel dialog whose content is a single message view. newInstance stores the title and
 * message in the arguments and shows Cancel, and onCreateView fills in the message after the base
 * class has built the frame and bound the views.
 */
package biz.valnonix.mdplayer.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;

import butterknife.BindView;

public class AlertDialog extends AbstractOkCancelDialog {

    private static final String MESSAGE = "message";

    @BindView(R.id.dialog_alert_message)
    TextView mAlertMessage;

    /**
     * 0 means no line limit is applied, so the message view keeps its layout's setting.
     */
    private int mAlertMessageRowsNum = 0;

    public static AlertDialog newInstance(int titleId, CharSequence message) {
        AlertDialog dialog = new AlertDialog();
        dialog.setContentLayoutId(R.layout.dialog_alert_message);
        dialog.setTitleInArguments(titleId);
        dialog.setMessageInArguments(message);
        dialog.setOkButtonText(R.string.ok);
        dialog.setCancelButtonText(R.string.cancel);
        // Cancel is shown explicitly because the base class hides it by default.
        dialog.showCancelButton(true);
        return dialog;
    }

    private void setMessageInArguments(CharSequence message) {
        Bundle args = getArguments();
        args.putCharSequence(MESSAGE, message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super must run first, because it inserts the content layout and binds mAlertMessage.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        CharSequence message = getArguments().getCharSequence(MESSAGE);

        mAlertMessage.setText(message);

        if (mAlertMessageRowsNum != 0) {
            mAlertMessage.setMaxLines(mAlertMessageRowsNum);
        }

        return view;
    }

    public void setAlertMsgRowsNumber(int rowsNumber) {
        mAlertMessageRowsNum = rowsNumber;
    }
}
