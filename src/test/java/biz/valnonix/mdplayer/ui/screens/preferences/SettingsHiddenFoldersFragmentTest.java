/*
 * Hides two folders from the library screen, then uses the hidden folders settings screen to
 * search, select and unhide them. It checks the provider's hidden folders table, the row summary
 * and the library list. A scan is awaited after each change, so the library reflects it before the
 * next check.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;

import static biz.valnonix.mdplayer.ui.screens.preferences.OpenSettings.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsHiddenFoldersFragmentTest {

    private static final Uri HIDDEN = MusicLibraryProvider.HiddenFolders.HiddenFoldersEntry.CONTENT_URI;

    @Test
    public void hiddenFoldersAreSearchedSelectedAndShownAgain() throws IOException {
        Device device = OpenSettings.library();
        for (String folder : new String[] {"A", "B"}) {
            device.hold(folder);
            device.tap("Hide folder");
            OpenSettings.scanned(device);
        }
        assertEquals(Arrays.asList("A", "B"), column(HIDDEN, "name"));
        // Set before settings open; the checks after Unhide expect it cleared again.
        MDPlayerPreferences.savePermissionDenied(true);
        device.tap("More options");
        device.tap("Settings");
        assertTrue(device.texts().contains("2 hidden"));
        device.tap("Hidden folders");

        // Nothing checked: the show action does nothing.
        device.tap("Unhide");
        assertEquals(2, column(HIDDEN, "name").size());
        device.tap("Search");
        device.type("B");
        // Typing B filters out the A row, Z matches nothing, and an empty query brings both back
        // before Select all.
        assertFalse(device.texts().contains("A"));
        device.type("Z");
        assertTrue(device.texts().contains("Nothing found"));
        device.type("");
        device.tap("Select all");
        device.tap("Unhide");
        OpenSettings.scanned(device);

        assertTrue(column(HIDDEN, "name").isEmpty());
        assertFalse(MDPlayerPreferences.getPermissionDenied());
        assertTrue(device.texts().contains("None"));
        device.back();
        // Back on the library, A, B and the nested C are all listed again.
        assertTrue(device.texts().containsAll(Arrays.asList("A", "B", "C")));
    }
}
