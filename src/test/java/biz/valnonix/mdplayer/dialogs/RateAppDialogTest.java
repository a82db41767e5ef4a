/*
 * Checks when the rate dialog appears as LauncherActivity is opened, and how its buttons store the
 * answer. answerConsent marks the user agreement as answered so the launcher goes on to the rate
 * check. openAfter closes the running activity, backdates the stored shown time, and launches
 * anew; the dialog is expected only once three days have passed.
 */
package biz.valnonix.mdplayer.dialogs;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.LauncherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RateAppDialogTest {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String QUESTION = "Do you like MDPlayer? Please rate it.";

    private final Device device = new Device();

    @Before
    public void answerConsent() {
        MDPlayerPreferences.getFirstLaunch();
        MDPlayerPreferences.setUserAgreementAnswerReceived();
    }

    /** Opens the app anew, as after the given time since the rate time was stored. */
    private void openAfter(long millis) {
        // The running activity is finished first because Device.launch hands a new intent to an
        // unfinished activity of the same component instead of creating a new one.
        if (device.top() != null) {
            device.top().finish();
            device.settle();
        }
        MDPlayerPreferences.saveRateDialogShownMillis(System.currentTimeMillis() - millis);
        device.launch(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
    }

    @Test
    public void askedOnResumeAfterThreeDaysAndLaterWaitsThreeMore() {
        device.launch(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        assertFalse(device.texts().contains(QUESTION));
        // One second short of three days: no question yet.
        openAfter(3 * DAY - 1000);
        assertFalse(device.texts().contains(QUESTION));

        // One second past three days, the question is shown on resume.
        openAfter(3 * DAY + 1000);
        assertTrue(device.texts().contains(QUESTION));
        device.tap("Later");
        assertFalse(device.texts().contains(QUESTION));
        assertTrue(MDPlayerPreferences.getRateDialogAskLater());
        // Later stores the current time again, so the next question is three days away.
        assertTrue(System.currentTimeMillis() - MDPlayerPreferences.getRateDialogShownMillis() < DAY);
    }

    @Test
    public void rateOpensTheStorePageAndNeverAsksAgain() {
        openAfter(4 * DAY);
        device.tap("Rate");

        // The last intent the app sent outside itself, expected to be a view of the app's store
        // page.
        Intent browser = device.otherApps.get(device.otherApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=biz.valnonix.mdplayer", browser.getDataString());
        assertFalse(MDPlayerPreferences.getRateDialogAskLater());
        // After Rate, even four days later the question stays away.
        openAfter(4 * DAY);
        assertFalse(device.texts().contains(QUESTION));
    }

    @Test
    public void checkedBoxTurnsLaterIntoNever() {
        openAfter(4 * DAY);
        // Ticking the box is expected to show Never in place of Later; tapping it stops the
        // question for good.
        device.tap("Don't ask again");
        device.tap("Never");

        assertFalse(MDPlayerPreferences.getRateDialogAskLater());
        openAfter(4 * DAY);
        assertFalse(device.texts().contains(QUESTION));
    }
}
