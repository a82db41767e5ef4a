/*
 * Checks that the consent dialog's Terms of Use and Privacy Policy links open a WebView page from
 * the app's assets. It also checks that back and up both return to the launcher, with the dialog
 * still offering Accept.
 */
package biz.valnonix.mdplayer.ui.screens;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsPolicyActivityTest {

    private final Device device = new Device();

    private String pageShown() throws IOException {
        String url = shadowOf((WebView) device.top().findViewById(R.id.content)).getLastLoadedUrl();
        // The page is one of the app's assets.
        RuntimeEnvironment.getApplication().getAssets().open(url.substring("file:///android_asset/".length())).close();
        return url;
    }

    @Test
    public void consentLinksOpenTheTermsAndThePolicyPage() throws IOException {
        device.launch(LauncherActivityTest.launcher());

        device.tap("Terms of Use");
        assertEquals("file:///android_asset/terms.html", pageShown());
        device.back();
        assertTrue(device.top() instanceof LauncherActivity);

        // Unlike the terms page, this one is left with the toolbar's up button.
        device.tap("Privacy Policy");
        assertEquals("file:///android_asset/policy.html", pageShown());
        assertTrue(device.texts().contains("Privacy policy"));
        device.tap("Navigate up");
        assertTrue(device.top() instanceof LauncherActivity);
        assertTrue(device.texts().contains("Accept"));
    }
}
