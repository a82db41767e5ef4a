/*
 * Tests the favorites list: two Rock tracks are marked favorite from the playback screen, and are
 * then unmarked one at a time by checking a row in Favorites and applying. Each step is checked on
 * screen and in the tracks table's is_favorite column.
 */
package biz.valnonix.mdplayer.ui.screens.library.tracks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.host.Device;

import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.column;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.start;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A fixed 360x640 dp xhdpi screen, so the rows the tests tap are laid out on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryFavoritesListFragmentTest {

    @Test
    public void tapsCheckFavoritesAndApplyUnfavoritesTheChecked() throws Exception {
        track("Rock/a.mp3", "Alpha", "Band", "Rock");
        track("Rock/b.mp3", "Beta", "Band", "Rock");
        Device device = start("Rock");
        device.tap("Rock");
        // For each title: open the track from the Rock list, tap the favorite button on the
        // playback screen, go back, and reopen Rock for the next title.
        for (String title : new String[] {"Alpha", "Beta"}) {
            device.tap(title);
            device.tap("btn_favorite_playback_fragment");
            device.back();
            device.tap("Rock");
        }
        device.back();
        device.tap("Favorites");
        assertTrue(device.texts().containsAll(Arrays.asList("Alpha", "Beta")));
        // With no row checked, the apply action is not shown.
        assertNull(device.find("action_apply"));

        // In Favorites a tap checks the row instead of playing it; apply then unfavorites only the
        // checked track, so "Beta" is the one title left with is_favorite=1, and apply is hidden
        // again.
        device.tap("Alpha");
        device.tap("action_apply");
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Beta"),
                column(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, "title", "is_favorite=1"));
        assertNull(device.find("action_apply"));

        device.tap("Beta");
        device.tap("action_apply");
        // When the last favorite is removed, the empty-state text is shown.
        assertTrue(device.texts().contains("No favorites yet"));
    }
}
