/*
 * Shows a dialog with no title that cannot be cancelled and holds one text message while work
 * runs. The message's string resource id travels in the fragment arguments, so it survives when
 * the fragment is recreated. newInstance writes the id, and onCreateView reads it back, binds the
 * message view and gives it a light font.
 */
package biz.valnonix.mdplayer.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;

import butterknife.BindView;
import butterknife.ButterKnife;

public class SimpleProgressDialog extends DialogFragment {

    /**
     * Bundle key that holds the message's string resource id.
     */
    private static final String ARGUMENT_KEY_MESSAGE = "message";

    @BindView(R.id.loading_text_message)
    TextView mMessage;

    /**
     * Back presses and taps outside cannot dismiss the dialog, so the caller must dismiss it. The
     * message is fixed to the deleting string.
     */
    public static SimpleProgressDialog newInstance() {
        SimpleProgressDialog frag = new SimpleProgressDialog();
        frag.setCancelable(false);
        frag.setMessageInArguments(R.string.deleting);
        return frag;
    }

    /**
     * An empty Bundle is attached here so that setMessageInArguments can write into it before the
     * fragment is shown. The framework restores these arguments when it recreates the fragment.
     */
    public SimpleProgressDialog() {
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeSimpleDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading, container, false);
        // Fills mMessage through the matching binding class, so this must run before mMessage is
        // used.
        ButterKnife.bind(this, view);
        // getInt yields 0 when the key was never written.
        int resId = getArguments().getInt(ARGUMENT_KEY_MESSAGE);
        mMessage.setText(resId);
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, mMessage);

        return view;
    }

    private void setMessageInArguments(int resId) {
        getArguments().putInt(ARGUMENT_KEY_MESSAGE, resId);
    }
}
