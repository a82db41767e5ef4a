/*
 * Walks the launcher through the first-run consent dialog and the later launches that skip it.
 * After each step it checks which fragment sits in the activity's fragment container and what the
 * preferences and the analytics log hold. launcher(), root() and analytics() are static so the
 * other screen tests reuse them. Analytics output is read from Robolectric's ShadowLog, so only
 * messages logged under the FirebaseAnalytics tag count.
 */
package biz.valnonix.mdplayer.ui.screens;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.TestLibrary;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.drivemode.DriveModePlaybackFragment;
import biz.valnonix.mdplayer.ui.screens.library.main.LibraryMainViewFragment;
import biz.valnonix.mdplayer.ui.screens.playback.PlaybackFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final Device device = new Device();

    /**
     * Explicit intent for LauncherActivity, as a home-screen start would produce.
     */
    public static Intent launcher() {
        return new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
    }

    /**
     * Returns the fragment now in fragment_container of the top activity; the cast fails if the
     * top activity is not a FragmentActivity.
     */
    public static Fragment root(Device device) {
        return ((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The analytics events and screens logged while collection was on. */
    public static List<String> analytics() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * The consent buttons are enabled only once the text is scrolled, so the helper scrolls before
     * tapping the given button label.
     */
    private void answerConsent(String button) {
        device.launch(launcher());
        device.scroll();
        device.tap(button);
    }

    @Test
    public void firstLaunchAsksConsentThenOpensTheLibraryWithPlaybackRunning() {
        device.launch(launcher());
        // Before scrolling, the OK button is disabled, and the Accept tap below leaves the
        // launcher on top.
        assertFalse(device.find("inform_gather_dialog_btn_ok").isEnabled());
        device.tap("Accept");
        assertTrue(device.top() instanceof LauncherActivity);
        // The dialog outlives a turn of the screen, and its answer still starts the app.
        device.rotate();

        device.scroll();
        assertTrue(device.find("inform_gather_dialog_btn_cancel").isEnabled());
        device.tap("Accept");

        assertTrue(root(device) instanceof LibraryMainViewFragment);
        assertNotNull(((MainFragmentHolderActivity) device.top()).getPlaybackService());
        // Accepting enables analytics; with the default locale the cp1251 patch stays off, and the
        // max texture size read back is not 512.
        assertTrue(MDPlayerPreferences.isAnalyticsEnabled());
        assertFalse(MDPlayerPreferences.getCp1251PatchEnabled());
        assertNotEquals(512, MDPlayerPreferences.getMaxTextureSize());
        List<String> log = analytics();
        // Finds the accepted event so that the lines after it can be checked on their own.
        int accepted = log.indexOf("Event: gathering_agreement Bundle[{item_variant=accepted}]");
        assertTrue(log.toString(), accepted >= 0);
        // Collection stays on: the library screen is reported after the answer.
        assertTrue(log.subList(accepted, log.size()).toString().contains("Screen: "));
    }

    @Test
    public void declineReportsTheAnswerThenSwitchesCollectionOff() {
        answerConsent("Decline");

        assertTrue(root(device) instanceof LibraryMainViewFragment);
        assertFalse(MDPlayerPreferences.isAnalyticsEnabled());
        List<String> log = analytics();
        // Declining logs its answer last, and nothing is logged after collection is switched off.
        assertEquals("Event: gathering_agreement Bundle[{item_variant=declined}]", log.get(log.size() - 1));
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianLocaleTurnsTheCp1251PatchOn() {
        // Under the ru qualifier, accepting consent turns the cp1251 patch on.
        answerConsent("Accept");

        assertTrue(MDPlayerPreferences.getCp1251PatchEnabled());
    }

    @Test
    public void laterLaunchesGoStraightOnToTheListChosenOrDriveMode() throws IOException {
        TestLibrary.song("Road/1.mp3", "Alpha", "Band", "Rock", 60000);
        answerConsent("Accept");
        // Back leaves the library with no list chosen, before the process is restarted.
        device.back();
        // Nothing chosen yet: a new process opens the library too.
        device.restart();

        device.launch(launcher());
        assertTrue(root(device) instanceof LibraryMainViewFragment);
        // The consent dialog is not shown again.
        assertFalse(device.texts().contains("Accept"));
        device.tap("Road");
        // Playing a track records its list, so the next launch opens PlaybackFragment; once drive
        // mode is saved, it opens DriveModePlaybackFragment instead.
        device.tap("Alpha");
        device.top().finish();
        device.settle();

        device.launch(launcher());
        assertTrue(root(device) instanceof PlaybackFragment);
        device.top().finish();
        device.settle();
        MDPlayerPreferences.saveDriveModeOn(true);

        device.launch(launcher());
        assertTrue(root(device) instanceof DriveModePlaybackFragment);
    }
}
