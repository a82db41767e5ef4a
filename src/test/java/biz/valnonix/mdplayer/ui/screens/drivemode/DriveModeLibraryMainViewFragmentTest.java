/*
 * Covers the drive-mode library, reached by swiping down on the playback cover. Opening a category
 * and tapping a track should play from that category's list on the drive playback screen.
 * Favorites and Most played appear only when some track qualifies, and Close in this library
 * leaves drive mode for the normal library screen.
 */
package biz.valnonix.mdplayer.ui.screens.drivemode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.TestLibrary;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.main.LibraryMainViewFragment;

import static biz.valnonix.mdplayer.ui.screens.LauncherActivityTest.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DriveModeLibraryMainViewFragmentTest {

    private final Device device = new Device();

    /**
     * Dismisses the tips dialog shown on entering drive mode, then swipes down on the cover to
     * open the library.
     */
    private void openLibrary() {
        device.tap("OK");
        device.step("swipe:down:image_track_cover_playback_fragment");
    }

    /** Taps a track in a drive-mode list: it plays from that list on the drive playback screen. */
    private void play(String track, int queueSize) {
        device.tap(track);
        assertTrue(root(device) instanceof DriveModePlaybackFragment);
        assertTrue(device.texts().contains(track));
        assertTrue(((MainFragmentHolderActivity) device.top()).getPlaybackService().isPlaying());
        assertEquals(queueSize, PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentPlayList().size());
        // Rows read "artist - title"; swiping down afterwards returns to the library so the next
        // category can be tapped.
        device.step("swipe:down:image_track_cover_playback_fragment");
    }

    @Test
    public void categoriesListTheirTracksAndATapPlaysFromThatList() throws IOException {
        // One Jazz track by Trio plus the three Road tracks that enterDriveMode writes make four
        // tracks: Trio has 1, genre Rock has 3, folder Jazz has 1 and All music has 4.
        TestLibrary.song("Jazz/4.mp3", "Delta", "Trio", "Jazz", 60000);
        DriveModePlaybackFragmentTest.enterDriveMode(device);
        openLibrary();
        List<String> shown = device.texts();
        assertTrue(shown.containsAll(java.util.Arrays.asList("All music", "Genres", "Folders and playlists", "Artists")));
        // No track is a favorite or has been played yet, so these categories are hidden.
        assertFalse(shown.contains("Favorites"));
        assertFalse(shown.contains("Most played"));

        device.tap("Artists");
        device.tap("Trio");
        play("Trio - Delta", 1);
        device.tap("Genres");
        device.tap("Rock");
        play("Band - Gamma", 3);
        device.tap("Folders and playlists");
        device.tap("Jazz");
        play("Trio - Delta", 1);
        device.tap("All music");
        play("Band - Beta", 4);
    }

    @Test
    public void favoritesShowOnceATrackIsOneAndCloseLeavesDriveMode() throws IOException {
        TestLibrary.song("Road/1.mp3", "Alpha", "Band", "Rock", 60000);
        TestLibrary.song("Road/2.mp3", "Beta", "Band", "Rock", 60000);
        MDPlayerPreferences.getFirstLaunch();
        MDPlayerPreferences.setUserAgreementAnswerReceived();
        device.launch(biz.valnonix.mdplayer.ui.screens.LauncherActivityTest.launcher());
        // Beta is marked favorite on the normal playback screen before drive mode is entered.
        device.tap("Road");
        device.tap("Beta");
        device.tap("Favorite");
        device.tap("More options");
        device.tap("Drive mode");
        openLibrary();

        device.tap("Favorites");
        assertTrue(device.texts().contains("Band - Beta"));
        assertFalse(device.texts().contains("Band - Alpha"));
        // Close from the drive library turns drive mode off and lands on the library main view.
        device.tap("Close");
        assertFalse(MDPlayerPreferences.getDriveModeOn());
        assertTrue(root(device) instanceof LibraryMainViewFragment);
    }
}
