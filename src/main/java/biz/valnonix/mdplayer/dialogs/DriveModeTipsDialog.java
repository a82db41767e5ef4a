/*
 * Full-window tips dialog for the drive-mode gestures. Its close button and a tap on its
 * background both notify the optional OnCancelListener and then dismiss it with
 * dismissAllowingStateLoss. A system cancel, such as the back key, reaches the listener through
 * onCancel instead. onCreateView inflates the tips layout, binds the click handlers and applies
 * custom fonts to the labels, and both show overloads register the dialog under TAG.
 */
package biz.valnonix.mdplayer.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;

import butterknife.ButterKnife;
import butterknife.OnClick;

public class DriveModeTipsDialog extends DialogFragment  {

	public static final String TAG = "tips_dialog"; 

	/**
	 * Optional; every close path checks it for null before calling it.
	 */
	private OnCancelListener mOnCancelListener;

	@OnClick(R.id.action_close_tips)
	void onCloseClick() {
		if (mOnCancelListener != null) {
			mOnCancelListener.onCancel();
		}
		// dismissAllowingStateLoss does not throw after the host's state is saved, and dismissing
		// does not trigger onCancel, so the listener runs once on this path.
		dismissAllowingStateLoss();
	}
	
	@OnClick(R.id.tips_dialog_background)
	void onWindowClick() {
		if (mOnCancelListener != null) {
			mOnCancelListener.onCancel();
		}
		dismissAllowingStateLoss();
	}
	
	public void setOnCancelListener(OnCancelListener onCancelListener) {
		mOnCancelListener = onCancelListener;
	}
	
	/**
	 * Called when the dialog is cancelled rather than dismissed, for example by the back key.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (mOnCancelListener != null) {
			mOnCancelListener.onCancel();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle has to run before the dialog is created, which is why it sits in onCreate.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeDialogTips);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_drivemode_tips, container, false);
		ButterKnife.bind(this, view);

		// These labels are looked up directly rather than bound, so each id must exist in the
		// layout as a TextView or the cast fails.
		CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR,
				(TextView) view.findViewById(R.id.tips_next_track_label),
				(TextView) view.findViewById(R.id.tips_next_track_swipe_label),
				(TextView) view.findViewById(R.id.tips_play_pause_label),
				(TextView) view.findViewById(R.id.tips_play_pause_tap_label),
				(TextView) view.findViewById(R.id.tips_previous_track_label),
				(TextView) view.findViewById(R.id.tips_previous_track_swipe_label),
				(TextView) view.findViewById(R.id.tips_drive_mode_label)
        );
        // Only the gesture label uses the light typeface.
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_LIGHT,
                (TextView) view.findViewById(R.id.tips_drive_mode_gesture_label)
        );


        return view;
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		return super.show(transaction, TAG);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, TAG);
	}

	public interface OnCancelListener {
		void onCancel();
	}
}
