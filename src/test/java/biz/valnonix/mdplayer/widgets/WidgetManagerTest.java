/*
 * Robolectric tests of the three playback widget sizes, run with the HostAppWidgetManager shadow.
 * A Launcher helper places each widget before the app is opened and reads back what it shows as an
 * ordered list of texts and <view: image> entries. One test checks the stopped look and then how
 * the widgets follow what the app plays. One drives the player through widget taps. One taps a
 * widget before openApp has run and expects LauncherActivity to start instead.
 */
package biz.valnonix.mdplayer.widgets;

import android.content.Intent;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.HostAppWidgetManager;
import biz.valnonix.mdplayer.host.Launcher;
import biz.valnonix.mdplayer.host.Music;
import biz.valnonix.mdplayer.playback.AbstractPlaybackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.LauncherActivity;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppWidgetManager.class)
public class WidgetManagerTest {

    private final Launcher launcher = new Launcher();
    private final Device device = new Device();
    /**
     * Widget ids returned by launcher.place; they are the handles passed to texts and tap for each
     * size.
     */
    private int small;
    private int medium;
    private int large;

    @Before
    public void placeWidgets() throws IOException {
        Music.track("Album/a.mp3", "Alpha", "Artist", 60000);
        Music.track("Album/b.mp3", "Beta", "Artist", 70000);
        // Placed before any app start, so the first test can read the widgets' initial state.
        small = launcher.place(PlaybackControlWidgetSmallProvider.class);
        medium = launcher.place(PlaybackControlWidgetMediumProvider.class);
        large = launcher.place(PlaybackControlWidgetLargeProvider.class);
    }

    /**
     * Same preparation and launch as the bottom panel tests; the last test here does not call it.
     */
    private void openApp() {
        MDPlayerPreferences.getFirstLaunch();
        MDPlayerPreferences.setUserAgreementAnswerReceived();
        device.launch(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
    }

    private PlaybackService service() {
        return device.service(PlaybackService.class);
    }

    /**
     * Reads the title from the PlaybackManager singleton, so the checks see the player's own state
     * rather than a widget's text.
     */
    private String currentTitle() {
        return PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrackInfo().getTitle();
    }

    @Test
    public void widgetsShowTheStoppedStateThenWhatThePlayerPlays() throws IOException {
        // assertEquals on lists pins both content and order, so a reordered layout fails here even
        // with the same entries.
        assertEquals(Arrays.asList("No track loaded", "<btn_prev_widget: as laid out>", "<btn_pause_widget: btn_play_notif>",
                "<btn_next_widget: as laid out>"), launcher.texts(small));
        // For the medium widget only the cover is checked; it shows the app logo where the large
        // widget shows the no-cover image.
        assertEquals("<image_track_cover_widget: fdb_ic_logo>", launcher.texts(medium).get(0));
        assertEquals(Arrays.asList("<image_track_cover_widget: muslib_ic_nocover_big_drawable>", "No track loaded",
                "<btn_shuffle_widget: btn_shuffle_off>", "<btn_prev_widget: as laid out>", "<btn_pause_widget: btn_play_notif>",
                "<btn_next_widget: as laid out>", "<btn_repeat_widget: btn_repeat_off>"), launcher.texts(large));

        // Set before openApp, and the cover entries below then become content URIs under the app's
        // file provider.
        Music.cover("Album");
        openApp();
        device.tap("Album");
        device.tap("Alpha");
        for (int widget : new int[] {small, medium, large}) {
            assertTrue(launcher.texts(widget).containsAll(Arrays.asList("Alpha", "<btn_pause_widget: btn_pause_notif>")));
        }
        // startsWith pins only the provider authority, leaving the rest of the URI free.
        assertTrue(launcher.texts(medium).get(0).startsWith("<image_track_cover_widget: content://biz.valnonix.mdplayer.fileprovider/"));
        assertTrue(launcher.texts(large).get(0).startsWith("<image_track_cover_widget: content://biz.valnonix.mdplayer.fileprovider/"));

        // One tap each moves repeat from off to all and shuffle from off to on, as the large
        // widget then shows.
        device.tap("btn_repeat_playback_fragment");
        device.tap("btn_shuffle_playback_fragment");
        assertTrue(launcher.texts(large).containsAll(Arrays.asList("Alpha", "<btn_shuffle_widget: btn_shuffle_on>",
                "<btn_repeat_widget: btn_repeat_all>")));

        // With the file-name option the title reads "Artist - Alpha". The check after the pause
        // tap sees both that title and the play icon.
        MDPlayerPreferences.saveTrackDisplayOption(MDPlayerPreferences.TrackDisplayOption.filename);
        device.tap("btn_pause_playback_fragment");
        assertEquals(Arrays.asList("Artist - Alpha", "<btn_prev_widget: as laid out>", "<btn_pause_widget: btn_play_notif>",
                "<btn_next_widget: as laid out>"), launcher.texts(small));
    }

    @Test
    public void buttonsDriveThePlayerStartingWithAllMusic() {
        openApp();
        device.back();
        // No playlist has been chosen yet, so the first widget tap must supply what plays; Alpha,
        // the first track, is what comes up.
        assertFalse(PlaybackManager.getInstance().wasPlaylistSelectedByUser());

        launcher.tap(small, "btn_pause_widget");
        // settle follows every widget tap before anything is checked.
        device.settle();
        assertTrue(service().isPlaying());
        assertEquals("Alpha", currentTitle());
        assertTrue(launcher.texts(large).containsAll(Arrays.asList("Alpha", "<btn_pause_widget: btn_pause_notif>")));

        // Next from the medium widget and previous from the large one act on the same list: Alpha,
        // Beta, then Alpha again.
        launcher.tap(medium, "btn_next_widget");
        device.settle();
        assertEquals("Beta", currentTitle());
        launcher.tap(large, "btn_prev_widget");
        device.settle();
        assertEquals("Alpha", currentTitle());

        launcher.tap(large, "btn_shuffle_widget");
        device.settle();
        launcher.tap(large, "btn_repeat_widget");
        device.settle();
        // Shuffle is read from preferences and repeat from the current playback list, the two
        // places these settings are kept.
        assertTrue(MDPlayerPreferences.getShuffleEnabled());
        assertEquals(AbstractPlaybackList.LOOP_ALL, PlaybackManager.getInstance().getCurrentPlaybackList().getLoopMode());
        List<String> shown = launcher.texts(large);
        // The list itself is the failure message, so a miss prints what the widget showed.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Alpha", "<btn_shuffle_widget: btn_shuffle_on>",
                "<btn_repeat_widget: btn_repeat_all>")));

        launcher.tap(medium, "btn_pause_widget");
        device.settle();
        assertFalse(service().isPlaying());
        // A pause tapped on the medium widget changes the small widget too.
        assertTrue(launcher.texts(small).contains("<btn_pause_widget: btn_play_notif>"));

        launcher.tap(large, "image_track_cover_widget");
        device.settle();
        assertTrue(device.top() instanceof MainFragmentHolderActivity);
        assertTrue(device.texts().contains("Alpha"));
    }

    @Test
    public void withoutStoragePermissionAButtonOpensTheAppInstead() {
        launcher.tap(small, "btn_pause_widget");
        device.settle();

        assertTrue(device.top() instanceof LauncherActivity);
        // Masking with FLAG_ACTIVITY_CLEAR_TASK keeps only that bit, so the equality holds only
        // when the starting intent set it, whatever other flags it carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, device.top().getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The widget keeps its stopped text, since nothing was played.
        assertEquals("No track loaded", launcher.texts(small).get(0));
    }
}
