/*
 * Shows a list of option buttons in an OK/Cancel dialog whose only visible button carries the
 * cancel text, and reports which option was tapped. newInstance puts the content layout and title
 * into the dialog's arguments. onCreateView inflates through the parent, binds the views and gives
 * each text child of the button group a light font. A tap on any bound option sends that view's id
 * to the listener from setOnOptionButtonClickedListener, so that listener has to be set before the
 * user can tap.
 */
package biz.valnonix.mdplayer.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

public class PlayListOptionsDialog extends AbstractOkCancelDialog {

    @BindView(R.id.btn_choice_group)
    LinearLayout mGroup;


    @OnClick({
            R.id.btn_longtap_options_edit,
            R.id.btn_longtap_options_add_to_playlist,
            R.id.btn_longtap_options_play,
            R.id.btn_longtap_options_rename,
            R.id.btn_longtap_options_delete,
            R.id.btn_longtap_options_hide
    })
    @Optional
    void optionsButtonClicked(View button){
        // Each of these ids must be a TextView, or the cast throws. Without a listener the tap is
        // dropped. The listener receives the id rather than the view and tells the options apart
        // by it.
        if(mRadioButtonClickedListener!=null)
            mRadioButtonClickedListener.buttonClicked(((TextView)button).getId());
    }

    private OnOptionButtonClickedListener mRadioButtonClickedListener;

    public static PlayListOptionsDialog newInstance(int contentLayoutId, int titleStringId) {
        final PlayListOptionsDialog dialog = new PlayListOptionsDialog();
        dialog.setContentLayoutId(contentLayoutId);
        dialog.setTitleInArguments(titleStringId);
        dialog.showCancelButton(false);
        dialog.setOkButtonText(R.string.cancel);
        return dialog;
    }



    public void setOnOptionButtonClickedListener(OnOptionButtonClickedListener onRadioButtonClickedListener) {
        mRadioButtonClickedListener = onRadioButtonClickedListener;
    }



    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, root);

        // Only direct TextView children get the font; nested views and other view types are left
        // as they are.
        for (int i = 0; i < mGroup.getChildCount(); i++) {
            final View view = mGroup.getChildAt(i);
            if (view instanceof TextView) {
                CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, (TextView) view);
            }
        }

        return root;
    }

    public interface OnOptionButtonClickedListener{
        void buttonClicked(int id);
    }

}
