/*
 * Checks the library's content provider through the ContentResolver after one scan of three tagged
 * tracks in two folders, plus two custom lists made in setUp. rows() turns the cursor of any
 * provider URI into a string of chosen columns. With it the tests compare count views that carry
 * an average, artist and genre grouping, folder and playlist contents, and what deletes remove.
 * They also check MIME types, refused writes and the upgrade of a hand-made version 1 database.
 */
package biz.valnonix.mdplayer.database;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import biz.valnonix.mdplayer.models.TrackList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicLibraryProviderTest {

    private final LibraryFixture library = new LibraryFixture();
    /**
     * Kept from setUp for the tests that delete the list or its track.
     */
    private long mixId;
    private long soWhat;

    @Before
    public void setUp() throws IOException {
        track("Queen/1.mp3", "Bohemian Rhapsody", "Queen", "Rock");
        // The artist differs from the first track only by case and a trailing space, and the genre
        // only by case, so the grouping test expects each pair merged into one.
        track("Queen/2.mp3", "Seaside Rendezvous", "queen ", "ROCK");
        track("Jazz/3.ogg", "So What", "Miles Davis", "Jazz");
        shadowOf(library.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        library.launch();
        // As the create-playlist screen does: a list of two tracks, and an empty one.
        soWhat = id("Jazz", "3.ogg");
        // The array's order becomes order_in_playlist: So What is 0 and Bohemian Rhapsody is 1, as
        // checked later.
        mixId = DatabaseUtils.addPlaylistToDatabase("Mix", new long[] {soWhat, id("Queen", "1.mp3")}).getId();
        ContentValues empty = new ContentValues();
        empty.put("name", "Empty");
        empty.put("type", TrackList.Type.CUSTOM.ordinal());
        // Inserted straight through the provider with no tracks, so its count is 0.
        library.app.getContentResolver().insert(uri("track_lists"), empty);
        // settle lets the provider's change notifications and any reloads on the main looper
        // finish before a test reads.
        library.device.settle();
    }

    @Test
    public void libraryRootShowsEveryListWithItsCountAfterTheAverage() {
        // The first row carries only avg_count: the four lists hold 0, 1, 2 and 2 tracks, and (0 +
        // 1 + 2 + 2) / 4 = 1.25. The rows after it give each name with its count, sorted by name.
        assertEquals("[1.25, Empty 0, Jazz 1, Mix 2, Queen 2]",
                rows("track_lists_tracks_count", "name", "avg_count", "name", "count"));
        List<String> shown = library.device.texts();
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Queen", "Jazz", "Mix", "Empty")));
    }

    @Test
    public void artistsAndGenresGroupIgnoringCaseAndSpaces() {
        // "Queen" and "queen" make one artist.
        assertEquals("[1.5, 1, 2]", rows("tracks/artists_with_count", "count", "avg_count", "count"));
        assertEquals("[1.5, 1, 2]", rows("tracks/genres_with_count", "count", "avg_count", "count"));
        // Looks up the list id of the Queen folder by its full path, so the folder URI can be
        // queried.
        long queen = DatabaseUtils.getFolderTrackListId(new java.io.File(library.music, "Queen").getPath(), null, false);
        assertEquals("[Bohemian Rhapsody, Seaside Rendezvous]", rows("tracks/folder/" + queen, "title", "title"));
    }

    @Test
    public void customListsKeepTheirOrderAndLoseDeletedTracks() {
        // Sorted by order_in_playlist, so the list's stored order shows, not the title order.
        assertEquals("[So What 0, Bohemian Rhapsody 1]",
                rows("tracks/track_list/" + mixId, "order_in_playlist", "title", "order_in_playlist"));
        // Empty, which has no tracks, is left out, while the folder lists Jazz and Queen appear
        // beside Mix.
        assertEquals("[Jazz, Mix, Queen]", rows("tracks/custom_not_empty", "name", "name"));

        // Deleting a track removes its entry from Mix, and the remaining entry keeps order 1
        // rather than being renumbered.
        library.app.getContentResolver().delete(uri("tracks"), "_id = ?", new String[] {String.valueOf(soWhat)});
        assertEquals("[Bohemian Rhapsody 1]",
                rows("tracks/track_list/" + mixId, "order_in_playlist", "title", "order_in_playlist"));
        library.app.getContentResolver().delete(uri("track_lists"), "_id = ?", new String[] {String.valueOf(mixId)});
        // Deleting Mix leaves no row in track_lists_data: its rows go with it, and the other lists
        // had none there.
        assertEquals("[]", rows("track_lists_data", null, "track_id"));
    }

    @Test
    public void baseTablesHaveTypesAndOtherUrisRefuseWrites() {
        // The base tracks table answers a directory type built from the provider's authority and
        // the table name.
        assertEquals("vnd.android.cursor.dir/content://biz.valnonix.mdplayer.provider.MusicLibrary/tracks/tracks",
                library.app.getContentResolver().getType(uri("tracks")));
        try {
            // Derived URIs such as tracks/artists are read-only: an insert must throw
            // UnsupportedOperationException, and fail() catches any that does not.
            library.app.getContentResolver().insert(uri("tracks/artists"), new ContentValues());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void version1DatabaseGetsExcludedColumns() {
        // A version 1 database is built by hand with tracks and track_lists lacking the excluded
        // column, and one row to carry over.
        library.app.deleteDatabase("music_library");
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(library.app.getDatabasePath("music_library"), null);
        v1.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");
        v1.execSQL("CREATE TABLE track_lists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        v1.execSQL("INSERT INTO tracks (title) VALUES ('Old')");
        v1.setVersion(1);
        v1.close();

        // Opening it through DatabaseHelper runs the upgrade: the old row keeps its title and
        // reads excluded as 0.
        SQLiteDatabase upgraded = new DatabaseHelper(library.app).getWritableDatabase();
        try (Cursor cursor = upgraded.rawQuery("SELECT title, excluded FROM tracks", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Old 0", cursor.getString(0) + " " + cursor.getInt(1));
        }
        // This UPDATE throws if track_lists did not get the excluded column too, so it checks the
        // second table.
        upgraded.execSQL("UPDATE track_lists SET excluded = 1");
        upgraded.close();
    }

    private void track(String path, String title, String artist, String genre) throws IOException {
        // tags gives the fixture's map for an audio/mpeg file with this title; artist and genre
        // are added under MediaMetadataRetriever keys.
        Map<Integer, String> tags = LibraryFixture.tags("audio/mpeg", title);
        tags.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        tags.put(MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
        library.audio(path, tags, 10000);
    }

    private long id(String folder, String name) {
        // A track's id by the full path of its folder and its file name.
        return DatabaseUtils.getTrackIdByPath(new java.io.File(library.music, folder).getPath(), name);
    }

    private static Uri uri(String path) {
        return Uri.parse("content://" + MusicLibraryProvider.AUTHORITY + "/" + path);
    }

    /** The rows in the provider's order, each row's columns joined by spaces (avg_count on the first row only). */
    private String rows(String path, String sortOrder, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = library.app.getContentResolver().query(uri(path), null, null, null, sortOrder)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (String column : columns) {
                    int index = cursor.getColumnIndex(column);
                    // Missing or null columns are skipped, which is how the average row shows
                    // avg_count alone and the other rows show only name and count.
                    if (index >= 0 && !cursor.isNull(index)) {
                        row.append(row.length() > 0 ? " " : "").append(cursor.getString(index));
                    }
                }
                rows.add(row.toString());
            }
        }
        return rows.toString();
    }
}
