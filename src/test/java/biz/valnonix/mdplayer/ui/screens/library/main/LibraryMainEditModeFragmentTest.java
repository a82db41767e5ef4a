/*
 * A Robolectric test of the main screen's edit mode: two playlists are added after the first scan,
 * then the test opens Edit, filters the list by name, selects all and deletes.
 */
package biz.valnonix.mdplayer.ui.screens.library.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.host.Device;

import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.column;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.menu;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.playlist;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.start;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.track;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryMainEditModeFragmentTest {

    @Test
    public void editModeListsPlaylistsFiltersByNameAndDeletesTheChecked() throws Exception {
        track("Rock/a.mp3", "Alpha", "Band", "Rock");
        Device device = start("Rock");
        playlist("Mix", "Alpha");
        playlist("Mellow", "Alpha");
        // Playlists come after the scan, so the test waits until the second one is shown.
        waitFor(device, "Mellow");

        menu(device, "Edit");
        assertTrue(device.texts().containsAll(Arrays.asList("Mellow", "Mix")));
        // Edit mode lists the playlists but not the Rock folder.
        assertFalse(device.texts().contains("Rock"));

        device.tap("Search");
        device.type("mi");
        assertTrue(device.texts().contains("Mix"));
        // "mi" keeps Mix and hides Mellow.
        assertFalse(device.texts().contains("Mellow"));

        device.tap("action_select_all");
        device.tap("action_delete");
        device.tap("base_dialog_btn_ok");
        // Select all takes only the shown row, so Mix is deleted; the track-list table still holds
        // Rock and Mellow in _id order.
        assertEquals(Arrays.asList("Rock", "Mellow"),
                column(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI, "name", null));
    }
}
