/*
 * Runs the media scan end to end under Robolectric through LibraryFixture. Each test writes tagged
 * audio files into the fixture's music folder, then starts the app or a scan, waits with
 * awaitScan, and reads columns of the library tables back as bracketed lists. The tests cover the
 * first scan after consent and permission, and a rescan that updates, deletes and adds rows while
 * its foreground notification is up. They also cover hiding a folder: the scan it starts leaves
 * out the folder's tracks until the folder is shown again.
 */
package biz.valnonix.mdplayer.database;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import biz.valnonix.mdplayer.ui.screens.LauncherActivity;
import biz.valnonix.utils.anroid.models.NotificationChannelInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicGrabberServiceTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own fixture.
     */
    private final LibraryFixture library = new LibraryFixture();

    @Test
    public void firstScanFromLaunchFillsTheLibrary() throws IOException {
        // Of these files only the two audio files under Album should become tracks: notes.mp3 is
        // skipped by its text/plain type, the dot folder is skipped, the .nomedia folder is
        // skipped, and Ringtones is expected in hidden_folders instead.
        library.audio("Album/01.mp3", "audio/mpeg", "One", 10000);
        // With no title tag the expected title is the file name without its extension, "02".
        library.audio("Album/Disc 2/02.flac", "audio/flac", null, 10000);
        library.audio("Album/notes.mp3", "text/plain", "Not audio", 10000);
        library.audio(".hidden/secret.mp3", "audio/mpeg", "Secret", 10000);
        library.audio("NoMedia/ignored.mp3", "audio/mpeg", "Ignored", 10000);
        // The empty .nomedia marker is what makes the scan skip NoMedia, so "Ignored" must not
        // reach the tracks table.
        new File(library.music, "NoMedia/.nomedia").createNewFile();
        library.audio("Ringtones/ring.mp3", "audio/mpeg", "Ring", 10000);

        // A fresh install: the consent is answered, the storage permission is asked for and granted.
        library.device.launch(new Intent(library.app, LauncherActivity.class));
        // Device.step scrolls the first scrolling view of the top window to its end and then taps
        // the view whose text is Accept; the permission request that follows is granted by Device.
        library.device.step("scroll");
        library.device.step("Accept");
        library.awaitScan();

        assertEquals("[02, One]", library.column("tracks", "title"));
        // A list is expected for each folder holding tracks, so the nested "Disc 2" gets its own
        // row beside Album.
        assertEquals("[Album, Disc 2]", library.column("track_lists", "name"));
        assertEquals("[Ringtones]", library.column("hidden_folders", "name"));
        // Only the first scan after install is expected to report SCAN_FIRST_FINISHED.
        assertTrue(library.scans.contains(MusicGrabberService.SCAN_FIRST_FINISHED));
    }

    @Test
    public void rescanSyncsChangedRemovedAndNewFiles() throws IOException {
        File changed = library.audio("Album/01.mp3", "audio/mpeg", "One", 10000);
        File removed = library.audio("Album/02.mp3", "audio/mpeg", "Two", 10000);
        File gone = library.audio("Old/03.mp3", "audio/mpeg", "Three", 10000);
        // Granted before, so no permission request keeps the auto-hiding on after the first scan.
        shadowOf(library.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // library.launch runs the first scan, giving three tracks in two folders.
        library.launch();
        assertEquals("[One, Three, Two]", library.column("tracks", "title"));

        // Rewriting 01.mp3 with a new title and moving its modification time a minute later lets
        // the rescan see it as changed and read its tags again.
        library.audio("Album/01.mp3", "audio/mpeg", "One (remaster)", 10000).setLastModified(changed.lastModified() + 60000);
        // The Old folder is removed as well, so neither its track nor its list may remain after
        // the rescan.
        assertTrue(removed.delete() && gone.delete() && gone.getParentFile().delete());
        library.audio("Alarms/04.mp3", "audio/mpeg", "Four", 10000);
        // Cleared so that the assertion at the end sees only what this rescan reports.
        library.scans.clear();
        // The scan waits behind another on the scanner's thread while its service is in the foreground.
        CountDownLatch busy = new CountDownLatch(1);
        // A task blocked on busy is queued on the scanner first, so the scan cannot finish before
        // busy.countDown and its notification can be checked while it waits.
        LibraryFixture.scanner().submit(() -> { busy.await(); return null; });
        MusicGrabberService.startScan();
        // settle lets the started service run its start command and post the notification.
        library.device.settle();
        NotificationManager notifications = (NotificationManager) library.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification scanning = shadowOf(notifications).getNotification(2);
        assertEquals("Scanning media", shadowOf(scanning).getContentTitle());
        assertEquals(NotificationChannelInfo.INFO.id, scanning.getChannelId());
        busy.countDown();
        library.awaitScan();
        // Once the scan has finished, notification 2 must be gone.
        assertEquals(null, shadowOf(notifications).getNotification(2));

        // The remastered title replaces the old one, and the new Alarms track is added without
        // being auto-hidden.
        assertEquals("[Four, One (remaster)]", library.column("tracks", "title"));
        assertEquals("[Alarms, Album]", library.column("track_lists", "name"));
        assertEquals("[]", library.column("hidden_folders", "name"));
        // Exactly one SCAN_FINISHED and no first-scan result, since this is a rescan.
        assertEquals("[" + MusicGrabberService.SCAN_FINISHED + "]", library.scans.toString());
    }

    @Test
    public void hiddenFolderIsExcludedUntilShownAgain() throws IOException {
        library.audio("Album/01.mp3", "audio/mpeg", "One", 10000);
        library.audio("Other/02.mp3", "audio/mpeg", "Two", 10000);
        library.launch();

        // Hiding a folder starts a scan by itself, hence awaitScan; list 1 is Album's, and it
        // stays with excluded = 1 while its track leaves the tracks table.
        DatabaseUtils.addFolderToHidden(1);
        library.awaitScan();
        assertEquals("[Two]", library.column("tracks", "title"));
        assertEquals("[0, 1]", library.column("track_lists", "excluded"));

        // Showing the folder again rescans it: its track returns and the list's excluded flag goes
        // back to 0.
        DatabaseUtils.deleteFromHidden(Collections.singleton(1L));
        library.awaitScan();
        assertEquals("[One, Two]", library.column("tracks", "title"));
        assertEquals("[0, 0]", library.column("track_lists", "excluded"));
    }
}
