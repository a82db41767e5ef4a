/*
 * Tests the options a custom playlist offers: Play, Rename and Delete reached by a long press on
 * its row in the library root, and Rename and Delete in the tracks screen's overflow menu. Each
 * test starts from the standard test library with two playlists, "Road Mix" and "Other". The tests
 * drive the UI through Device and check the result in three places: the playback state,
 * TestLibrary's lookups of the stored playlists, and the texts and toasts on screen.
 */
package biz.valnonix.mdplayer.ui.screens.library.main;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.TestLibrary;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.ui.screens.playback.PlaybackFragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The options of a custom playlist: long press on the library root, or the tracks screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistOptionsTest {

    /**
     * The simulated device that TestLibrary.start returns; every test holds, taps and types
     * through it and reads the visible texts from it.
     */
    private Device device;
    /**
     * The id TestLibrary.playlist gives "Road Mix". After a rename the tests compare it with
     * listId of the new name, which shows the same list was renamed rather than replaced.
     */
    private long roadMix;

    @Before
    public void startApp() {
        TestLibrary.standard();
        device = TestLibrary.start();
        roadMix = TestLibrary.playlist("Road Mix", "Morning", "Late Walk");
        // "Other" gives the rename a name to clash with, and in the last test it is the row still
        // listed after the deletion.
        TestLibrary.playlist("Other", "Blue Hour");
        device.settle();
    }

    @Test
    public void playStartsThePlaylistFromItsFirstTrack() {
        device.hold("Road Mix");
        device.tap("Play");

        // Play makes the held playlist the current track list and starts it at "Morning", the
        // first title passed when it was created, then opens PlaybackFragment, whose queue lists
        // both tracks.
        assertEquals(roadMix, PlaybackManager.getInstance().getCurrentTrackList().getId());
        assertEquals("Morning", PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrackInfo().getTitle());
        assertTrue(((FragmentActivity) device.top()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof PlaybackFragment);
        assertTrue(device.texts().containsAll(asList("Morning", "Late Walk")));
    }

    @Test
    public void renameTakesATrimmedNameNoOtherPlaylistHas() {
        device.hold("Road Mix");
        device.tap("Rename playlist");
        // The trailing space is trimmed before the duplicate check, so "Other " clashes with
        // "Other". The refused dialog stays open, which is why the next type and tap reach it.
        device.type("Other ");
        device.tap("Save");
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
        device.type("");
        device.tap("Save");
        assertEquals("The playlist name must not be empty", ShadowToast.getTextOfLatestToast());

        // Blanks at both ends are trimmed, so the list is stored as "Night Drive" under the same
        // id.
        device.type("  Night Drive ");
        device.tap("Save");
        assertEquals(roadMix, TestLibrary.listId("Night Drive"));
        assertTrue(device.texts().contains("Night Drive"));
        assertFalse(device.texts().contains("Road Mix"));
    }

    @Test
    public void deleteAsksFirst() {
        device.hold("Road Mix");
        device.tap("Delete");
        // Delete first shows a confirmation that quotes the name; Cancel leaves the list and its
        // id untouched.
        assertTrue(device.texts().contains("\"Road Mix\" will be deleted."));
        device.tap("Cancel");
        assertEquals(roadMix, TestLibrary.listId("Road Mix"));

        device.hold("Road Mix");
        device.tap("Delete");
        // The second "Delete" is the confirm button of the dialog, which has the same label as the
        // menu item.
        device.tap("Delete");
        assertEquals("Playlist Road Mix deleted", ShadowToast.getTextOfLatestToast());
        // listId answers -1 for a name that no longer exists, and tracksOf comes back empty, so
        // the entries went with the list.
        assertEquals(-1, TestLibrary.listId("Road Mix"));
        assertEquals(asList(), TestLibrary.tracksOf("Road Mix"));
        assertFalse(device.texts().contains("Road Mix"));
    }

    @Test
    public void theTracksScreenMenuRenamesAndDeletes() {
        device.tap("Road Mix");
        device.tap("More options");
        device.tap("Rename playlist");
        // A leading blank is trimmed too: " Other" still clashes.
        device.type(" Other");
        device.tap("Save");
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
        device.type("Night Drive ");
        device.tap("Save");
        assertEquals(roadMix, TestLibrary.listId("Night Drive"));
        assertTrue(device.texts().contains("Night Drive"));

        device.tap("More options");
        device.tap("Delete playlist");
        device.tap("Delete");
        assertEquals("Playlist Night Drive deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, TestLibrary.listId("Night Drive"));
        // "Other" is among the texts again, so after the deletion the screen is back on the
        // library list.
        assertTrue(device.texts().contains("Other"));
    }
}
