/*
 * Drives the About screen, reached from the library's overflow menu, and checks what each contact
 * row hands to other apps. The about helper empties the device's record of outgoing intents once
 * navigation is done. The links helper flattens each recorded intent to "action scheme:part" for
 * comparison. One test checks the dial, view and send-to intents and a logged analytics event. The
 * other turns telephony off and makes activity resolution strict, so each tap must end in a toast
 * and no intent.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import biz.valnonix.mdplayer.host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppInfoFragmentTest {

    private static Device about() throws IOException {
        Device device = OpenSettings.library();
        device.tap("More options");
        device.tap("About");
        // Opening the menu and the About screen may itself record intents, so the list is emptied
        // here; otherwise the link assertions would see extra entries.
        device.otherApps.clear();
        return device;
    }

    private static List<String> links(Device device) {
        // Joins the action with the data's scheme and scheme-specific part, so tel, https and
        // mailto uris compare exactly as written.
        return device.otherApps.stream().map(intent -> intent.getAction() + " " + intent.getData().getScheme() + ":"
                + intent.getData().getSchemeSpecificPart()).collect(Collectors.toList());
    }

    @Test
    public void linksOpenTheDialerTheBrowserAndMail() throws IOException {
        Device device = about();
        assertTrue(device.texts().contains("Version 2.4"));

        device.tap("+1 555 0100");
        device.tap("https://example.com/");
        device.tap("support@example.com");
        device.tap("Privacy Policy");

        assertEquals(Arrays.asList(Intent.ACTION_DIAL + " tel:+1 555 0100", Intent.ACTION_VIEW + " https://example.com/",
                Intent.ACTION_SENDTO + " mailto:support@example.com", Intent.ACTION_VIEW + " https://example.com/privacy"),
                links(device));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains("item_id=website_link")));
    }

    @Test
    public void withoutTelephonyOrAnAppForTheLinkAToastTellsSo() throws IOException {
        Device device = about();
        // Both switches are set after about(), so the navigation still runs with the default
        // environment.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        device.tap("+1 555 0100");
        assertEquals("Calls are not available on this device", ShadowToast.getTextOfLatestToast());
        device.tap("https://example.com/");
        assertEquals("No web browser installed", ShadowToast.getTextOfLatestToast());
        device.tap("support@example.com");
        assertEquals("No e-mail app installed", ShadowToast.getTextOfLatestToast());
        // None of the three taps may reach another app; each one has to stop at its toast.
        assertTrue(device.otherApps.isEmpty());
    }
}
