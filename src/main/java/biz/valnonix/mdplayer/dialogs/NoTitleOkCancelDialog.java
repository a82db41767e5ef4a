/*
 * Ok/cancel dialog that shows a plain message with no title. onCreate sets the message content
 * layout and removes the title before the base class builds the view, and onViewCreated then sets
 * the top padding and the text.
 */
package biz.valnonix.mdplayer.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;

public class NoTitleOkCancelDialog extends AbstractOkCancelDialog {

    private String messageText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must happen in onCreate, before onCreateView reads the arguments and the title
        // flag.
        setContentLayoutId(R.layout.dialog_alert_message);
        removeTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Found directly because this class declares no binding for the message view.
        TextView textMsgView = view.findViewById(R.id.dialog_alert_message);
        int paddingTop = getContext().getResources().getDimensionPixelSize(R.dimen.checkbox_gathering_info_top_padding);
        // Only the top padding is replaced; the other three sides take their values from the view.
        textMsgView.setPadding(textMsgView.getTotalPaddingLeft(), paddingTop, textMsgView.getPaddingRight(), textMsgView.getPaddingBottom());
        textMsgView.setText(messageText);
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }
}
