/*
 * Builds on the OK/Cancel dialog with an edit-text content layout. onCreate sets the layout and
 * the button texts, and onViewCreated sets the title and keeps the root view. onOkButtonClick
 * looks up the field in that root, so it depends on onViewCreated having run first.
 */
package biz.valnonix.mdplayer.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import biz.valnonix.mdplayer.R;

import java.util.regex.Pattern;

/**
 * Asks for an email address and passes it to the listener only when it has the basic shape, then
 * closes. A dialog that the system recreated has no listener and only closes.
 */
public class RequestDataCopyDialog extends AbstractOkCancelDialog {

    /**
     * Set only by the one-argument constructor; it stays null with the no-argument one.
     */
    private RequestDataCopyListener listener;
    private View rootView;

    public RequestDataCopyDialog(){
    }

    public RequestDataCopyDialog(RequestDataCopyListener listener){
        this.listener=listener;
    }

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       setContentLayoutId(R.layout.dialog_edit_text);
        setOkButtonText(R.string.ok);
        setCancelButtonText(R.string.cancel);
        showCancelButton(true);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.settings_request_data_copy_dialog_title);
        rootView=view;
    }

    @Override
    void onOkButtonClick() {

        // rootView comes from onViewCreated, so this lookup works only once the view exists.
        EditText editText=rootView.findViewById(R.id.dialog_edit_text);
        String userEmail= editText.getText().toString();
        final String MATCHES_ANY = ".+";
        String EMAIL_PATTERN =MATCHES_ANY+"@"+MATCHES_ANY+"\\."+MATCHES_ANY;
        Pattern pattern=Pattern.compile(EMAIL_PATTERN);

        if(pattern.matcher(userEmail).matches()) {
            if (listener != null) {
                listener.onRequest(userEmail);
            }
            dismiss();
        }
        else {
            // On a bad address the dialog stays open and the field shows the error text.
            editText.setError(getString(R.string.settings_request_data_copy_editText_error));
            editText.getError();
        }

        }

    public interface RequestDataCopyListener{
        void onRequest(String userEmail);
    }
}
