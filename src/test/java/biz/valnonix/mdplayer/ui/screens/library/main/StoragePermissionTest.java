/*
 * Tests the storage permission the library root requests at launch. A single song in a "Road"
 * folder is written before launch, and the agreement answer is recorded so the launch gets past
 * it. If the request is granted, the external storage root becomes a source folder and a scan
 * shows "Road". If it is denied, the denial is stored, the library stays empty, and the next
 * launch asks again.
 */
package biz.valnonix.mdplayer.ui.screens.library.main;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.TestLibrary;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.LauncherActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The storage permission the library root asks for (LibraryMainViewFragment). */
@RunWith(RobolectricTestRunner.class)
public class StoragePermissionTest {

    /**
     * Built directly rather than with TestLibrary.start, because each test launches
     * LauncherActivity itself, after its permission choice is set.
     */
    private final Device device = new Device();

    @Before
    public void musicAndConsent() throws IOException {
        // A 60000 ms track in folder "Road"; a "Road" row in the visible texts is how the tests
        // tell that the library was scanned and filled.
        TestLibrary.song("Road/1.mp3", "Alpha", "Band", "Rock", 60000);
        MDPlayerPreferences.getFirstLaunch();
        // Recording the agreement answer before launch lets the launcher go on to the library root
        // and its permission request.
        MDPlayerPreferences.setUserAgreementAnswerReceived();
    }

    private void launch() {
        device.launch(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
    }

    @Test
    public void grantAddsTheSourceFolderScansAndFillsTheLibrary() {
        launch();

        // The request asks for exactly one permission, WRITE_EXTERNAL_STORAGE.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(device.top()).getLastRequestedPermission().requestedPermissions);
        // On grant, the external storage root's path is added as a source folder; scanning it
        // finds Road/1.mp3.
        assertTrue(DatabaseUtils.getSourceFolders().contains(Environment.getExternalStorageDirectory().getPath()));
        assertTrue(device.texts().contains("Road"));
    }

    @Test
    public void denyLeavesTheLibraryEmptyAndTheNextStartAsksAgain() {
        // Set before launch, so the launch's request is refused.
        device.denyPermissions();
        launch();

        assertTrue(MDPlayerPreferences.getPermissionDenied());
        assertFalse(device.texts().contains("Road"));

        // Finishing the activity and launching again with permissions allowed shows that a stored
        // denial does not stop the next start from asking.
        device.top().finish();
        device.allowPermissions();
        launch();
        assertTrue(device.texts().contains("Road"));
    }
}
