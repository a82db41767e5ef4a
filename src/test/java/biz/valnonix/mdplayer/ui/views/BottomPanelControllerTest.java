/*
 * Robolectric tests of the panel at the bottom of the app's screens. Each test first adds two
 * tracks in one album, sets the user-agreement preference and starts LauncherActivity through a
 * Device helper. One test follows the mini player from hidden, through playing and pausing a
 * track, to opening PlaybackFragment. The other sends scan broadcasts and checks when the scan
 * progress appears and disappears.
 */
package biz.valnonix.mdplayer.ui.views;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.time.Duration;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.Music;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.LauncherActivity;
import biz.valnonix.mdplayer.ui.screens.playback.PlaybackFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give every test a 360 by 640 dp screen, so resources are chosen for that size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BottomPanelControllerTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Device.
     */
    private final Device device = new Device();

    @Before
    public void libraryWithOneAlbum() throws IOException {
        // The tests find these tracks on screen by the texts Album, Alpha and Artist given here.
        Music.track("Album/01.mp3", "Alpha", "Artist", 120000);
        Music.track("Album/02.mp3", "Beta", "Artist", 120000);
        MDPlayerPreferences.getFirstLaunch();
        MDPlayerPreferences.setUserAgreementAnswerReceived();
        device.launch(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
    }

    /**
     * Looks the id up in whatever device.top() returns at the time of the call, so a lookup after
     * navigation searches the new screen.
     */
    private View view(int id) {
        return device.top().findViewById(id);
    }

    private void broadcast(String action) {
        device.top().sendBroadcast(new Intent(action));
    }

    @Test
    public void miniPlayerShowsThePlayingTrackPausesItAndOpensThePlaybackScreen() {
        assertFalse(view(R.id.bottom_container).isShown());

        // Back is pressed before the panel checks, because the end of this test shows the panel
        // hidden while PlaybackFragment is in the container.
        device.tap("Album");
        device.tap("Alpha");
        device.back();
        assertTrue(view(R.id.bottom_container).isShown());
        assertTrue(device.texts().containsAll(java.util.Arrays.asList("Alpha", "Artist")));
        PlaybackService service = device.service(PlaybackService.class);
        assertTrue(service.isPlaying());

        // Here tap is given a resource entry name instead of a visible text.
        device.tap("btn_pause_mini_playback_control");
        assertFalse(service.isPlaying());
        ImageView button = (ImageView) view(R.id.btn_pause_mini_playback_control);
        // The drawable's source resource is compared with the src item of the
        // MediaButton.Play.Mini style. Index 0 of the TypedArray is android.R.attr.src, the only
        // attribute asked for, and 0 comes back if the style lacks it.
        int shown = shadowOf(button.getDrawable()).getCreatedFromResId();
        int play = device.top().obtainStyledAttributes(R.style.MediaButton_Play_Mini, new int[] {android.R.attr.src}).getResourceId(0, 0);
        assertEquals(play, shown);

        device.tap("mini_playback_control_container");
        assertTrue(((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof PlaybackFragment);
        assertFalse(view(R.id.bottom_container).isShown());
    }

    @Test
    public void aScanLongerThanAMomentShowsItsProgressUntilItEnds() {
        // Both views are fetched once, up front. isShown is true only when the view and every
        // ancestor are visible, so a shown scan view also means a shown panel.
        View panel = view(R.id.bottom_container);
        View scan = view(R.id.library_scan_progress_container);
        assertFalse(panel.isShown());

        broadcast("biz.valnonix.mdplayer.SCAN_IN_PROGRESS");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        broadcast("biz.valnonix.mdplayer.SCAN_IN_PROGRESS");
        // Worked timing: 250 ms have passed since the first report but only 150 since the second,
        // so the panel must still be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // Each progress report restarts the 200 ms wait.
        assertFalse(panel.isShown());
        device.advance(1000);
        assertTrue(scan.isShown());
        assertFalse(view(R.id.mini_playback_control_container).isShown());

        // With no track prepared, the end of the scan leaves no panel.
        broadcast("biz.valnonix.mdplayer.SCAN_FINISHED");
        device.advance(1000);
        assertFalse(panel.isShown());
    }
}
