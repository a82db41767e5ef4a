/*
 * About screen that puts in place its own toolbar, sets the title and up indicator, and turns the
 * touch screen lock off. Four text views act as links for phone, website, email and privacy
 * policy. Each link opens an intent built by MiscUtils and shows a toast when no app can handle
 * it. The version line is built from a string resource and a literal number.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.analytics.AnalyticsEventHelper;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.ui.screens.BaseFragment;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;

public class AppInfoFragment extends BaseFragment implements ActionBarTitlePressedListener {

    /**
     * Creates the fragment without arguments; everything it shows comes from resources and fixed
     * text.
     */
    public static AppInfoFragment newInstance() {
        return new AppInfoFragment();
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        MainFragmentHolderActivity activity = (MainFragmentHolderActivity) getActivity();
        activity.setActionBarTitle( R.string.about_us );
        activity.setUpIndicatorEnabled( true );
        activity.enableTouchScreenLock( false );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View result = inflater.inflate( R.layout.fragment_settings_app_info, container, false );
        Toolbar toolbar = result.findViewById( R.id.toolbar );
        ( (MainFragmentHolderActivity) getActivity() ).setSupportActionBar( toolbar );

        TextView phoneLink = result.findViewById( R.id.about_md_phone );
        TextView websiteLink = result.findViewById( R.id.about_md_website );
        TextView mailLink = result.findViewById( R.id.about_md_email );
        TextView privacyLink = result.findViewById( R.id.about_md_privacy_policy );

        // The listeners are field initializers, so they already exist by the time onCreateView
        // runs.
        setCustomLink( phoneLink, mPhoneNumberClick );
        setCustomLink( websiteLink, mWebLinkClick );
        setCustomLink( mailLink, mEmailClick );
        setCustomLink( privacyLink, mPrivacyPolicyClick );

        // One call applies the light typeface to all four link views.
        CustomFontSpanner.setFontSpan( CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT,
                phoneLink, websiteLink, mailLink, privacyLink );

        TextView appName = result.findViewById( R.id.about_app_name );
        CustomFontSpanner.setFontSpan( CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR, appName );

        TextView appVersion = result.findViewById( R.id.about_app_version );
        appVersion.setText( String.format( "%s %s", getString( R.string.app_version ), "2.4" ) );

        CustomFontSpanner.setFontSpan( CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_LIGHT, appVersion );

        return result;
    }

    @Override
    public void onActionBarTitlePressed() {
        getFragmentManager().popBackStack();
    }

    private void setCustomLink( TextView textView, View.OnClickListener clickListener ) {

        // The current text colors are read before any change, so the link color stays the same as
        // the normal text.
        ColorStateList colorText = textView.getTextColors();

        textView.setOnClickListener( clickListener );
        // No highlight when clicked
        textView.setHighlightColor( 0x00000000 );
        // Links use the normal text colors
        textView.setLinkTextColor( colorText );
    }

    private final View.OnClickListener mPhoneNumberClick = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            // Checked before any intent is built, so a device without telephony gets a toast
            // instead.
            if ( !MiscUtils.canMakeCall() ) {
                ToastUtils.makeToast( R.string.telephony_not_available );
                return;
            }

            // The number dialed is the text the view displays.
            String phone = ( (TextView) v ).getText().toString();
            try {
                Intent i = MiscUtils.makeCall( phone );
                startActivity( i );
            } catch ( ActivityNotFoundException e ) {
                ToastUtils.makeToast( R.string.phone_app_not_available );
            }
        }
    };

    private final View.OnClickListener mEmailClick = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {

            // The address used is the text shown in the view.
            String email = ( (TextView) v ).getText().toString();

            try {
                Intent i = MiscUtils.sendEmail( email );
                startActivity( i );
            } catch ( ActivityNotFoundException ex ) {
                ToastUtils.makeToast( R.string.mail_app_not_installed );
            }
        }
    };

    private final View.OnClickListener mWebLinkClick = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {

            // The website address comes from a resource rather than the displayed text. The
            // analytics event is sent even when no browser is found, because openInBrowser catches
            // that case itself.
            String site = getContext().getString( R.string.about_md_website_link );
            openInBrowser( site );

            AnalyticsEventHelper.sendButtonClickEvent( R.string.ga_website_link );
        }
    };

    private final View.OnClickListener mPrivacyPolicyClick = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {

            // Unlike the website link, the privacy policy link sends no analytics event.
            String site = getString( R.string.link_privacy_policy );
            openInBrowser( site );
        }
    };

    /**
     * Shared by the two web links, so the missing-browser toast is handled in one place.
     */
    private void openInBrowser( String site ) {
        try {
            Intent i = MiscUtils.openBrowser( site );
            startActivity( i );
        } catch ( ActivityNotFoundException e ) {
            ToastUtils.makeToast( R.string.web_app_not_installed );
        }
    }
}
