/*
 * Shows sort options as a radio group of two-state buttons, inside a dialog whose OK button reads
 * cancel. The layout passed to newInstance decides which buttons appear. Before the dialog is
 * shown, the caller stores the checked button, its second state and a dialog mode in the fragment
 * arguments, and onCreateView applies them to the views. Each click on a sort button is forwarded
 * to the registered listener with the button's id and its current state.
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
import biz.valnonix.mdplayer.ui.views.TwoStateRadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

public class SortOptionsDialog extends AbstractOkCancelDialog {

    @BindView(R.id.btn_sort_group)
    RadioGroup mGroup;

    private static final String CHECKED_ID = "checked_id";
    private static final String SECOND_STATE = "second_state";
    private static final String DIALOG_MODE = "dialog_mode";

    /**
     * Mode from setDialogMode. A value of -1 shows the sort-by-type button, and any other value
     * hides it.
     */
    private int mDialogMode;
    /**
     * Receives sort-button clicks. While it is null, clicks are ignored.
     */
    private OnTwoStateRadioButtonClickedListener mRadioButtonClickedListener;

    public interface OnTwoStateRadioButtonClickedListener {
        void buttonClicked(int buttonId, boolean isSecondState);
    }

    /**
     * onCreateView reads these values, so they only reach the views if this is called before the
     * view is created.
     */
    public void setCheckedRadioButton(int checkedId, boolean isSecondState) {
        getArguments().putInt(CHECKED_ID, checkedId);
        getArguments().putBoolean(SECOND_STATE, isSecondState);
    }

    @OnClick({R.id.btn_sort_by_track_number, R.id.btn_sort_by_name, R.id.btn_sort_by_date, R.id.btn_sort_by_type, R.id.btn_sort_by_title, R.id.btn_sort_by_artist, R.id.btn_sort_by_filename})
    @Optional
    void sortByName(View v) {
        if (mRadioButtonClickedListener != null) {
            TwoStateRadioButton button = (TwoStateRadioButton) v;
            mRadioButtonClickedListener.buttonClicked(button.getId(), button.isSecondState());
        }
    }

    public static SortOptionsDialog newInstance(int resourceId) {
        SortOptionsDialog frag = new SortOptionsDialog();
        frag.setContentLayoutId(resourceId);
        frag.setTitleInArguments(R.string.sort_options);
        // The OK button is relabelled with the platform cancel string.
        frag.setOkButtonText(android.R.string.cancel);

        return frag;
    }

    public void setOnTwoStateRadioButtonClickedListener(OnTwoStateRadioButtonClickedListener listener) {
        mRadioButtonClickedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, view);

        Bundle bundle = getArguments();
        // getInt yields 0 when setCheckedRadioButton was never called.
        Integer id = bundle.getInt(CHECKED_ID);
        TwoStateRadioButton checkedButton = mGroup.findViewById(id);

        for (int i = 0; i < mGroup.getChildCount(); i++) {
            View v = mGroup.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, tv);
            }
        }

        // A button is checked only if the stored id is found in this layout, so an id from a
        // different sort layout is ignored.
        if (checkedButton != null) {
            mGroup.check(id);
            checkedButton.setSecondState(bundle.getBoolean(SECOND_STATE));
        }
        // Falls back to the field when the key is absent. With neither set, the field's default of
        // 0 is not -1, so the type button is hidden.
        mDialogMode = bundle.getInt(DIALOG_MODE, mDialogMode);
        // Not every sort layout contains this button, hence the null check.
        TwoStateRadioButton button = mGroup.findViewById(R.id.btn_sort_by_type);
        if (button != null) {
            // The mode is also kept in the arguments, so a recreated fragment keeps it.
            if (mDialogMode == -1) { // sorting by type is shown only in this mode
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Writes the field, and also the arguments when they exist. A call made after the view exists
     * does not change the type button's visibility.
     */
    public void setDialogMode(int mode) {
        mDialogMode = mode;
        if (getArguments() != null) {
            getArguments().putInt(DIALOG_MODE, mode);
        }
    }
}
