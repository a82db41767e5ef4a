/*
 * Robolectric tests of the screen that builds a playlist from checked library items. The screen is
 * reached from the main screen's fab or from a playlist's "Add tracks". The pager has four tabs,
 * and each tab's label is a counter. The tests read those counters after taps on tracks, folders,
 * artists and genres, and after search and select-all. They also check the name dialog's rules and
 * the rows and toasts that saving writes.
 */
package biz.valnonix.mdplayer.ui.screens.library.create;

import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.TestLibrary;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CreatePlayListFragmentTest {

    private Device device;

    @Before
    public void startApp() {
        TestLibrary.standard();
        device = TestLibrary.start();
    }

    @Test
    public void createsAPlaylistOfTheCheckedTracksAndFolders() {
        // The fab opens the create screen on the tracks page.
        device.tap("fab");
        device.tap("Death on Two Legs");
        showPage(1);
        // On the folders page, tapping Jazz checks the folder's tracks.
        device.tap("Jazz");

        // Counters are tracks, folders, artists, genres: three tracks checked, and one checked
        // item on each of the other pages.
        assertEquals(asList("3", "1", "1", "1"), counters());
        // The spaces around the name are dropped: the playlist is found as "Road Mix".
        name("  Road Mix ");

        assertEquals("Playlist created", ShadowToast.getTextOfLatestToast());
        List<String> rows = TestLibrary.tracksOf("Road Mix");
        assertEquals(3, rows.size());
        // The rows take positions 0 to 2, but the test does not fix which track gets which.
        assertTrue(rows.get(0).startsWith("0 ") && rows.get(1).startsWith("1 ") && rows.get(2).startsWith("2 "));
        assertTrue(String.join(",", rows).contains("Death on Two Legs")
                && String.join(",", rows).contains("Blue Hour") && String.join(",", rows).contains("Late Walk"));
        assertTrue(device.texts().contains("Road Mix"));
    }

    @Test
    public void categoryPagesCheckTheirTracksAndShowWhetherTheyAreComplete() {
        device.tap("fab");
        showPage(3);
        device.tap("Rock");
        // Checking the Rock genre checks two tracks, which also counts as one folder and one
        // artist.
        assertEquals(asList("2", "1", "1", "1"), counters());

        showPage(0);
        device.tap("Seaside Rendezvous");
        // Unchecking one of them leaves one track, and the folder, artist and genre drop to 0.
        assertEquals(asList("1", "0", "0", "0"), counters());

        showPage(2);
        device.tap("Trio");
        assertEquals(asList("3", "1", "1", "1"), counters());
        device.tap("Trio");
        // A second tap on Trio unchecks its tracks and the counts fall back to one track.
        assertEquals(asList("1", "0", "0", "0"), counters());
    }

    @Test
    public void searchAndSelectAllActOnTheShownPage() {
        device.tap("fab");
        device.tap("Search");
        device.type("sea");
        assertFalse(device.texts().contains("Blue Hour"));
        // "sea" hides Blue Hour from the tracks page.
        assertTrue(device.texts().contains("Jazz"));

        device.tap("action_select_all");
        // Select all checks only the one track still shown; a second tap unchecks it and disables
        // apply again.
        assertEquals(asList("1", "0", "0", "0"), counters());
        assertTrue(device.find("action_apply").isEnabled());
        device.tap("action_select_all");
        assertEquals(asList("0", "0", "0", "0"), counters());
        assertFalse(device.find("action_apply").isEnabled());
    }

    @Test
    public void theNameMustBeNeitherEmptyNorTaken() {
        // Made before the screen opens so the name "Road Mix" is taken.
        TestLibrary.playlist("Road Mix", "Morning");
        device.tap("fab");
        device.tap("Blue Hour");

        name("   ");
        assertEquals("The playlist name must not be empty", ShadowToast.getTextOfLatestToast());
        // A leading space does not get past the taken-name check, and the name dialog stays open.
        device.type(" Road Mix");
        device.tap("Save");
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(device.texts().contains("Playlist name"));

        device.type("Blues");
        device.tap("Save");
        assertEquals(asList("0 Blue Hour"), TestLibrary.tracksOf("Blues"));
    }

    @Test
    public void addsTracksToAPlaylistAfterItsLastOne() {
        // The playlist already holds two tracks; Morning, picked through its "Add tracks" menu, is
        // appended at position 2.
        TestLibrary.playlist("Road Mix", "Death on Two Legs", "Blue Hour");
        device.settle();
        device.tap("Road Mix");
        device.tap("More options");
        device.tap("Add tracks");
        device.tap("Morning");
        device.tap("action_apply");

        assertEquals("Tracks added to playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("0 Death on Two Legs", "1 Blue Hour", "2 Morning"), TestLibrary.tracksOf("Road Mix"));
        assertTrue(device.texts().contains("Morning"));
    }

    /**
     * Apply opens the name dialog, then the name is typed and saved.
     */
    private void name(String name) {
        device.tap("action_apply");
        device.type(name);
        device.tap("Save");
    }

    /** A tap on a tab of the pager: tracks, folders, artists, genres. */
    private void showPage(int page) {
        // The tab's own view is clicked and the device settled, so the page is shown before the
        // next tap.
        tabs().getTabAt(page).view.performClick();
        device.settle();
    }

    /**
     * Each tab's custom view holds its counter; they are read in tab order.
     */
    private List<String> counters() {
        List<String> counters = new ArrayList<>();
        for (int i = 0; i < tabs().getTabCount(); i++) {
            counters.add(((TextView) tabs().getTabAt(i).getCustomView()).getText().toString());
        }
        return counters;
    }

    private TabLayout tabs() {
        // Looked up on every call in the current top activity, so it follows whichever screen is
        // showing.
        return device.top().findViewById(R.id.tab_layout);
    }
}
