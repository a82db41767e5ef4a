/*
 * Base dialog fragment that inflates a shared frame with a title, an OK button and a Cancel
 * button, and can insert a subclass's content layout into the frame's container. Settings such as
 * the title, button texts, OK text color, Cancel visibility and the content layout id are written
 * into the fragment arguments. The constructor creates those arguments empty, so the setters work
 * before the fragment is attached. onCreateView reads the settings back when the view is built,
 * and the public setters also update the views directly once they are bound. A DialogIdEnum is
 * kept across recreation through the saved instance state, and both show overloads always register
 * the fragment under the fixed TAG.
 */
package biz.valnonix.mdplayer.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

public abstract class AbstractOkCancelDialog extends DialogFragment {

	private static final String TITLE = "title";
	
	private static final String CONTENT_LAYOUT_RESOURCE_ID = "content_layout_id";
	
	private static final String ID = "mId";
	
	public static final String TAG = "ok_cancel_dialog";

	private static final String CANCEL_BUTTON_TEXT = "cancel_button_text";

	private static final String OK_BUTTON_TEXT = "ok_button_text";

	private static final String CANCEL_BUTTON_VISIBLE = "cancel_button_visible";

	private static final String OK_BUTTON_TEXT_COLOR = "ok_button_text_color";
	
	@BindView(R.id.base_dialog_btn_ok)
	Button mOkBtn;

	@BindView(R.id.base_dialog_btn_cancel)
	Button mCancelBtn;

	@BindView(R.id.base_dialog_title)
	TextView mTitleView;

	/**
	 * Tells apart dialogs of the same class; it is written in onSaveInstanceState and read back in
	 * onCreate, so a recreated host can tell which dialog it is dealing with.
	 */
	private DialogIdEnum mId = DialogIdEnum.Default;
	private View.OnClickListener mOnOkButtonClickListener;
	private View.OnClickListener mOnCancelButtonClickListener;
	
	/**
	 * Set by removeTitle and read only in onCreateView, so it must be set before the view is
	 * created.
	 */
	private boolean isTitleDeleted = false;
	
	public AbstractOkCancelDialog() {
		// An empty bundle up front lets setContentLayoutId, the title setters and the button
		// setters write into getArguments() without a null check.
		setArguments(new Bundle());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(ID, mId);
	}
	
	public DialogIdEnum getDialogId() {
		return mId;
	}

	public void setId(DialogIdEnum dialogId) {
		mId = dialogId;
	}
	
	/**
	 * A tap on the frame background dismisses the dialog without calling either button listener.
	 */
	@OnClick(R.id.base_dialog_background)
	void closeDialog() {
		dismiss();
	}
	
	void setContentLayoutId(int layoutId) {
		Bundle args = getArguments();
		args.putInt(CONTENT_LAYOUT_RESOURCE_ID, layoutId);
	}

	/**
	 * Updates only the live title view and stores nothing, so before the view exists the call has
	 * no effect and onCreateView shows the title from the arguments instead.
	 */
	public void setTitle(int stringId) {
		String title = getStringFromAppContext(stringId);
		setTitle(title);
	}
	
	private void setTitle(CharSequence title) {
		if (mTitleView != null) {
			mTitleView.setText(title);
		}
	}

	/**
	 * Stores the title for onCreateView; unlike setTitle, it works before the view exists and is
	 * kept along with the arguments.
	 */
	void setTitleInArguments(int stringId) {
		String title = getStringFromAppContext(stringId);
		setTitleInArguments(title);
	}
	
	private void setTitleInArguments(CharSequence title) {
		Bundle args = getArguments();
		args.putCharSequence(TITLE, title);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.ThemeDialog);
		if (savedInstanceState != null) {
			mId = savedInstanceState.getParcelable(ID);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_base, container, false);

		int contentLayoutId = getArguments().getInt(CONTENT_LAYOUT_RESOURCE_ID, 0);
		// 0 means no content layout was set, and the frame then shows only the title and buttons.
		if (contentLayoutId != 0) {
			ViewGroup dialogContainer = view.findViewById(R.id.base_dialog_container);
			View contentView = inflater.inflate(contentLayoutId, dialogContainer, false);
			// The content is added before ButterKnife.bind so that subclass bindings can find
			// views inside it, such as AlertDialog's message view.
			dialogContainer.addView(contentView);
		}

