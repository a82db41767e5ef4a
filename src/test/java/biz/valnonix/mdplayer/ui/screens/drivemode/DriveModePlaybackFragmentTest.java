/*
 * Exercises drive mode's playback screen: entering it from the playback menu, its one-time tips
 * dialog, and gestures on the cover image. It also covers the held seek buttons, the shuffle and
 * repeat buttons and the keep-screen-on action. enterDriveMode is shared with the drive-mode
 * library test and leaves the first of three Road tracks playing with the tips dialog open.
 * Gestures go through Device.step strings such as "touch:id", "touch:id:1500", "swipe:left:id" and
 * "wait:1000".
 */
package biz.valnonix.mdplayer.ui.screens.drivemode;

import android.graphics.drawable.Drawable;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.TestLibrary;
import biz.valnonix.mdplayer.playback.AbstractPlaybackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.LauncherActivityTest;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.playback.PlaybackFragment;

import static biz.valnonix.mdplayer.ui.screens.LauncherActivityTest.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DriveModePlaybackFragmentTest {

    static final String TIP = "Swipe down to open the library";
    private static final String COVER = "image_track_cover_playback_fragment";

    private final Device device = new Device();

    /** Three tracks in a folder, the first one playing, drive mode chosen from the playback menu. */
    static void enterDriveMode(Device device) throws IOException {
        TestLibrary.song("Road/1.mp3", "Alpha", "Band", "Rock", 60000);
        TestLibrary.song("Road/2.mp3", "Beta", "Band", "Rock", 60000);
        TestLibrary.song("Road/3.mp3", "Gamma", "Band", "Rock", 60000);
        // Consent is marked answered, so the launcher goes straight to the library.
        MDPlayerPreferences.getFirstLaunch();
        MDPlayerPreferences.setUserAgreementAnswerReceived();
        device.launch(LauncherActivityTest.launcher());
        device.tap("Road");
        device.tap("Alpha");
        device.tap("More options");
        device.tap("Drive mode");
    }

    /**
     * Looked up on every call, since the top activity can change between steps.
     */
    private PlaybackService service() {
        return ((MainFragmentHolderActivity) device.top()).getPlaybackService();
    }

    /**
     * Drawables loaded from the same resource share one ConstantState, so assertSame checks that
     * the shown image comes from the expected resource without comparing pixels.
     */
    private void assertImage(int drawable, Drawable shown) {
        assertSame(ContextCompat.getDrawable(device.top(), drawable).getConstantState(), shown.getConstantState());
    }

    @Test
    public void playbackMenuEntersDriveModeShowsTipsOnceAndCloseLeavesIt() throws IOException {
        enterDriveMode(device);
        assertTrue(MDPlayerPreferences.getDriveModeOn());
        assertTrue(root(device) instanceof DriveModePlaybackFragment);
        assertTrue(LauncherActivityTest.analytics().contains("Event: drive_mode_entered Bundle[{}]"));
        assertTrue(device.texts().contains(TIP));
        // OK hides the tips; the Tips action brings them back on demand.
        device.tap("OK");
        assertFalse(device.texts().contains(TIP));
        device.tap("Tips");
        assertTrue(device.texts().contains(TIP));
        device.tap("OK");

        device.top().finish();
        device.settle();
        // After the activity is finished, a new launch returns straight to drive mode and does not
        // show the tips again.
        device.launch(LauncherActivityTest.launcher());
        assertTrue(root(device) instanceof DriveModePlaybackFragment);
        assertFalse(device.texts().contains(TIP));

        // Close here leaves drive mode for the normal PlaybackFragment.
        device.tap("Close");
        assertFalse(MDPlayerPreferences.getDriveModeOn());
        assertTrue(root(device) instanceof PlaybackFragment);
    }

    @Test
    public void coverTapPlaysAndPausesSwipesChangeTrackSwipeDownOpensTheLibrary() throws IOException {
        enterDriveMode(device);
        device.tap("OK");
        ImageButton playPause = (ImageButton) device.find("btn_pause_playback_fragment");
        assertTrue(service().isPlaying());
        assertImage(R.drawable.btn_pause, playPause.getBackground());

        // Each touch on the cover toggles play and pause, and the button's background follows.
        device.step("touch:" + COVER);
        assertFalse(service().isPlaying());
        assertImage(R.drawable.btn_play, playPause.getBackground());
        device.step("touch:" + COVER);
        assertTrue(service().isPlaying());

        // The track changes once the pager has settled and stayed 200 ms on the new page.
        device.step("swipe:left:" + COVER);
        device.step("wait:1000");
        assertTrue(device.texts().contains("Band - Beta"));
        device.step("swipe:right:" + COVER);
        device.step("wait:1000");
        assertTrue(device.texts().contains("Band - Alpha"));
        // A short touch on fast-forward moves to the next track, which needs only a shorter wait.
        device.step("touch:btn_ffwd_playback_fragment");
        device.step("wait:300");
        assertTrue(device.texts().contains("Band - Beta"));

        // Swiping down opens the drive-mode library.
        device.step("swipe:down:" + COVER);
        assertTrue(root(device) instanceof DriveModeLibraryMainViewFragment);
    }

    @Test
    public void holdSeeksAndButtonsSetShuffleRepeatAndScreenOn() throws IOException {
        enterDriveMode(device);
        device.tap("OK");
        // Pauses first, so the position changes only through seeking.
        device.step("touch:" + COVER);
        int paused = service().getCurrentPosition();

        // Holding fast-forward for 1500 must move the position more than 3000 ms ahead.
        device.step("touch:btn_ffwd_playback_fragment:1500");
        int forward = service().getCurrentPosition();
        assertTrue(forward > paused + 3000);
        TextView time = (TextView) device.find("text_time_current");
        // Shows the position as mm:ss over the 01:00 length of a 60000 ms track; for example,
        // forward = 4500 gives "00:04/01:00".
        assertEquals(String.format("%02d:%02d/01:00", forward / 60000, forward / 1000 % 60), time.getText().toString());
        device.step("touch:btn_rew_playback_fragment:1500");
        assertTrue(service().getCurrentPosition() < forward);

        // The shuffle button stores the preference and swaps its icon; one repeat press sets
        // LOOP_ALL.
        device.tap("btn_shuffle_playback_fragment");
        assertTrue(MDPlayerPreferences.getShuffleEnabled());
        assertImage(R.drawable.btn_shuffle_on, ((ImageButton) device.find("btn_shuffle_playback_fragment")).getDrawable());
        device.tap("btn_repeat_playback_fragment");
        assertEquals(AbstractPlaybackList.LOOP_ALL, PlaybackManager.getInstance().getCurrentPlaybackList().getLoopMode());
        assertImage(R.drawable.btn_repeat_all, ((ImageButton) device.find("btn_repeat_playback_fragment")).getDrawable());

        // The first tap stores the preference, shows a toast and sets the window flag; the second
        // tap clears the flag.
        device.tap("action_keep_screen");
        assertTrue(MDPlayerPreferences.getDriveModeKeepScreenOn());
        assertEquals("Screen stays on", ShadowToast.getTextOfLatestToast());
        int flags = device.top().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        device.tap("action_keep_screen");
        flags = device.top().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
