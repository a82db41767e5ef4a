/*
 * Robolectric tests of the library search screen. search() builds a library of two tracks and a
 * "Rock mix" playlist and then opens search. results() cuts the screen's texts down to the rows
 * below the field. The tests cover merged result kinds and the highlight, stored history, where a
 * tapped row leads, and the filter dialog. SearchFilterSaver's filter set is read back after the
 * dialog.
 */
package biz.valnonix.mdplayer.ui.screens.library;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.ui.screens.library.tracks.LibraryTracksViewListFragment;
import biz.valnonix.mdplayer.ui.screens.playback.PlaybackFragment;

import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.column;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.playlist;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.start;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.track;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchViewListFragmentTest {

    /**
     * Each test calls this first: two tracks in Rock and Pop folders, a playlist made after the
     * first scan, then the Search tab.
     */
    private static Device search() throws Exception {
        track("Rock/a.mp3", "Rocket", "Rockers", "Rock");
        track("Pop/b.mp3", "Beta", "Singer", "Pop");
        Device device = start("Rock");
        playlist("Rock mix", "Beta");
        // The playlist is added after start() returned, so the screen is polled until it is listed
        // before search opens.
        waitFor(device, "Rock mix");
        device.tap("Search");
        return device;
    }

    private static EditText field(Device device) {
        return (EditText) device.find("search_edit_text");
    }

    /** The result rows, after the search field's text (or the title while the field is empty). */
    private static List<String> results(Device device) {
        List<String> texts = device.texts();
        String query = field(device).getText().toString();
        // Rows follow the field's text in the flattened texts; with an empty field the title
        // "Search" is the anchor. If the anchor is absent, indexOf gives -1 and the whole list is
        // returned.
        return texts.subList(texts.indexOf(query.isEmpty() ? "Search" : query) + 1, texts.size());
    }

    private static void submit(Device device, String query) {
        device.type(query);
        // ime() sends the keyboard action, which is what stores a query in the history table;
        // typing alone is not shown to store one.
        device.ime();
    }

    @Test
    public void resultsMergeGenresArtistsFoldersPlaylistsAndTracksWithTheMatchHighlighted() throws Exception {
        Device device = search();
        device.type("roc");
        // "roc" yields genre Rock, artist Rockers, folder Rock, playlist Rock mix and track
        // Rocket, in that order.
        assertEquals(Arrays.asList("Rock", "Rockers", "Rock", "Rock mix", "Rocket"), results(device));
        CharSequence label = ((TextView) device.find("Rockers")).getText();
        ForegroundColorSpan[] spans = ((Spanned) label).getSpans(0, label.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // One colour span of length 3 on "Rockers", the length of "roc".
        assertEquals(3, ((Spanned) label).getSpanEnd(spans[0]) - ((Spanned) label).getSpanStart(spans[0]));

        device.type("r%o_c");
        // With '%' and '_' typed between the letters, the same five rows come back as for "roc".
        assertEquals(Arrays.asList("Rock", "Rockers", "Rock", "Rock mix", "Rocket"), results(device));
    }

    @Test
    public void theSearchActionStoresHistoryShownNewestFirstAndTappedAgain() throws Exception {
        Device device = search();
        submit(device, "rocket");
        submit(device, "pop");
        submit(device, "rock");
        // Three submissions leave two rows, read in _id order because column() sorts by it:
        // "rock", then "pop"; "rocket" has no row.
        assertEquals(Arrays.asList("rock", "pop"),
                column(MusicLibraryProvider.SearchHistory.SearchHistoryEntry.CONTENT_URI, "query", null));

        device.type("");
        // An empty field shows the history entries as the rows.
        assertEquals(Arrays.asList("rock", "pop"), results(device));
        device.tap("pop");
        assertEquals("pop", field(device).getText().toString());
        // Tapping a history entry puts it back in the field and runs it; "pop" finds the genre Pop
        // and the folder Pop.
        assertEquals(Arrays.asList("Pop", "Pop"), results(device));
    }

    @Test
    public void tapsOpenTheListOrPlayTheTrack() throws Exception {
        Device device = search();
        device.type("s");
        // "s" finds the artist Singer; tapping it replaces search with that artist's track list.
        device.tap("Singer");
        FragmentActivity activity = (FragmentActivity) device.top();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof LibraryTracksViewListFragment);
        assertTrue(device.texts().containsAll(Arrays.asList("Singer", "Beta")));
        assertFalse(device.texts().contains("Search"));
        device.back();

        device.type("rocket");
        // A track row starts playback instead: the playback screen opens with a SINGLE_TRACK list.
        device.tap("Rocket");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PlaybackFragment);
        assertEquals(TrackList.Type.SINGLE_TRACK, PlaybackManager.getInstance().getCurrentTrackList().getType());
    }

    @Test
    public void theFilterDialogKeepsOneFilterOnAndRequeries() throws Exception {
        Device device = search();
        device.type("roc");
        device.tap("search_close_icon");
        device.tap("search_filter_icon");
        // Every filter button is tapped in turn, yet tracks is checked afterwards.
        for (String filter : new String[] {"artists", "genres", "folders", "playlists", "tracks"}) {
            device.tap("btn_filter_" + filter);
        }
        assertTrue(((android.widget.Checkable) device.find("btn_filter_tracks")).isChecked());
        device.tap("base_dialog_btn_ok");
        // OK stores the set in SearchFilterSaver, and the shown rows are requeried: only the track
        // Rocket remains.
        assertEquals(Collections.singleton(SearchFilterSaver.SearchFilter.tracks), SearchFilterSaver.getSearchFilterSet());
        assertTrue(device.texts().contains("Rocket"));
        assertFalse(device.texts().contains("Rockers") || device.texts().contains("Rock mix"));
    }
}
