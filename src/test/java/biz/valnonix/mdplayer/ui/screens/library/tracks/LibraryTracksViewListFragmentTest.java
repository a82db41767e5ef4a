/*
 * Tests the tracks screen for a folder ("Rock") and for a custom playlist ("Mix"). It covers
 * playing from a row, shuffle play, sort order, the edit-mode search and deletion, and the
 * per-track options. startWithMix builds three tracks and a playlist that holds Alpha twice. rows
 * reads the on-screen order of the titles, and playlistOrder reads the stored order_in_playlist
 * values, so each test can check both the screen and the database after an action.
 */
package biz.valnonix.mdplayer.ui.screens.library.tracks;

import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.library.AddToPlayListFragment;
import biz.valnonix.mdplayer.ui.screens.playback.PlaybackFragment;

import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.column;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.hold;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.menu;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.playlist;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.start;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.track;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.trackId;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A fixed screen size, so that every row of these short lists is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryTracksViewListFragmentTest {

    /**
     * Kept so the tests can check that deleting "Beta" removes the file itself.
     */
    private File beta;

    private Device startWithMix() throws Exception {
        track("Rock/a.mp3", "Alpha", "Band", "Rock");
        beta = track("Rock/b.mp3", "Beta", "Band", "Rock");
        track("Rock/c.mp3", "Gamma", "Band", "Rock");
        Device device = start("Rock");
        // Duplicates are allowed: the entries are Gamma, Alpha, Beta, Alpha, with order values 0
        // to 3. waitFor holds until the "Mix" row is on screen.
        playlist("Mix", "Gamma", "Alpha", "Beta", "Alpha");
        waitFor(device, "Mix");
        return device;
    }

    private static List<String> rows(Device device, String... titles) {
        List<String> texts = device.texts();
        // retainAll keeps every occurrence of a matching text in screen order, so a duplicated
        // title appears once per row, e.g. four entries for Mix.
        texts.retainAll(Arrays.asList(titles));
        return texts;
    }

    private static Object screen(Device device) {
        return ((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static List<String> playlistOrder() {
        // No selection, so this reads order_in_playlist for every playlist entry, as strings.
        return column(MusicLibraryProvider.TrackListsData.TrackListsDataEntry.CONTENT_URI, "order_in_playlist", null);
    }

    @Test
    public void tapPlaysTheListFromTheRowAndShufflePlaysItShuffled() throws Exception {
        Device device = startWithMix();
        device.tap("Rock");
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(device, "Alpha", "Beta", "Gamma"));

        // Tapping a row plays the whole folder list, starting at that row's track.
        device.tap("Beta");
        assertTrue(screen(device) instanceof PlaybackFragment);
        assertEquals("Rock", PlaybackManager.getInstance().getCurrentTrackList().getName());
        assertEquals(trackId("Beta"), PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrackId());
        device.back();

        device.tap("Mix");
        assertFalse(MDPlayerPreferences.getShuffleEnabled());
        // Shuffle is off before the test and the fab image has no tint list.
        assertNull(((ImageView) device.find("fab")).getImageTintList());
        // Shuffle opens playback of the list and switches the shuffle preference on.
        device.tap("Shuffle");
        assertTrue(screen(device) instanceof PlaybackFragment);
        assertTrue(MDPlayerPreferences.getShuffleEnabled());
        assertEquals("Mix", PlaybackManager.getInstance().getCurrentTrackList().getName());
    }

    @Test
    public void playlistsSortByTheirOwnOrderOrByTitleAndListsFilterInEditMode() throws Exception {
        Device device = startWithMix();
        device.tap("Mix");
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta", "Alpha"), rows(device, "Alpha", "Beta", "Gamma"));
        menu(device, "Sort by");
        device.tap("Title");
        device.tap("Done");
        // Sorting by title keeps both Alpha entries, next to each other: Alpha, Alpha, Beta,
        // Gamma.
        assertEquals(Arrays.asList("Alpha", "Alpha", "Beta", "Gamma"), rows(device, "Alpha", "Beta", "Gamma"));

        menu(device, "Edit");
        device.tap("Search");
        device.type("et");
        // The search matches "et" inside titles, and only "Beta" contains it.
        assertEquals(Arrays.asList("Beta"), rows(device, "Alpha", "Beta", "Gamma"));
    }

    @Test
    public void trackOptionsRemoveOneEntryDeleteTheFileAndAddToAPlaylist() throws Exception {
        Device device = startWithMix();
        device.tap("Mix");
        hold(device, "Alpha");
        device.tap("Delete");
        // The delete dialog starts with "Remove from playlist only" checked. OK removes the first
        // Alpha entry (order 1), leaving 0, 2 and 3; the remaining entries are not renumbered.
        assertTrue(device.texts().contains("[x] Remove from playlist only"));
        device.tap("base_dialog_btn_ok");
        assertEquals("Track removed from playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("0", "2", "3"), playlistOrder());
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), rows(device, "Alpha", "Beta", "Gamma"));

        hold(device, "Beta");
        device.tap("Delete");
        // Choosing "Delete from device" removes the file and its track record (trackId gives -1),
        // and its entry disappears from the playlist rows.
        device.tap("Delete from device");
        device.tap("base_dialog_btn_ok");
        assertEquals("Track deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(beta.exists());
        assertEquals(-1, trackId("Beta"));
        assertEquals(Arrays.asList("Gamma", "Alpha"), rows(device, "Alpha", "Beta", "Gamma"));

        hold(device, "Gamma");
        device.tap("Add to playlist");
        assertTrue(screen(device) instanceof AddToPlayListFragment);
    }

    @Test
    public void editModeDeletesTheCheckedAndLeavesWhenTheListIsEmpty() throws Exception {
        Device device = startWithMix();
        device.tap("Mix");
        menu(device, "Edit");
        // In a playlist, select all and delete only remove entries: the order column becomes
        // empty, and the screen stays on "Mix" with its empty text.
        device.tap("action_select_all");
        device.tap("action_delete");
        device.tap("base_dialog_btn_ok");
        assertEquals("Tracks removed from playlist", ShadowToast.getTextOfLatestToast());
        assertTrue(playlistOrder().isEmpty());
        assertTrue(device.texts().containsAll(Arrays.asList("Mix", "The playlist is empty")));
        device.back();

        device.tap("Rock");
        menu(device, "Edit");
        // In a folder list, deleting the checked tracks deletes the files, behind a differently
        // worded confirmation.
        device.tap("Beta");
        device.tap("action_delete");
        assertTrue(device.texts().contains("The selected tracks will be deleted."));
        device.tap("base_dialog_btn_ok");
        assertEquals("Tracks deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(beta.exists());
        assertEquals(Arrays.asList("Alpha", "Gamma"), rows(device, "Alpha", "Beta", "Gamma"));
    }
}
