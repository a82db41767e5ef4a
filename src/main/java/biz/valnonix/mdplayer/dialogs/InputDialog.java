/*
 * Ok/cancel dialog with a single text field, set up with Save and Cancel buttons. An initial text
 * can be given before the view exists, through the arguments, or while the dialog is visible,
 * straight into the field. getEnteredValue reads the field, typically when the caller handles OK.
 */
package biz.valnonix.mdplayer.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import biz.valnonix.mdplayer.R;

import butterknife.BindView;

public class InputDialog extends AbstractOkCancelDialog {

    private static final String INIT_TEXT = "init_text";

    @BindView(R.id.dialog_edit)
    EditText mEditView;


    public static InputDialog newInstance(int titleId) {
        InputDialog dialog = new InputDialog();
        dialog.setContentLayoutId(R.layout.dialog_edit_content);
        dialog.setTitleInArguments(titleId);
        dialog.setOkButtonText(R.string.save);
        dialog.setCancelButtonText(R.string.cancel);
        dialog.showCancelButton(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        CharSequence initText = getArguments().getCharSequence(INIT_TEXT);

        // Null or empty text leaves the field as it was inflated; otherwise the cursor moves to
        // the end, so for "Rock" the selection lands at index 4.
        if (!TextUtils.isEmpty(initText)) {
            mEditView.setText(initText);
            mEditView.setSelection(initText.length());
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so that this style replaces the base ThemeDialog style.
        setStyle(STYLE_NO_TITLE, R.style.ThemeDialogInput);

    }

    public void setEditInitText(CharSequence text) {
        // While the dialog is shown, the text goes straight into the field and is not stored;
        // otherwise it waits in the arguments for onCreateView.
        if (isVisible()) {
            mEditView.setText(text);
            mEditView.setSelection(text.length());
        } else {
            getArguments().putCharSequence(INIT_TEXT, text);
        }
    }

    /**
     * Reads the bound field, so it is valid only between view creation and unbind.
     */
    public String getEnteredValue() {
        return mEditView.getText().toString();
    }
}
