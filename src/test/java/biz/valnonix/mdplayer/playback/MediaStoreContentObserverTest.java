/*
 * Checks the three things that make the running app rescan its library: changes the media store
 * reports, storage being mounted or removed, and the card that holds the playing track being
 * ejected. Each test lays files out through LibraryFixture, launches the app, clears the recorded
 * scans and then waits for and checks the scans that follow. Rx timers run on a TestScheduler that
 * only moves when a test advances it, so the three-second wait is checked to the millisecond.
 */
package biz.valnonix.mdplayer.playback;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.LibraryFixture;
import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What starts a rescan while the app runs. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreContentObserverTest {

    private final LibraryFixture library = new LibraryFixture();
    /**
     * Stands in for the computation scheduler once launch() runs; nothing on it fires until
     * advanceTimeBy is called.
     */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() {
        shadowOf(library.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void launch() {
        library.launch();
        // Timers run on a clock the test moves.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // Trampoline runs I/O work at once on the calling thread, so nothing is left queued behind
        // the test.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // Puts the default schedulers back so the next test does not inherit this test's clock.
        RxJavaPlugins.reset();
    }

    @Test
    public void mediaStoreChangesStartOneScanThreeSecondsAfterTheLast() throws IOException {
        library.audio("Album/01.mp3", "audio/mpeg", "One", 10000);
        launch();
        // Added after the launch scan, so only a rescan can list it.
        library.audio("Album/02.mp3", "audio/mpeg", "Two", 10000);
        // Drops the launch's scan so the assertions see only the scans the notifications start.
        library.scans.clear();
        library.app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        clock.advanceTimeBy(2000, TimeUnit.MILLISECONDS);
        library.app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        // The clock now stands at 4999 ms, 2999 ms after the second change, so no scan may have
        // started yet.
        clock.advanceTimeBy(2999, TimeUnit.MILLISECONDS);
        library.awaitScan();
        assertEquals("[]", library.scans.toString());

        // At 5000 ms, exactly 3000 ms after the last change, the single scan must start; the first
        // change alone never causes one.
        clock.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        library.awaitScan();
        assertEquals("[" + MusicGrabberService.SCAN_FINISHED + "]", library.scans.toString());
        assertEquals("[One, Two]", library.column("tracks", "title"));
    }

    @Test
    public void mountedOrRemovedStorageStartsAScan() {
        launch();
        for (String action : new String[] {Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_REMOVED}) {
            library.scans.clear();
            library.app.sendBroadcast(new Intent(action, Uri.parse("file:///storage/1234-5678")));
            library.awaitScan();
            // The action is the failure message, so a failing run names which broadcast started no
            // scan.
            assertEquals(action, "[" + MusicGrabberService.SCAN_FINISHED + "]", library.scans.toString());
        }
    }

    @Test
    public void ejectingTheCardOfThePlayingTrackStopsPlaybackAndRescans() throws IOException {
        File card = ShadowEnvironment.addExternalDir("card");
        File song = library.audio(new File(card, "SD Album/sd.mp3"), LibraryFixture.tags("audio/mpeg", "From the card"), 10000);
        // Custom sources are switched on and the card is added as a source folder, so the library
        // lists its track.
        MDPlayerPreferences.saveMusicCustomSourcesEnabled(true);
        DatabaseUtils.addToSourceFolder(card.getPath());
        launch();
        library.device.tap("SD Album");
        library.device.tap("From the card");
        List<String> stops = new ArrayList<>();
        library.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stops.add(intent.getAction());
            }
        }, new IntentFilter(PlaybackService.ACTION_STOP));

        // The file and its folder are both removed, so the rescan finds nothing and the track
        // table ends up empty.
        assertTrue(song.delete() && song.getParentFile().delete());
        library.scans.clear();
        // The system hands it to the receivers the manifest declares for it (Robolectric's copies of
        // manifest filters drop their data schemes, so sendBroadcast would miss this one).
        Intent eject = new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(card));
        List<ResolveInfo> receivers = library.app.getPackageManager().queryBroadcastReceivers(eject, 0);
        assertEquals(ExternalMediaReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new ExternalMediaReceiver().onReceive(library.app, eject);
        library.awaitScan();

        assertEquals("[" + PlaybackService.ACTION_STOP + "]", stops.toString());
        assertEquals("[" + MusicGrabberService.SCAN_FINISHED + "]", library.scans.toString());
        assertEquals("[]", library.column("tracks", "title"));
    }
}
