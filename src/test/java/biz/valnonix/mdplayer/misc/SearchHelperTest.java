/*
 * Checks that SearchHelper turns a voice query and an assistant's focus extras into a track list,
 * whose getData1() is then run as the selection on the library's tracks table. Before each test,
 * ServiceHost's album and two tracks in the folders "Other" and "Other Takes" are laid down and
 * the host is started. search() returns the matching titles sorted by title, so every expected
 * list is alphabetic.
 */
package biz.valnonix.mdplayer.misc;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.models.VoiceSearchParams;
import biz.valnonix.mdplayer.playback.ServiceHost;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SearchHelperTest {

    private final ServiceHost host = new ServiceHost();

    @Before
    public void scanALibrary() throws Exception {
        ServiceHost.album();
        // Both folder names hold "Other", so a playlist search for "other" finds Delta and Echo
        // together.
        ServiceHost.track("Other/4.mp3", "Delta", "Other Band", "Second Light", "Jazz");
        ServiceHost.track("Other Takes/5.mp3", "Echo", "Solo", "Takes", "Blues");
        // Comes last, so the tracks are already in the music folder when the host starts.
        host.start();
    }

    /** The titles a voice search finds, with the focus extras an assistant sends. */
    private static List<String> search(String query, String focus, String key, String value) {
        Bundle extras = new Bundle();
        extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, focus);
        extras.putString(key, value);
        TrackList list = SearchHelper.createSearchTrackList(new VoiceSearchParams(query, extras));
        List<String> titles = new ArrayList<>();
        // The selection carries no arguments here, so the track list's data1 must hold its values
        // inline; sorting by title keeps the results in a fixed order.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, null, list.getData1(), null, "title")) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(cursor.getColumnIndex("title")));
            }
        }
        return titles;
    }

    @Test
    public void eachFocusSearchesItsOwnField() {
        assertEquals(asList("Delta"), search("other band", MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE,
                MediaStore.EXTRA_MEDIA_ARTIST, "Other Band"));
        assertEquals(asList("Delta"), search("second light", MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE,
                MediaStore.EXTRA_MEDIA_ALBUM, "Second Light"));
        assertEquals(asList("Alpha", "Bravo", "Charlie"), search("rock", MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE,
                "android.intent.extra.genre", "Rock"));
        // Both folder playlists whose names hold the words give their tracks.
        assertEquals(asList("Delta", "Echo"), search("other", MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE,
                "android.intent.extra.playlist", "Other"));
    }

    @Test
    public void freeTextMatchesEveryWordInOneField() {
        // The words may come in any order: "light second" still finds the album "Second Light".
        assertEquals(asList("Delta"), search("light second", "vnd.android.cursor.item/*", null, null));
        // A word prefix is enough: "char" finds Charlie.
        assertEquals(asList("Charlie"), search("char", "vnd.android.cursor.item/*", null, null));
        // Per the test's name, "alpha" and "album" match nothing because no single field holds
        // both words.
        assertEquals(asList(), search("alpha album", "vnd.android.cursor.item/*", null, null));
    }

    @Test
    public void withoutAFocusThereIsNoSearch() {
        // With no focus extra, or with null extras, no track list is made.
        assertNull(SearchHelper.createSearchTrackList(new VoiceSearchParams("Alpha", new Bundle())));
        assertNull(SearchHelper.createSearchTrackList(new VoiceSearchParams("Alpha", null)));
    }
}
