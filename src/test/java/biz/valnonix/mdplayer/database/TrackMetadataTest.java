/*
 * Reads tags through TrackMetadata.getTrackMetadata on files that LibraryFixture writes with a map
 * of MediaMetadataRetriever keys. The tests cover a first start in the ru locale, where
 * mis-decoded Windows-1251 tags are repaired and missing tags are filled. They also cover how
 * genre and track-number tags are normalised, the repair switched on and off through
 * MDPlayerPreferences, and the null result for files that are not audio or do not exist.
 */
package biz.valnonix.mdplayer.database;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.LauncherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TrackMetadataTest {

    private final LibraryFixture library = new LibraryFixture();

    @Test
    @Config(qualifiers = "ru")
    public void russianFirstStartRepairsWindows1251TagsAndFillsGaps() throws IOException {
        // "Группа крови" by "Кино", stored in Windows-1251 and read as Latin-1.
        Map<Integer, String> tags = LibraryFixture.tags("audio/mpeg", "Ãðóïïà êðîâè");
        tags.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Êèíî");
        tags.put(MediaMetadataRetriever.METADATA_KEY_GENRE, "(17)");
        tags.put(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "2/14");
        library.audio("Kino/02.mp3", tags, 10000);
        // With no tags besides the type, this track is expected with its file name as title,
        // "<unknown>" as artist and genre, and track number 0.
        library.audio("Kino/Untitled song.ogg", "audio/ogg", null, 10000);

        library.device.launch(new Intent(library.app, LauncherActivity.class));
        library.device.step("scroll");
        library.device.step("Accept");
        library.awaitScan();

        assertEquals("[Untitled song, Группа крови]", library.column("tracks", "title"));
        assertEquals("[<unknown>, Кино]", library.column("tracks", "artist"));
        assertEquals("[<unknown>, Rock]", library.column("tracks", "genre"));
        assertEquals("[0, 2]", library.column("tracks", "track_number"));
        // The codec column is expected to follow each file's type, mp3 and ogg.
        assertEquals("[mp3, ogg]", library.column("tracks", "codec"));
    }

    @Test
    public void numericGenresAndTrackNumbers() throws IOException {
        // Each row is the genre tag, the track-number tag, the expected genre and the expected
        // number. For example "2/14" gives 2, "A2" and "3/x" give 0, "(17)Pop" is kept as written,
        // and " Jazz " is trimmed.
        String[][] cases = {
                {"17", "7", "Rock", "7"},
                {"(17)", "2/14", "Rock", "2"},
                {"(200)", "A2", "<unknown>", "0"},
                {"(17)Rock", "", "Rock", "0"},
                {"(17)Pop", "3/x", "(17)Pop", "0"},
                {" Jazz ", "12", "Jazz", "12"},
        };
        for (String[] c : cases) {
            Map<Integer, String> tags = LibraryFixture.tags("audio/mpeg", "Song");
            tags.put(MediaMetadataRetriever.METADATA_KEY_GENRE, c[0]);
            tags.put(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, c[1]);
            // Each case writes a.mp3 again with its own tags and reads the metadata straight from
            // the file.
            TrackMetadata metadata = read(library.audio("a.mp3", tags, 1000));
            // The input tag is the assertion message, so a failure names its case.
            assertEquals(c[0], c[2], metadata.getGenre());
            assertEquals(c[1], Integer.parseInt(c[3]), metadata.getTrackNumber());
        }
    }

    @Test
    public void windows1251RepairLeavesGoodTextAlone() throws IOException {
        // The repair is switched on explicitly here, since this test does not run a first start.
        MDPlayerPreferences.saveCp1251PatchEnabled(true);
        String[][] cases = {
                {"Ðîê", "Рок"},
                {"Ïåñíÿ ¹1", "Песня №1"},
                {"Рок", "Рок"},
                {"Café Beyoncé", "Café Beyoncé"},
                {"Motörhead", "Motörhead"},
                {"Plain", "Plain"},
        };
        for (String[] c : cases) {
            assertEquals(c[1], read(library.audio("a.mp3", "audio/mpeg", c[0], 1000)).getTitle());
        }
        MDPlayerPreferences.saveCp1251PatchEnabled(false);
        // With the repair off, the same mis-decoded title is returned as read.
        assertEquals("Ðîê", read(library.audio("a.mp3", "audio/mpeg", "Ðîê", 1000)).getTitle());
    }

    @Test
    public void otherMimeTypesAndUnreadableFilesGiveNoMetadata() throws IOException {
        // A file that is not an audio type gives null, and so does a path with no file.
        assertNull(read(library.audio("a.mp3", "video/mp4", "Clip", 1000)));
        assertNull(read(new File(library.music, "missing.mp3")));
    }

    private static TrackMetadata read(File file) {
        return TrackMetadata.getTrackMetadata(file, 0);
    }
}
