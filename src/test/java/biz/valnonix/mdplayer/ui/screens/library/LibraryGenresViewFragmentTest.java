/*
 * A Robolectric test of the genres page in list view: three tracks, one with no genre tag, are
 * scanned. The test then checks the order before and after sorting by name, opens a genre's
 * tracks, and plays a genre from its long-press options.
 */
package biz.valnonix.mdplayer.ui.screens.library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;

import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.hold;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.menu;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.start;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryGenresViewFragmentTest {

    @Test
    public void genresInListViewOpenTheirTracksSortAndPlay() throws Exception {
        track("Mixed/a.mp3", "Alpha", "Band", "Rock");
        track("Mixed/b.mp3", "Beta", "Band", "Pop");
        // No genre tag, so Gamma is listed under "Unknown genre".
        track("Mixed/c.mp3", "Gamma", "Singer", null);
        Device device = start("Mixed");
        menu(device, "List view");

        device.tap("Genres");
        // Before sorting the first three rows are Unknown genre, Pop, Rock; after choosing Name
        // they become Rock, Pop, Unknown genre.
        assertEquals(Arrays.asList("Unknown genre", "Pop", "Rock"), device.texts().subList(0, 3));
        menu(device, "Sort by");
        device.tap("Name");
        device.tap("Done");
        assertEquals(Arrays.asList("Rock", "Pop", "Unknown genre"), device.texts().subList(0, 3));

        device.tap("Pop");
        assertTrue(device.texts().contains("Beta"));
        assertFalse(device.texts().contains("Alpha"));
        device.back();

        hold(device, "Rock");
        device.tap("Play");
        TrackList playing = PlaybackManager.getInstance().getCurrentTrackList();
        // The held genre's Play makes a GENRE list named after it the current track list.
        assertEquals(TrackList.Type.GENRE, playing.getType());
        assertEquals("Rock", playing.getName());
    }
}
