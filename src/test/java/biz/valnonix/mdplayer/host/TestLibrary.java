package biz.valnonix.mdplayer.host;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.LauncherActivity;

/**
 * Test input: small audio files in the device's music folder with the tags the media framework
 * reads for them, the app started from its launcher with its library scanned, and the rows the
 * app keeps for its playlists.
 */
public final class TestLibrary {

    private TestLibrary() {
    }

    /** Opera/ (Rock, Queen: 2), Jazz/ (Bebop, Trio: 2), Nested/ (Ambient, Field: 1). */
    public static void standard() {
        song("Opera/01.mp3", "Death on Two Legs", "Queen", "Rock", 40000);
        song("Opera/02.mp3", "Seaside Rendezvous", "Queen", "Rock", 60000);
        song("Jazz/blue.mp3", "Blue Hour", "Trio", "Bebop", 35000);
        song("Jazz/late.mp3", "Late Walk", "Trio", "Bebop", 45000);
        song("Nested/morning.mp3", "Morning", "Field", "Ambient", 30000);
    }

    /** A few bytes under Music/ that the framework reads with these tags. */
    public static File song(String path, String title, String artist, String genre, long durationMs) {
        return song(new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC), path),
                title, artist, genre, durationMs);
    }

    public static File song(File file, String title, String artist, String genre, long durationMs) {
        Map<Integer, String> tags = new HashMap<>();
        tags.put(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        tags.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        tags.put(MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
        return song(file, tags, durationMs);
    }

    /** A few bytes at file, an mp3 of this length with these tags (a null tag is left out). */
    public static File song(File file, Map<Integer, String> tags, long durationMs) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        tags.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
        tags.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        tags.values().removeIf(value -> value == null);
        MediaTags.register(file, tags, durationMs);
        return file;
    }

    /** The app from its launcher icon, its consent already answered; it shows its scanned library. */
    public static Device start() {
        MDPlayerPreferences.getFirstLaunch();
        MDPlayerPreferences.setUserAgreementAnswerReceived();
        Device device = new Device();
        device.launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        return device;
    }

    /** A custom playlist made the app's way, with these tracks in this order. */
    public static long playlist(String name, String... titles) {
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) {
            ids[i] = trackId(titles[i]);
        }
        return DatabaseUtils.addPlaylistToDatabase(name, ids).getId();
    }

    public static long trackId(String title) {
        return single(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, "_id", "title = ?", title);
    }

    /** The id of the (not excluded) track list of that name, or -1. */
    public static long listId(String name) {
        return single(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI, "_id",
                "name = ? AND track_lists.excluded = 0", name);
    }

    /** The titles of a playlist's tracks by their order in it, each with that order: "0 Morning". */
    public static List<String> tracksOf(String playlist) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        List<String> tracks = new ArrayList<>();
        try (Cursor rows = resolver.query(MusicLibraryProvider.TrackListsData.TrackListsDataEntry.CONTENT_URI, null,
                "track_list_id = ?", new String[] {String.valueOf(listId(playlist))}, "order_in_playlist")) {
            while (rows.moveToNext()) {
                long trackId = rows.getLong(rows.getColumnIndexOrThrow("track_id"));
                tracks.add(rows.getInt(rows.getColumnIndexOrThrow("order_in_playlist")) + " "
                        + DatabaseUtils.getTrackInfoFromTracksTable(trackId).getTitle());
            }
        }
        return tracks;
    }

    private static long single(android.net.Uri uri, String column, String selection, String arg) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, selection, new String[] {arg}, null)) {
            return cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndexOrThrow(column)) : -1;
        }
    }
}
