/*
 * Shows the data-gathering agreement as a dialog that only its buttons can close, with the terms
 * and policy phrases turned into links that open TermsPolicyActivity. Both answer buttons become
 * usable only once the scroll view reaches its end, which is tracked by a scroll listener plus one
 * check posted after layout. Either answer notifies the FirsStartListener, sends an analytics
 * event and stores in MDPlayerPreferences that an answer was received. When that flag is already
 * set, the same dialog is shown in a reduced form with only an OK button, and it can be cancelled.
 */
package biz.valnonix.mdplayer.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.analytics.AnalyticsEventHelper;
import biz.valnonix.mdplayer.analytics.AnalyticsMisc;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.TermsPolicyActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserDataGatheringDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "UserDataGatheringDialogFragment";
    /**
     * Values for the CONTENT extra; each link span sends one of them to TermsPolicyActivity to
     * tell which phrase was tapped.
     */
    public static final String TERMS = "terms";
    public static final String POLICY = "policy";
    public static final String CONTENT = "content";

    private Button btnOk;
    private Button btnDecline;
    /**
     * Set by getInstance or, on attach, by a listening activity. The answer path calls it without
     * a null check, so a dialog whose listener was never set throws NullPointerException on that
     * click.
     */
    private FirsStartListener firsStartListener;
    private ScrollView scrollView;
    private CardView content;
    private ImageView logo;

    private TextView termsPolicyText;
    private TextView acceptDescription;
    private TextView declineDescription;

    /**
     * Enables both buttons once the bottom of the scroll view's first child is in view. Example:
     * child bottom 1500, scroll view height 800 and scroll offset 700 give 1500 <= 1500, so the
     * buttons turn on. Nothing here turns them off again.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        public void onScrollChanged() {
            View view = scrollView.getChildAt(0);
            if (view.getBottom() <= scrollView.getHeight() + scrollView.getScrollY()) {
                btnOk.setEnabled(true);
                btnDecline.setEnabled(true);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_user_data_gathering, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnOk = view.findViewById(R.id.inform_gather_dialog_btn_ok);
        btnDecline = view.findViewById(R.id.inform_gather_dialog_btn_cancel);
        btnDecline.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        scrollView = view.findViewById(R.id.base_dialog_container);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        // Runs the same check once after layout. Text short enough to fit without scrolling never
        // raises a scroll event, so without this check the buttons would stay as they were laid
        // out.
        scrollView.post(scrollChangedListener::onScrollChanged);
        content = view.findViewById(R.id.content_card_view);
        logo = view.findViewById(R.id.md_player_logo);

        termsPolicyText = view.findViewById(R.id.tv_user_agreement_3);
        acceptDescription = view.findViewById(R.id.tv_user_agreement_4);
        declineDescription = view.findViewById(R.id.tv_user_agreement_5);

        setLogoOffset();

        // A stored answer means the dialog is being shown again, so it switches to the one-button
        // form. This needs the views found above.
        if (MDPlayerPreferences.isUserAgreementAnswerReceived()) {
            prepareForShowFromSettings();
        }

        makeTermsPolicyClickable();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A dialog kept through a turn of the screen, or made again after the process ended, is
        // attached to a new activity; one that listens takes the place of the old listener.
        if (context instanceof FirsStartListener) {
            firsStartListener = (FirsStartListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance through configuration changes preserves the listener field set by
        // getInstance. With cancelling off, a back press or an outside tap cannot close the
        // dialog; only the buttons can, until prepareForShowFromSettings allows cancelling.
        setRetainInstance(true);
        setCancelable(false);
        int style = DialogFragment.STYLE_NORMAL;
        int theme = R.style.ThemeDialog;
        // setStyle has to run before the dialog is built, which is why it is here and not in
        // onViewCreated.
        setStyle(style, theme);
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.inform_gather_dialog_btn_ok:
                // The flag is still unset on the first answer because it is stored only after the
                // switch. The first OK therefore notifies the listener, turns analytics on for
                // this run and in preferences, and logs acceptance; later OKs only close the
                // dialog.
                if (!MDPlayerPreferences.isUserAgreementAnswerReceived()) {
                    firsStartListener.onFirstLaunch();
                    AnalyticsMisc.setAnalyticsEnabled(true);
                    MDPlayerPreferences.setAnalyticsEnabled(true);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, getString(R.string.ga_gathering_agreement_accepted));
                    AnalyticsEventHelper.sendCustomEvent(R.string.ga_gathering_agreement, bundle);
                    dismiss();

                } else {
                    dismiss();
                }
                break;
            case R.id.inform_gather_dialog_btn_cancel:
                bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, getString(R.string.ga_gathering_agreement_declined));
                // Analytics is switched on just long enough to log the decline and then switched
                // off, so the order of these three calls matters. The stored analytics preference
                // is not changed here.
                AnalyticsMisc.setAnalyticsEnabled(true);
                AnalyticsEventHelper.sendCustomEvent(R.string.ga_gathering_agreement, bundle);
                AnalyticsMisc.setAnalyticsEnabled(false);
                firsStartListener.onFirstLaunch();
                dismiss();
                break;
        }
        // Stored for either button, so any later showing takes the one-button form.
        MDPlayerPreferences.setUserAgreementAnswerReceived();
    }

    /**
     * Turns the dialog into a plain notice. It removes the explanations and the decline button,
     * labels and enables OK at once, detaches the scroll listener so scrolling no longer affects
     * the buttons, and allows cancelling.
     */
    private void prepareForShowFromSettings() {
        removeButtonDescription();
        removeCancelButton();
        btnOk.setText(R.string.ok);
        btnOk.setEnabled(true);
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        setCancelable(true);
    }

    /**
     * Each time the logo is laid out with a nonzero height, sets the card's top margin to half
     * that height; for example, a 120 px logo gives a 60 px margin. The zero-height pass before
     * measuring is skipped, and nothing changes unless the card's layout params are margin params.
     */
    private void setLogoOffset() {
        logo.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    int viewHeight = v.getHeight();
                    if (viewHeight > 0) {
                        ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
                        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                            ((ViewGroup.MarginLayoutParams) layoutParams).
                                    topMargin = viewHeight / 2;
                            content.setLayoutParams(layoutParams);
                            content.requestLayout();
                        }
                    }
                });
    }

    /**
     * Detaches each view from its parent; the parent is cast to ViewManager, which every ViewGroup
     * implements.
     */
    private void removeButtonDescription() {
        ((ViewManager) acceptDescription.getParent()).removeView(acceptDescription);
        ((ViewManager) declineDescription.getParent()).removeView(declineDescription);
    }

    private void removeCancelButton() {
        ((ViewManager) btnDecline.getParent()).removeView(btnDecline);
    }

    /**
     * Turns the first occurrence of each phrase in the agreement text into a span that opens
     * TermsPolicyActivity with the matching CONTENT value. Both phrases must appear in the text,
     * because indexOf returns -1 otherwise and setSpan rejects a negative start.
     */
    private void makeTermsPolicyClickable() {
        ClickableSpan clickableSpan = null;
        String terms = getString(R.string.user_agreement_terms_clickable);
        String policy = getString(R.string.user_agreement_policy_clicable);
        List<String> toClickable = new ArrayList<>(Arrays.asList(terms, policy));
        for (String item : toClickable) {
            // Setting LinkMovementMethod makes the TextView keep its text as Spannable, which the
            // cast below relies on, and routes taps to ClickableSpans. It is the same shared
            // instance on every pass.
            termsPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
            int startPos = termsPolicyText.getText().toString().indexOf(item);
            // The span covers exactly the phrase, e.g. a 5-letter phrase found at 10
            // spans 10 to 15.
            int endPos = startPos + item.length();
            Spannable spans = (Spannable) termsPolicyText.getText();
            if (item.equals(terms)) {
                clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(getContext(), TermsPolicyActivity.class);
                        intent.putExtra(CONTENT, TERMS);
                        startActivity(intent);
                    }
                };
            } else if (item.equals(policy)) {
                clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(getContext(), TermsPolicyActivity.class);
                        intent.putExtra(CONTENT, POLICY);
                        startActivity(intent);
                    }
                };
            }
            if (clickableSpan != null) {
                spans.setSpan(clickableSpan, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * The listener is kept only in this field and both buttons call it, so create the fragment
     * through this method. When the dialog is attached again, a listening activity replaces it.
     */
    public static UserDataGatheringDialogFragment getInstance(FirsStartListener mListener) {
        UserDataGatheringDialogFragment fragment = new UserDataGatheringDialogFragment();
        fragment.firsStartListener = mListener;
        return fragment;
    }

    /**
     * Called when the first answer is given: by OK only while no answer is stored, and by decline
     * every time.
     */
    public interface FirsStartListener {
        void onFirstLaunch();
    }
}