		ButterKnife.bind(this, view);
		Bundle args = getArguments();

		// When removed, the title view is detached from its parent rather than only hidden.
		if (isTitleDeleted) {
			ViewManager parent = (ViewManager) mTitleView.getParent();
			parent.removeView(mTitleView);
		} else {
			CharSequence title = args.getCharSequence(TITLE);
			mTitleView.setText(title);
		}

		// Falls back to the ok and cancel strings when no setter stored a text id.
		int okButtonTextId = args.getInt(OK_BUTTON_TEXT, R.string.ok);
		mOkBtn.setText(okButtonTextId);

		// A stored color of 0 counts as unset, and the button keeps its layout color.
		int okButtonTextColor = args.getInt(OK_BUTTON_TEXT_COLOR, 0);
		if (okButtonTextColor != 0) {
			mOkBtn.setTextColor(okButtonTextColor);
		}


		int cancelButtonTextId = args.getInt(CANCEL_BUTTON_TEXT, R.string.cancel);
		mCancelBtn.setText(cancelButtonTextId);

		CustomFontSpanner.setFontSpan(
				CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR,
				mOkBtn
		);
		CustomFontSpanner.setFontSpan(
				CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR,
				mCancelBtn
		);

		// Cancel stays hidden unless showCancelButton(true) stored true; a dialog that never calls
		// it shows only OK.
		boolean isCancelButtonShown = args.getBoolean(CANCEL_BUTTON_VISIBLE, false);
		mCancelBtn.setVisibility(isCancelButtonShown ? View.VISIBLE : View.GONE);

		return view;
	}
	
	/**
	 * Both overloads ignore the tag argument and use TAG, so a lookup by TAG finds any of these
	 * dialogs.
	 */
	@Override
	public int show(FragmentTransaction transaction, String tag) {
		return super.show(transaction, TAG);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, TAG);
	}
	
	void removeTitle() {
		isTitleDeleted = true;
	}

	/**
	 * The choice is stored for a later view creation and is also applied at once if the button is
	 * already bound.
	 */
	public void showCancelButton(boolean isVisible) {
		Bundle arguments = getArguments();
		arguments.putBoolean(CANCEL_BUTTON_VISIBLE, isVisible);
		if (mCancelBtn != null) {
			mCancelBtn.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A set listener replaces the default dismissal, so that listener must dismiss the dialog
	 * itself if the dialog should close.
	 */
	@OnClick(R.id.base_dialog_btn_ok)
	void onOkButtonClick() {
		if (mOnOkButtonClickListener != null) {
			mOnOkButtonClickListener.onClick(mOkBtn);
		} else {
			dismiss();
		}
	}

	@OnClick(R.id.base_dialog_btn_cancel)
	void onCancelButtonClick() {
		if (mOnCancelButtonClickListener != null) {
			mOnCancelButtonClickListener.onClick(mCancelBtn);
		} else {
			dismiss();
		}
	}

	/**
	 * Each button setter follows the same pattern: store in the arguments, then apply to the view
	 * if it is bound.
	 */
	public void setOkButtonText(int stringId) {
		getArguments().putInt(OK_BUTTON_TEXT, stringId);
		if (mOkBtn != null) {
			mOkBtn.setText(stringId);
		}
	}

	public void setOkButtonTextColor(int color) {
		getArguments().putInt(OK_BUTTON_TEXT_COLOR, color);
		if (mOkBtn != null) {
			mOkBtn.setTextColor(color);
		}
	}

	public void setCancelButtonText(int stringId) {
		getArguments().putInt(CANCEL_BUTTON_TEXT, stringId);
		if (mCancelBtn != null) {
			mCancelBtn.setText(stringId);
		}
	}

	public void setOnOkButtonClickListener(View.OnClickListener onOkButtonClickListener) {
		this.mOnOkButtonClickListener = onOkButtonClickListener;
	}

	public void setOnCancelButtonClickListener(View.OnClickListener onCancelButtonClickListener) {
		this.mOnCancelButtonClickListener = onCancelButtonClickListener;
	}

	/**
	 * Resolved through the application instance rather than the fragment, so it works before the
	 * fragment has a context.
	 */
	private static String getStringFromAppContext(int stringId) {
		return MDPlayerApplication.getInstance().getString(stringId);
	}
}
