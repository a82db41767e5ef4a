/*
 * Starts the main activity with one track, Alpha in the Road folder, and consent already answered.
 * It then checks navigation between the library, track list and playback screens, and how the
 * bottom panel reacts to the scan-state broadcasts.
 */
package biz.valnonix.mdplayer.ui.screens;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.TestLibrary;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.library.main.LibraryMainViewFragment;
import biz.valnonix.mdplayer.ui.screens.library.tracks.LibraryTracksViewListFragment;
import biz.valnonix.mdplayer.ui.screens.playback.PlaybackFragment;

import static biz.valnonix.mdplayer.ui.screens.LauncherActivityTest.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentHolderActivityTest {

    private final Device device = new Device();

    @Before
    public void launchWithMusic() throws IOException {
        // Writing the track before launch lets the library show the Road folder; marking the
        // agreement answered makes the launcher skip the consent dialog.
        TestLibrary.song("Road/1.mp3", "Alpha", "Band", "Rock", 60000);
        MDPlayerPreferences.getFirstLaunch();
        MDPlayerPreferences.setUserAgreementAnswerReceived();
        device.launch(LauncherActivityTest.launcher());
    }

    @Test
    public void upMenuKeyAndBackMoveBetweenScreens() {
        device.tap("Road");
        assertTrue(root(device) instanceof LibraryTracksViewListFragment);
        device.tap("Navigate up");
        assertTrue(root(device) instanceof LibraryMainViewFragment);

        device.tap("Road");
        device.tap("Alpha");
        assertTrue(root(device) instanceof PlaybackFragment);
        // The "menu" step goes from playback back to the library main view; back from there
        // finishes the activity, so no top activity remains.
        device.step("menu");
        assertTrue(root(device) instanceof LibraryMainViewFragment);

        device.back();
        assertNull(device.top());
    }

    /**
     * Sends the app-prefixed action, for example "biz.valnonix.mdplayer.SCAN_FINISHED", and
     * settles so that receivers run before the assertions.
     */
    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("biz.valnonix.mdplayer." + action));
        device.settle();
    }

    @Test
    public void bottomPanelShowsScanControlsWhileScanningAndTheTrackAfter() {
        View panel = device.top().findViewById(R.id.bottom_container);
        broadcast("SCAN_IN_PROGRESS");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(device.find("library_scan_progress_container").isShown());
        broadcast("SCAN_FINISHED");
        // No track is prepared yet: the panel slides away.
        assertEquals(View.GONE, panel.getVisibility());

        device.tap("Road");
        device.tap("Alpha");
        // Once a track has been chosen, ending a scan leaves the mini playback control showing
        // that track instead of hiding the panel.
        device.step("menu");
        broadcast("SCAN_IN_PROGRESS");
        broadcast("SCAN_FINISHED");
        assertTrue(device.find("mini_playback_control_container").isShown());
        assertTrue(device.texts().contains("Alpha"));
    }
}
