/*
 * Checks the music library settings screen: switching between all music and selected folders,
 * marking source folders for deletion, and browsing storage to check folders. Source folder
 * changes reach the provider on Apply or when the screen is left. The tracks table changes only
 * after leaving and a scan, so each test goes back and waits for the scan before counting tracks.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;

import static biz.valnonix.mdplayer.ui.screens.preferences.OpenSettings.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsMusicLibraryFragmentTest {

    private static final Uri SOURCES = MusicLibraryProvider.SourceFolders.SourceFoldersEntry.CONTENT_URI;
    private static final Uri TRACKS = MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI;

    @Test
    public void chosenFoldersAndDeleteMarksApplyWhenLeaving() throws IOException {
        Device device = OpenSettings.settings();
        device.tap("Music library");
        // Tapping the current mode switches to selected folders, which the preference and the new
        // summary confirm.
        device.tap("All music on the device");
        assertTrue(MDPlayerPreferences.getMusicCustomSourcesEnabled());
        assertTrue(device.texts().contains("Selected folders"));

        // Three taps on the row's button set the delete mark, clear it and set it again. The path
        // stays in the table until the screen is left.
        device.tap("image_btn");
        assertTrue(device.texts().contains("Deleted"));
        device.tap("image_btn");
        assertTrue(device.texts().contains("Device Storage"));
        device.tap("image_btn");
        assertEquals(1, column(SOURCES, "path").size());
        device.back();
        OpenSettings.scanned(device);
        assertTrue(column(SOURCES, "path").isEmpty());
        // Selected folders mode with no source folders leaves the library with no tracks.
        assertTrue(column(TRACKS, "title").isEmpty());

        // Back to all music: leaving scans again.
        device.tap("Music library");
        device.tap("Selected folders");
        device.back();
        OpenSettings.scanned(device);
        assertFalse(MDPlayerPreferences.getMusicCustomSourcesEnabled());
        // The three tracks are the A, B and B/C songs that OpenSettings.library() writes.
        assertEquals(3, column(TRACKS, "title").size());
    }

    @Test
    public void addSourceFoldersBrowsesCheckedFoldersAndAppliesThem() throws IOException {
        // A dot folder and a folder holding a .nomedia file; the Music listing below must show
        // neither, only "..", A and B.
        new File(OpenSettings.music(), ".hidden").mkdirs();
        new File(OpenSettings.music(), "NoMedia/.nomedia").getParentFile().mkdirs();
        new File(OpenSettings.music(), "NoMedia/.nomedia").createNewFile();
        Device device = OpenSettings.settings();
        device.tap("Music library");
        device.tap("All music on the device");
        device.tap("Select folders");
        // The whole storage is a source: its row opens only once it is unchecked.
        device.tap("Device Storage");
        assertTrue(device.texts().contains("/"));
        // Unchecks the whole storage so that its row can be opened.
        device.tap("check");
        device.tap("Device Storage");
        device.tap("Music");
        assertEquals(Arrays.asList("..", "A", "B"), device.texts().subList(0, 3));
        // The folder checked here is the one saved as the only source on Apply, A.
        device.tap("check");
        device.tap("..");
        View music = ((View) device.find("Music").getParent()).findViewById(R.id.check);
        // Music has a checked child but is not checked itself, so its box must carry the
        // half_checked state.
        assertTrue(Arrays.stream(music.getDrawableState()).anyMatch(state -> state == R.attr.half_checked));

        device.tap("Apply");
        assertEquals(Collections.singletonList(new File(OpenSettings.music(), "A").getPath()), column(SOURCES, "path"));
        assertTrue(device.texts().contains("Music source"));
        device.back();
        OpenSettings.scanned(device);
        assertEquals(Collections.singletonList("Song A"), column(TRACKS, "title"));
    }
}
