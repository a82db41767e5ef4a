/*
 * Checks the main settings screen: summaries for stored preferences, the library update row and
 * its reaction to scan broadcasts, the single-choice dialogs for track display and headphone
 * plug-in action, and the CP1251 tag option that asks first and then rescans. Preferences, source
 * folders and hidden folders are written before OpenSettings.settings(), so the screen reads them
 * when it is created. Results are read back through MDPlayerPreferences and the provider's content
 * uris.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences.HeadphonesPlugInAction;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences.TrackDisplayOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsMainFragmentTest {

    /**
     * Read when the test instance is made, which JUnit does once per test method.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheCurrentValues() throws IOException {
        MDPlayerPreferences.saveTrackDisplayOption(TrackDisplayOption.filename);
        MDPlayerPreferences.saveHeadphonesPlugInAction(HeadphonesPlugInAction.RESUME);
        MDPlayerPreferences.saveMusicCustomSourcesEnabled(true);
        MDPlayerPreferences.saveEqualizerOn(true);
        MDPlayerPreferences.saveTuneOn(true);
        // One source folder and one hidden folder row give the "Selected folders" and "1 hidden"
        // summaries expected below.
        DatabaseUtils.addToSourceFolder(OpenSettings.music().getPath());
        ContentValues hidden = new ContentValues();
        hidden.put("path", new File(OpenSettings.music(), "B").getPath());
        hidden.put("name", "B");
        app.getContentResolver().insert(MusicLibraryProvider.HiddenFolders.HiddenFoldersEntry.CONTENT_URI, hidden);

        Device device = OpenSettings.settings();

        // texts() follows screen order, so the first twelve entries pair each row title with its
        // summary. "Custom / Effects on" reflects the equalizer and tune flags set above.
        assertEquals(Arrays.asList("Show tracks by", "File name", "When headphones are plugged in", "Resume playback",
                "Music library", "Selected folders", "Hidden folders", "1 hidden", "Equalizer", "Custom / Effects on",
                "Cyrillic tags (CP1251)", "Off"), device.texts().subList(0, 12));
    }

    @Test
    public void updateScansTheLibraryAndTheLabelFollowsTheScan() throws IOException {
        Device device = OpenSettings.settings();
        // Written after the screen is open, so only the update tap can bring this track into the
        // tracks table.
        OpenSettings.track("D/d.mp3", "Song D");

        device.tap("Update music library");
        OpenSettings.scanned(device);
        assertTrue(OpenSettings.column(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, "title").contains("Song D"));

        TextView label = (TextView) device.find("settings_music_library_update_label1");
        // The label follows the broadcasts, not the scan itself: each intent is sent by hand, and
        // settle lets the receiver run before the label is read.
        app.sendBroadcast(new Intent(MusicGrabberService.SCAN_IN_PROGRESS));
        device.settle();
        assertEquals("Scanning library…", label.getText().toString());
        assertFalse(label.isEnabled());
        app.sendBroadcast(new Intent(MusicGrabberService.SCAN_FINISHED));
        device.settle();
        assertEquals("Update music library", label.getText().toString());
        assertTrue(label.isEnabled());
    }

    @Test
    public void displayOptionAndPlugInActionAreChosenInTheDialog() throws IOException {
        Device device = OpenSettings.settings();

        device.tap("Show tracks by");
        // The checked entry carries an [x] prefix in texts(); Title and Do nothing are the values
        // before any choice.
        assertTrue(device.texts().contains("[x] Title"));
        device.tap("File name");
        device.tap("Done");
        device.tap("When headphones are plugged in");
        assertTrue(device.texts().contains("[x] Do nothing"));
        device.tap("Resume playback");
        device.tap("Done");

        assertEquals(TrackDisplayOption.filename, MDPlayerPreferences.getTrackDisplayOption());
        assertEquals(HeadphonesPlugInAction.RESUME, MDPlayerPreferences.getHeadphonesPlugInAction());
        // The summaries change as soon as Done is tapped, without reopening the screen.
        assertEquals(Arrays.asList("Show tracks by", "File name", "When headphones are plugged in", "Resume playback"),
                device.texts().subList(0, 4));

        // Reopening shows the saved choice checked, and picking Title writes it back.
        device.tap("Show tracks by");
        assertTrue(device.texts().contains("[x] File name"));
        device.tap("Title");
        device.tap("Done");
        assertEquals(TrackDisplayOption.title, MDPlayerPreferences.getTrackDisplayOption());
    }

    @Test
    public void cp1251AsksFirstThenReadsEveryTrackAgain() throws IOException {
        // A tag written in Windows-1251 and read as ISO-8859-1, as the framework reads it.
        OpenSettings.track("R/r.mp3", "Ðîê");
        Device device = OpenSettings.settings();

        device.tap("Cyrillic tags (CP1251)");
        // Cancel leaves the patch off. Only Apply turns it on and starts a rescan, which is why
        // scanned() runs before the checks.
        device.tap("Cancel");
        assertFalse(MDPlayerPreferences.getCp1251PatchEnabled());
        device.tap("Cyrillic tags (CP1251)");
        device.tap("Apply");
        OpenSettings.scanned(device);

        assertTrue(MDPlayerPreferences.getCp1251PatchEnabled());
        // Entries 10 and 11 are this row's title and summary, the same places as in
        // showsTheCurrentValues.
        assertEquals(Arrays.asList("Cyrillic tags (CP1251)", "On"), device.texts().subList(10, 12));
        // The stored title must now be the Cyrillic text, so every track's tags were read again
        // with the patch on.
        assertTrue(OpenSettings.column(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, "title").contains("Рок"));
    }
}
