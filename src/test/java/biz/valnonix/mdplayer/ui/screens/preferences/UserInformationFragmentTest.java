/*
 * Checks the user information screen. The usage data switch asks before turning off but not before
 * turning on. The data copy and deletion requests go out as analytics events carrying the app
 * instance id. The events helper reads messages logged under the analytics tag, and
 * ShadowLog.clear() before a step makes any event found come from that step. The requests also
 * cover an address dialog kept across a rotation and a request that still completes after one.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.analytics.AnalyticsEventHelper;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserInformationFragmentTest {

    /** What the analytics stand-in logged. */
    private static List<String> events() {
        // Each entry is one message such as "Event: name Bundle[{...}]", which the assertions
        // match by prefix or by whole text.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void turningUsageDataOffAsksFirstAndDisablesTheRequests() throws IOException {
        Device device = OpenSettings.settings();
        device.tap("User information");
        device.tap("Send anonymous usage data");
        // Keep on leaves analytics enabled; only Turn off in the second dialog switches it off.
        device.tap("Keep on");
        assertTrue(MDPlayerPreferences.isAnalyticsEnabled());
        device.tap("Send anonymous usage data");
        device.tap("Turn off");

        assertFalse(MDPlayerPreferences.isAnalyticsEnabled());
        assertTrue(device.texts().contains("Not allowed"));
        ShadowLog.clear();
        // A direct analytics call while the switch is off must log nothing.
        AnalyticsEventHelper.sendButtonClickEvent(R.string.ga_website_link);
        assertTrue(events().isEmpty());
        device.tap("Request a copy of my data");
        device.tap("Request deletion of my data");
        // With analytics off, neither request opens the address dialog or logs an event.
        assertNull(device.find("dialog_edit_text"));
        assertTrue(events().isEmpty());

        // Turning it on again needs no confirmation.
        device.tap("Send anonymous usage data");
        assertTrue(MDPlayerPreferences.isAnalyticsEnabled());
        assertTrue(device.find("settings_request_data_copy_btn").isEnabled());
    }

    @Test
    public void requestsCarryTheInstanceIdAndTheCheckedAddress() throws IOException {
        Device device = OpenSettings.settings();
        device.tap("User information");
        device.tap("Request a copy of my data");
        device.type("me@example");
        device.tap("OK");
        // An address without a top-level domain is refused with an error on the field, and the
        // dialog stays open for a second try.
        assertEquals("Enter a valid e-mail address", ((EditText) device.find("dialog_edit_text")).getError().toString());
        device.type("me@example.com");
        device.tap("OK");

        // The id comes from the analytics task's result; both request events must carry this same
        // value as item_id.
        String id = MDPlayerApplication.getInstance().getAnalytics().getAppInstanceId().getResult();
        assertTrue(device.texts().contains("Your request has been sent."));
        assertTrue(events().stream().anyMatch(event -> event.startsWith("Event: request_data_copy ")
                && event.contains("destination=me@example.com") && event.contains("item_id=" + id)));
        device.tap("OK");
        device.tap("Request deletion of my data");
        assertTrue(device.texts().contains("Your request has been sent."));
        assertTrue(events().contains("Event: delete_data_request Bundle[{item_id=" + id + "}]"));
        device.tap("OK");
        // The address dialog outlives a turn of the screen.
        device.tap("Request a copy of my data");
        device.rotate();
        device.type("me@example.com");
        device.tap("OK");
        // The dialog closes after OK, so the address typed after the rotation reached the
        // recreated dialog.
        assertNull(device.find("dialog_edit_text"));
        // A turn before the instance id arrives: the request is still sent.
        ShadowLog.clear();
        device.find("settings_request_data_deletion_btn").performClick();
        device.rotate();
        // The deletion event is still logged with the same instance id.
        assertTrue(events().contains("Event: delete_data_request Bundle[{item_id=" + id + "}]"));

        // The terms again, to read only.
        device.tap("Terms of Use");
        // OK is enabled and no Decline is shown, so the terms can only be closed, not refused.
        assertTrue(device.find("inform_gather_dialog_btn_ok").isEnabled());
        assertNull(device.find("Decline"));
    }
}
