/*
 * Robolectric tests of the dialog that adds one held track to a playlist. Before each test the
 * standard library gets two playlists, and the test opens "Opera", holds "Death on Two Legs" and
 * picks "Add to playlist". The tests check which rows the dialog lists and when apply is enabled.
 * They also check the rows written under each playlist, the duplicate warning, the name rules for
 * a new playlist, and that "Seaside Rendezvous" is listed again once the dialog is done.
 */
package biz.valnonix.mdplayer.ui.screens.library;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.TestLibrary;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddToPlayListFragmentTest {

    /**
     * Opened in openTheTrackOptions; every test starts with the add-to-playlist dialog already
     * showing.
     */
    private Device device;

    @Before
    public void openTheTrackOptions() {
        TestLibrary.standard();
        device = TestLibrary.start();
        // Playlists are added after the app has started, so settle() runs before the taps to let
        // the library show them.
        TestLibrary.playlist("Road Mix", "Morning", "Blue Hour");
        TestLibrary.playlist("Another", "Late Walk");
        device.settle();
        device.tap("Opera");
        device.hold("Death on Two Legs");
        device.tap("Add to playlist");
    }

    @Test
    public void addsTheTrackToTheChosenPlaylist() {
        assertTrue(device.texts().containsAll(asList("New playlist", "Another", "Road Mix")));
        // No playlist is chosen yet, so apply stays disabled until a row is tapped.
        assertFalse(device.find("action_apply").isEnabled());
        device.tap("Road Mix");
        device.tap("action_apply");

        assertEquals("Track added to playlist", ShadowToast.getTextOfLatestToast());
        // Rows read "position title": Road Mix already holds positions 0 and 1, so the new track
        // lands at 2, and Another is left alone.
        assertEquals(asList("0 Morning", "1 Blue Hour", "2 Death on Two Legs"), TestLibrary.tracksOf("Road Mix"));
        assertEquals(asList("0 Late Walk"), TestLibrary.tracksOf("Another"));
        assertTrue(device.texts().contains("Seaside Rendezvous"));
    }

    @Test
    public void warnsWhenThePlaylistHasTheTrackAlready() {
        // Queen is created after the dialog opened, so the test backs out and opens the dialog
        // again to see it listed.
        TestLibrary.playlist("Queen", "Death on Two Legs");
        device.back();
        device.hold("Death on Two Legs");
        device.tap("Add to playlist");
        device.tap("Queen");
        device.tap("action_apply");
        assertTrue(device.texts().contains("The playlist already contains these tracks."));
        // Cancel leaves Queen with its one row; applying again and answering Add stores the
        // duplicate at position 1.
        device.tap("Cancel");
        assertEquals(asList("0 Death on Two Legs"), TestLibrary.tracksOf("Queen"));

        device.tap("action_apply");
        device.tap("Add");
        assertEquals(asList("0 Death on Two Legs", "1 Death on Two Legs"), TestLibrary.tracksOf("Queen"));
        assertTrue(device.texts().contains("Seaside Rendezvous"));
    }

    @Test
    public void theNewPlaylistRowAsksForAFreeName() {
        device.tap("New playlist");
        // A blank name keeps the name dialog open, and "Road Mix " with its trailing space still
        // counts as the existing name.
        device.type(" ");
        device.tap("Save");
        assertTrue(device.texts().contains("Playlist name"));
        device.type("Road Mix ");
        device.tap("Save");
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());

        device.type("Queen Songs");
        device.tap("Save");
        assertEquals("Track added to playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("0 Death on Two Legs"), TestLibrary.tracksOf("Queen Songs"));
        assertTrue(device.texts().contains("Seaside Rendezvous"));
    }

    @Test
    public void aTurnWhileThePlaylistIsSavedLeavesNoProgressBehind() {
        device.tap("New playlist");
        device.type("Queen Songs");
        // performClick starts the save directly, and rotation follows at once; the playlist must
        // still hold one row and no "Saving playlist…" text may be left.
        device.find("Save").performClick();
        device.rotate();

        assertEquals(asList("0 Death on Two Legs"), TestLibrary.tracksOf("Queen Songs"));
        assertFalse(device.texts().contains("Saving playlist…"));
    }
}
