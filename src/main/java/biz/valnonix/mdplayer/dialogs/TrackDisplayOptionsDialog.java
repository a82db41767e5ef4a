/*
 * Shows a dialog with two options and a cancel button, used for both the track display setting and
 * the headphones plug-in action. One content layout is inflated, and its option labels are
 * replaced from one of two string arrays. The caller stores the checked option, its second state
 * and which setting is shown in the arguments, and onCreateView applies them. Each option click is
 * forwarded to the registered listener with the button id. The title follows the flag given to
 * newInstance, while the labels follow the flag given to setCheckedRadioButton, so callers must
 * pass the same value to both.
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

public class TrackDisplayOptionsDialog extends AbstractOkCancelDialog {

    @BindView(R.id.btn_settings_group)
    RadioGroup mGroup;

    private static final String CHECKED_ID = "checked_id";
    private static final String SECOND_STATE = "second_state";
    private static final String IS_TRACK_OPTIONS_KEY = "track_options";

    /**
     * While this is null, option clicks are ignored.
     */
    private OnTwoStateRadioButtonClickedListener mRadioButtonClickedListener;

    /**
     * Unlike SortOptionsDialog's listener, this one reports only the id, not the second state.
     */
    public interface OnTwoStateRadioButtonClickedListener {
        void buttonClicked(int buttonId);
    }

    /**
     * onCreateView reads all three values, so call this before the view is created.
     */
    public void setCheckedRadioButton(int checkedId, boolean isSecondState, boolean isTrackOptions) {
        getArguments().putInt(CHECKED_ID, checkedId);
        getArguments().putBoolean(SECOND_STATE, isSecondState);
        getArguments().putBoolean(IS_TRACK_OPTIONS_KEY, isTrackOptions);
    }

    @OnClick({R.id.track_title, R.id.track_file_name})
    @Optional
    void chooseOption(View v) {
        if (mRadioButtonClickedListener != null) {
            TwoStateRadioButton button = (TwoStateRadioButton) v;
            mRadioButtonClickedListener.buttonClicked(button.getId());
        }
    }

    public static TrackDisplayOptionsDialog newInstance(boolean isForTrackDisplayOptions) {
        TrackDisplayOptionsDialog frag = new TrackDisplayOptionsDialog();
        frag.setContentLayoutId(R.layout.dialog_track_display_options_content);
        // The flag chooses only the title. The labels are chosen later from the arguments.
        frag.setTitleInArguments(isForTrackDisplayOptions ? R.string.settings_track_display_options : R.string.settings_headphones_plug_in_action);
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
        Integer id = bundle.getInt(CHECKED_ID);
        TwoStateRadioButton checkedButton = mGroup.findViewById(id);
        // Yields false when never set, which selects the headphones labels.
        boolean isTrackOptions = bundle.getBoolean(IS_TRACK_OPTIONS_KEY);
        for (int i = 0; i < mGroup.getChildCount(); i++) {
            View v = mGroup.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, tv);
                // Labels are indexed by child position, so the second child gets entry 1. Each
                // array therefore needs an entry for every child position that holds a TextView.
                tv.setText(getResources().getTextArray(isTrackOptions ? R.array.track_display_options : R.array.headphones_plug_in_action)[i]);
            }
        }

        // Checking is skipped when the stored id is not found in this layout.
        if (checkedButton != null) {
            mGroup.check(id);
            checkedButton.setSecondState(bundle.getBoolean(SECOND_STATE));
        }

        return view;
    }

}
