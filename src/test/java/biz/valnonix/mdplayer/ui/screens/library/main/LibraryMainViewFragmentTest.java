/*
 * Robolectric tests of the library's main screen. A few tracks are scanned into folders and the
 * tests check several things: list-view rows and sorting, grid tile sizes, pull to refresh, the
 * empty label, and the Favorites and Most played tabs. They also check the folder options Play,
 * Edit and Hide. screen() reads the fragment in fragment_container of the top activity to tell
 * which screen a tap opened.
 */
package biz.valnonix.mdplayer.ui.screens.library.main;

import android.content.ContentValues;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.ui.screens.library.create.CreatePlayListFragment;
import biz.valnonix.mdplayer.ui.screens.library.tracks.LibraryTracksViewListFragment;
import biz.valnonix.mdplayer.ui.screens.playback.PlaybackFragment;

import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.column;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.hold;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.menu;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.playlist;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.start;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.track;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryMainViewFragmentTest {

    /**
     * Package-visible; returns whatever fragment currently fills fragment_container.
     */
    static Fragment screen(Device device) {
        return ((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Two folders: Rock with two tracks, Pop with one; start waits until "Rock" is shown.
     */
    private static Device startWithRockAndPop() throws Exception {
        track("Rock/a.mp3", "Alpha", "Band", "Rock");
        track("Rock/b.mp3", "Beta", "Band", "Rock");
        track("Pop/c.mp3", "Gamma", "Singer", "Pop");
        return start("Rock");
    }

    @Test
    public void listsFoldersAndPlaylistsWithCountsSortedAndOpensThem() throws Exception {
        Device device = startWithRockAndPop();
        playlist("Mix", "Gamma", "Alpha");
        waitFor(device, "Mix");

        menu(device, "List view");
        List<String> texts = device.texts();
        // In list view each item is name, kind, count: Mix, Pop and Rock follow one another, and a
        // count of one reads "1 track".
        assertEquals(texts.subList(texts.indexOf("Mix"), texts.indexOf("Mix") + 9),
                java.util.Arrays.asList("Mix", "Playlist", "2 tracks", "Pop", "Folder", "1 track", "Rock", "Folder", "2 tracks"));

        menu(device, "Sort by");
        device.tap("Date");
        device.tap("Done");
        texts = device.texts();
        // Sorting by Date puts the playlist made after the scan below both folders.
        assertTrue(texts.indexOf("Mix") > texts.indexOf("Pop") && texts.indexOf("Mix") > texts.indexOf("Rock"));

        device.tap("Pop");
        assertTrue(screen(device) instanceof LibraryTracksViewListFragment);
        assertTrue(device.texts().contains("Gamma"));
        assertFalse(device.texts().contains("Alpha"));
        device.back();
        // After backing out, the screen is polled until the create-playlist placeholder is shown.
        waitFor(device, "<Create playlist>");
        // Untinted, the placeholder icon shows its word.
        assertNull(((ImageView) device.find("fab")).getImageTintList());
        device.tap("Create playlist");
        assertTrue(screen(device) instanceof CreatePlayListFragment);
    }

    @Test
    public void gridGivesLargeTilesFromTheAverageCountUpAndOpensTheTappedHalf() throws Exception {
        // Five tracks go to Big and one each to Small and Tiny, so Big's count is well above the
        // other two.
        for (int i = 0; i < 5; i++) {
            track("Big/" + i + ".mp3", "Big " + i, "Band", "Rock");
        }
        track("Small/s.mp3", "Small one", "Band", "Rock");
        track("Tiny/t.mp3", "Tiny one", "Band", "Rock");
        Device device = start("Tiny");

        // 7 tracks in 3 folders: 5 is at or above the average, 1 is below it.
        int large = ((View) device.find("Big").getParent()).getHeight();
        View small = (View) device.find("Small").getParent();
        View tiny = (View) device.find("Tiny").getParent();
        // Both small tiles are under 60% of a large tile's height and equal to each other.
        assertTrue(small.getHeight() < large * 0.6 && tiny.getHeight() == small.getHeight());
        // Sharing one parent, Small and Tiny are the two halves of one tile; tapping Tiny opens
        // only its track.
        assertEquals(small.getParent(), tiny.getParent());

        device.tap("Tiny");
        assertTrue(device.texts().contains("Tiny one"));
        assertFalse(device.texts().contains("Small one"));
    }

    @Test
    public void pullToRefreshScansTheMusicFolder() throws Exception {
        Device device = startWithRockAndPop();
        // A file added after the first scan is not shown by settling alone.
        track("Jazz/d.mp3", "Delta", "Trio", "Jazz");
        device.settle();
        assertFalse(device.texts().contains("Jazz"));

        device.pull();
        waitFor(device, "Jazz");
    }

    @Test
    public void anEmptyLibraryShowsItsLabel() throws Exception {
        // With no tracks, the empty label is shown and the "All music" entry is not.
        Device device = start("The music library is empty");
        assertFalse(device.texts().contains("All music"));
    }

    @Test
    public void favoritesAndMostPlayedTabsShowOnlyWhenThereAreSome() throws Exception {
        Device device = startWithRockAndPop();
        assertFalse(device.texts().contains("Favorites") || device.texts().contains("Most played"));

        ContentValues favorite = new ContentValues();
        favorite.put("is_favorite", 1);
        // Flags are written straight through the content resolver, bypassing the app's screens.
        RuntimeEnvironment.getApplication().getContentResolver().update(
                MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, favorite, "title=?", new String[] {"Beta"});
        ContentValues played = new ContentValues();
        played.put("number_of_playbacks", 3);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, played, "title=?", new String[] {"Gamma"});
        device.tap("Artists");
        // Leaving the screen and coming back gives it a chance to reload, and the test then waits
        // for the new tab.
        device.back();
        waitFor(device, "Most played");

        device.tap("Favorites");
        assertTrue(device.texts().contains("Beta"));
        assertFalse(device.texts().contains("Gamma"));
        device.back();
        device.tap("Most played");
        assertTrue(device.texts().contains("Gamma"));
        assertFalse(device.texts().contains("Beta"));
        device.back();
        device.tap("All music");
        assertTrue(device.texts().containsAll(java.util.Arrays.asList("Alpha", "Beta", "Gamma")));
    }

    @Test
    public void folderOptionsPlayEditAndHide() throws Exception {
        Device device = startWithRockAndPop();
        // hold() waits past the 500 ms after list setup before the long press.
        hold(device, "Pop");
        assertTrue(device.texts().contains("Folder options"));
        device.tap("Play");
        assertTrue(screen(device) instanceof PlaybackFragment);
        assertEquals("Pop", PlaybackManager.getInstance().getCurrentTrackList().getName());
        device.back();

        hold(device, "Rock");
        device.tap("Edit");
        assertTrue(screen(device) instanceof LibraryTracksViewListFragment);
        assertTrue(device.texts().containsAll(java.util.Arrays.asList("Edit", "Alpha", "Beta")));
        device.back();
        device.back();

        hold(device, "Pop");
        device.tap("Hide folder");
        // Hide folder writes a hidden-folder row whose path ends in "/Pop".
        assertTrue(column(MusicLibraryProvider.HiddenFolders.HiddenFoldersEntry.CONTENT_URI, "path", null).get(0).endsWith("/Pop"));
        // The list may take a while to drop the folder, so the device is settled until "Pop" goes
        // or 30 seconds pass.
        long end = System.currentTimeMillis() + 30000;
        while (device.texts().contains("Pop") && System.currentTimeMillis() < end) {
            device.settle();
        }
        assertFalse(device.texts().contains("Pop"));
        assertTrue(device.texts().contains("Rock"));
    }
}
