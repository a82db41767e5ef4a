/*
 * Tests the rule that a play counts once the time actually spent playing reaches half the track.
 * The count then feeds the "Most played" list. One test drives the library screen and checks the
 * stored play counts. Another drives a CustomPlayer directly through pause, stop and resume, using
 * the play helper. A third writes counts straight into the tracks table through the content
 * resolver. RxJava's computation timers run on a TestScheduler the test advances, while I/O work
 * runs inline, so the timing is fully under test control.
 */
package biz.valnonix.mdplayer.playback;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.LibraryFixture;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.models.QueryParams;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A track played past its half counts as played; three plays make it one of the most played. */
@RunWith(RobolectricTestRunner.class)
public class CustomPlayerTest {

    /**
     * Provides the app, the fake device, the audio files and the database column reads for every
     * test.
     */
    private final LibraryFixture library = new LibraryFixture();
    /** The clock of the app's RxJava timers, moved by the test. */
    private final TestScheduler clock = new TestScheduler();
    /**
     * The first track's file; only the direct player test uses it, as its data source.
     */
    private File one;
    /**
     * Raised by the player's listener each time the player considers the track played.
     */
    private int played;

    @Before
    public void setUp() throws IOException {
        // Both tracks last 2000 ms, so half of a track is 1000 ms of playing.
        one = library.audio("Album/1.mp3", "audio/mpeg", "One", 2000);
        library.audio("Album/2.mp3", "audio/mpeg", "Two", 2000);
        // The permission is granted before launch, so the app can read the audio files when it
        // starts.
        shadowOf(library.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        library.launch();
        // From here on, computation timers fire only when the test advances the clock. The
        // trampoline scheduler runs I/O work on the calling thread, so it has finished by the time
        // the next line runs.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // Puts the default schedulers back so the next test does not inherit the test clock.
        RxJavaPlugins.reset();
    }

    @Test
    public void threePlaysPastHalfPutATrackInMostPlayed() {
        library.device.tap("Album");
        for (int i = 0; i < 3; i++) {
            library.device.tap("One");
            // 1100 ms is past the 1000 ms half of the 2000 ms track, so each of the three rounds
            // adds one play to "One".
            clock.advanceTimeBy(1100, TimeUnit.MILLISECONDS);
            library.device.settle();
            // Another track in between, as a tap on the track playing goes on with it.
            library.device.tap("Two");
        }
        // The clock never moves while "Two" plays, so its count stays at 0 while "One" reaches 3.
        assertEquals("[0, 3]", library.column("tracks", "number_of_playbacks"));

        // Going back to the library screen is where the "Most played" entry is expected to show
        // up.
        library.device.back();
        assertTrue(library.device.texts().toString(), library.device.texts().contains("Most played"));
    }

    @Test
    public void onlyTimePlayedPastHalfCounts() throws IOException {
        // A player on its own, without the service, so only its own timing decides when
        // onConsiderTrackPlayed fires.
        CustomPlayer player = new CustomPlayer();
        player.setOnConsiderTrackPlayedListener(() -> played++);
        player.setDataSource(one.getPath());
        player.prepare();
        player.start();
        // 600 of the 1000 ms needed are played before the pause.
        play(600);
        player.pause();
        // Paused, the time does not count; after the pause 400 ms of the 1000 are left.
        play(2000);
        assertEquals(0, played);
        player.start();
        // 600 + 399 = 999 ms, one short of the half.
        play(399);
        assertEquals(0, played);
        // The 1000th millisecond fires the listener exactly once.
        play(1);
        assertEquals(1, played);
        // Playing on past the half does not fire the listener a second time for the same play.
        play(600);
        assertEquals(1, played);
        // A stop starts the count again for the next play.
        player.stop();
        // Idling lets the stop settle before the next start.
        shadowOf(Looper.getMainLooper()).idle();
        player.start();
        play(1000);
        assertEquals(2, played);
        // Each pause counts the time played once: 300 and 300 more leave 400.
        player.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // Two rounds of start, 300 ms and pause add up to 600 ms, so the next start needs 400
        // more.
        for (int i = 0; i < 2; i++) {
            player.start();
            play(300);
            player.pause();
        }
        player.start();
        play(399);
        assertEquals(2, played);
        play(1);
        assertEquals(3, played);
        player.release();
    }

    @Test
    public void mostPlayedHoldsTracksPlayedThreeTimesOrMore() {
        // A count of 2 is below the threshold and a count of 3 meets it, so only "Two" should be
        // in the list.
        playCount("1.mp3", 2);
        playCount("2.mp3", 3);
        assertTrue(DatabaseUtils.hasMostPlayed());
        // Builds the same query the library uses for the most played list, with the saved sort
        // orders.
        QueryParams query = TrackListsManager.getQueryParamsTracksTable(TrackListsManager.getMostListeningTrackList(),
                SortStateSaver.getSortOrderTracks(), SortStateSaver.getSortOrderPlayList());
        try (Cursor cursor = library.app.getContentResolver().query(query.getContentUri(), query.getProjection(),
                query.getSelection(), query.getSelectionArgs(), query.getSortOrder())) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Two", cursor.getString(cursor.getColumnIndex("title")));
        }
        // Dropping "Two" to 2 plays leaves no track at 3 or more, so the list should be gone.
        playCount("2.mp3", 2);
        assertEquals(false, DatabaseUtils.hasMostPlayed());
    }

    /** Lets both clocks of the device run: the media player's and the RxJava timers'. */
    private void play(long millis) {
        // idleFor moves the main looper's clock, which the media player's position follows.
        // Advancing the test clock then fires the RxJava timers. The final idle runs whatever
        // those timers posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        clock.advanceTimeBy(millis, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the stored play count of the track whose file name matches, without playing it.
     */
    private void playCount(String name, int count) {
        ContentValues values = new ContentValues();
        values.put("number_of_playbacks", count);
        library.app.getContentResolver().update(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, values,
                "file_name = ?", new String[] {name});
    }
}
