package biz.valnonix.mdplayer.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * Non-cancellable message dialog. Back press or an outside touch will not close it, so the code
 * that shows it must dismiss it; one made again from saved state closes itself.
 */
public class ProgressDialog extends DialogFragment {

    private static final String ARGUMENT_KEY_MESSAGE = "message";
    @BindView(R.id.loading_text_message)
    TextView mMessage;

    /**
     * The message resource id goes into the arguments, so it survives fragment recreation.
     */
    public static ProgressDialog newInstance() {
        ProgressDialog progressDialog = new ProgressDialog();
        progressDialog.setCancelable(false);
        progressDialog.setMessageInArguments(R.string.saving_playlist);
        return progressDialog;
    }

    /**
     * Starts with an empty Bundle so setMessageInArguments can write to it before the fragment is
     * attached.
     */
    public ProgressDialog() {
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.ThemeDialog);
        // One made again from saved state, e.g. after a turn of the screen, has no code left to
        // dismiss it, so it closes at once.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.dialog_loading, container, false);
        ButterKnife.bind(this, root);

        // Only newInstance stores a message. A dialog made with the bare constructor reads the
        // Bundle default of 0 here.
        int messageId = getArguments().getInt(ARGUMENT_KEY_MESSAGE);

        mMessage.setText(messageId);
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, mMessage);

        return root;
    }


    private void setMessageInArguments(int stringResId) {
        getArguments().putInt(ARGUMENT_KEY_MESSAGE, stringResId);
    }
}
