/*
 * Shows an OK/Cancel dialog whose body is a radio group of delete options. The first option starts
 * checked, and the checked id is exposed for the caller to read.
 */
package biz.valnonix.mdplayer.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;

import butterknife.BindView;
import butterknife.ButterKnife;

public class SingleChoiceDialog extends AbstractOkCancelDialog {

    @BindView(R.id.btn_choice_group)
    RadioGroup mGroup;

    /**
     * Returns the checked radio button's id, or 0 while the view is not bound. A RadioGroup itself
     * reports -1 when nothing is checked.
     */
    public int getSelectedOptionId() {
        if (mGroup != null) {
            return mGroup.getCheckedRadioButtonId();
        }
        return 0;
    }

    public static SingleChoiceDialog newInstance() {
        SingleChoiceDialog frag = new SingleChoiceDialog();
        frag.setContentLayoutId(R.layout.dialog_delete_options_playlist_content);
        frag.setTitleInArguments(R.string.delete_confirm_options);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates its frame with the content layout set in newInstance. Binding must
        // come after that, since mGroup lives in that layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, view);

        for (int i = 0; i < mGroup.getChildCount(); i++) {
            View v = mGroup.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, tv);
            }
        }
        // Preselecting the first child means a checked id exists as soon as the view is built.
        mGroup.check(mGroup.getChildAt(0).getId());
        return view;
    }
}
