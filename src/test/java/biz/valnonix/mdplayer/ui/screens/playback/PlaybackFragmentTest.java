/*
 * Tests the now-playing screen, using an "Album" folder built by open and played from its first
 * track. It covers the track texts, skip, pause and held-button seeking, dragging the seek bar,
 * shuffle, repeat and favorite icons, the queue and its return-to-current fab, the track info
 * panel, adding to a playlist, and menu navigation. The helpers read views by id name, resolve
 * icon resources to names, and place touches on the seek bar in window coordinates.
 */
package biz.valnonix.mdplayer.ui.screens.playback;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.List;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.Music;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.LauncherActivity;
import biz.valnonix.mdplayer.ui.screens.drivemode.DriveModePlaybackFragment;
import biz.valnonix.mdplayer.ui.screens.library.AddToPlayListFragment;
import biz.valnonix.mdplayer.ui.screens.library.main.LibraryMainViewFragment;
import biz.valnonix.mdplayer.ui.screens.preferences.AppInfoFragment;
import biz.valnonix.mdplayer.ui.screens.preferences.SettingsMainFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaybackFragmentTest {

    /**
     * One device per test. open launches the app through it, and service() reaches the
     * PlaybackService it runs.
     */
    private final Device device = new Device();

    /** An album of these titles, a minute long and ten seconds more each, played from the first. */
    private void open(String... titles) throws IOException {
        // File i+1 lasts 60000 + 10000*i ms. For example, i = 1 gives Album/02.mp3 at 70000 ms,
        // shown as 01:10.
        for (int i = 0; i < titles.length; i++) {
            Music.track(String.format("Album/%02d.mp3", i + 1), titles[i], "Artist", 60000 + 10000 * i);
        }
        MDPlayerPreferences.getFirstLaunch();
        MDPlayerPreferences.setUserAgreementAnswerReceived();
        device.launch(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        device.tap("Album");
        // With the file-name display option, rows show "01" rather than the first title, so the
        // tap has to use that text.
        boolean byName = MDPlayerPreferences.getTrackDisplayOption() == MDPlayerPreferences.TrackDisplayOption.filename;
        device.tap(byName ? "01" : titles[0]);
    }

    private Fragment screen() {
        return ((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private PlaybackService service() {
        return device.service(PlaybackService.class);
    }

    private String text(String id) {
        return ((TextView) device.find(id)).getText().toString();
    }

    private String image(String id) {
        // Maps the drawable back to the resource it was created from, then to that resource's
        // entry name, so icon states are compared by name.
        int res = shadowOf(((ImageView) device.find(id)).getDrawable()).getCreatedFromResId();
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(res);
    }

    /** A finger on the seek bar at this fraction of its track, in a gesture begun at downTime. */
    private void seekBar(int action, long downTime, float fraction) {
        SeekBar bar = (SeekBar) device.find("seek_bar_progress");
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // Window x of the bar plus its left padding, plus the fraction of the track between the
        // paddings. With 0.5 this is the middle of the track.
        float x = at[0] + bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // Sent to the root view so the touch is routed to the bar like a real one. Every event of
        // a gesture shares downTime; y is the bar's vertical middle.
        bar.getRootView().dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x,
                at[1] + bar.getHeight() / 2f, 0));
    }

    @Test
    public void nowPlayingShowsTheTrackAndItsButtonsSkipPauseAndSeek() throws IOException {
        open("Alpha", "Beta", "Gamma");
        assertTrue(screen() instanceof PlaybackFragment);
        assertEquals("Alpha", text("text_track_title"));
        assertEquals("Artist", text("text_track_artist"));
        // 60000 ms is shown as 01:00.
        assertEquals("01:00", text("tv_track_duration"));
        assertTrue(service().isPlaying());

        // Held for 0 ms, the button skips to the next track and playback continues.
        device.touch("btn_ffwd_playback_fragment", 0);
        assertEquals("Beta", text("text_track_title"));
        assertEquals("01:10", text("tv_track_duration"));
        assertTrue(service().isPlaying());
        device.touch("btn_rew_playback_fragment", 0);
        assertEquals("Alpha", text("text_track_title"));
        // The cover pager is cyclic: before the first track comes the last.
        device.touch("btn_rew_playback_fragment", 0);
        assertEquals("Gamma", text("text_track_title"));
        device.touch("btn_ffwd_playback_fragment", 0);
        assertEquals("Alpha", text("text_track_title"));

        device.tap("btn_pause_playback_fragment");
        assertFalse(service().isPlaying());
        device.tap("btn_pause_playback_fragment");
        assertTrue(service().isPlaying());

        int before = service().getCurrentPosition();
        // Held for 1500 ms, the button seeks forward instead of skipping.
        device.touch("btn_ffwd_playback_fragment", 1500);
        // Held: steps of two seconds and more on the same track.
        assertTrue(service().getCurrentPosition() - before > 5000);
        assertEquals("Alpha", text("text_track_title"));
        // The service's prepared track is still the playlist's current one, so the hold did not
        // change track.
        assertEquals(PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrackId(), service().getPreparedTrackInfo().getId());
    }

    @Test
    public void seekBarShowsTheTimeWhileDraggedAndSeeksWhereReleased() throws IOException {
        open("Alpha", "Beta");
        long down = SystemClock.uptimeMillis();
        // While the finger is down, the title field shows the dragged-to time (half of 60 s is
        // 00:30) and the artist field shows the length.
        seekBar(MotionEvent.ACTION_DOWN, down, 0.25f);
        seekBar(MotionEvent.ACTION_MOVE, down, 0.5f);
        assertEquals("00:30", text("text_track_title"));
        assertEquals("01:00", text("text_track_artist"));

        // After release, title and artist come back. The position lies from 30000 up to 40000 ms
        // because playback goes on after the seek; on failure the message gives the position.
        seekBar(MotionEvent.ACTION_UP, down, 0.5f);
        device.settle();
        assertEquals("Alpha", text("text_track_title"));
        assertEquals("Artist", text("text_track_artist"));
        int position = service().getCurrentPosition();
        assertTrue(String.valueOf(position), position >= 30000 && position < 40000);
    }

    @Test
    public void withTheFileNameOptionTheScreenShowsNameBitrateAndCodec() throws IOException {
        MDPlayerPreferences.saveTrackDisplayOption(MDPlayerPreferences.TrackDisplayOption.filename);
        open("Alpha");
        // The name of Album/01.mp3 without its extension, with bitrate and codec on the second
        // line.
        assertEquals("01", text("text_track_title"));
        assertEquals("128 kbps mp3", text("text_track_artist"));
    }

    @Test
    public void shuffleRepeatAndFavoriteShowTheirState() throws IOException {
        open("Alpha", "Beta");
        assertEquals("btn_shuffle_off", image("btn_shuffle_playback_fragment"));
        device.tap("btn_shuffle_playback_fragment");
        assertTrue(MDPlayerPreferences.getShuffleEnabled());
        assertEquals("btn_shuffle_on", image("btn_shuffle_playback_fragment"));

        // Each tap moves loop mode m to (m+1) % 3, starting at 0: taps give 1 with btn_repeat_all,
        // 2 with btn_repeat_one, then 0 with btn_repeat_off.
        String[] repeat = {"btn_repeat_all", "btn_repeat_one", "btn_repeat_off"};
        for (int mode = 0; mode < repeat.length; mode++) {
            device.tap("btn_repeat_playback_fragment");
            assertEquals(repeat[mode], image("btn_repeat_playback_fragment"));
            assertEquals((mode + 1) % 3, PlaybackManager.getInstance().getCurrentPlaybackList().getLoopMode());
        }

        device.tap("btn_favorite_playback_fragment");
        assertEquals("btn_favor_on", image("btn_favorite_playback_fragment"));
        // The favorite tap sets the flag on the service's prepared track as well as on the icon.
        assertTrue(service().getPreparedTrackInfo().isFavorite());
    }

    @Test
    public void queueRowsPlayTheirTrackAndTheButtonBringsBackTheCurrentOne() throws IOException {
        // Twelve rows, T01 to T12, so scrolling to the end takes the current row off screen.
        String[] titles = new String[12];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = String.format("T%02d", i + 1);
        }
        open(titles);
        View fab = device.top().findViewById(R.id.fab);
        // While the current row is visible, the fab is gone.
        assertEquals(View.GONE, fab.getVisibility());

        device.tap("T02");
        assertEquals("T02", text("text_track_title"));
        assertTrue(service().isPlaying());
        // Tapping a queue row plays it; play position is zero-based, so T02 is 1.
        assertEquals(1, PlaybackManager.getInstance().getCurrentPlaybackList().getPlayPos());

        RecyclerView list = device.top().findViewById(android.R.id.list);
        list.scrollToPosition(titles.length - 1);
        device.settle();
        assertEquals(View.VISIBLE, fab.getVisibility());
        // Untinted, the placeholder icon shows its word.
        assertNull(((ImageView) fab).getImageTintList());

        // The fab scrolls back to the current row at adapter position 1 and hides itself again.
        device.tap("fab");
        RecyclerView.ViewHolder current = list.findViewHolderForAdapterPosition(1);
        assertTrue(current != null && current.itemView.isShown());
        assertEquals(View.GONE, fab.getVisibility());
    }

    @Test
    public void trackInfoPanelShowsTheTagsOfThePlayingTrack() throws IOException {
        open("Alpha");
        device.tap("action_open_track_info");
        List<String> shown = device.texts();
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Title: Alpha", "Artist: Artist",
                "Album: Album", "Length: 01:00 (60 s)")));
        // While the tags are shown, the player_info_track view is hidden; a second tap restores it
        // and removes the tags.
        assertEquals(View.GONE, device.top().findViewById(R.id.player_info_track).getVisibility());

        device.tap("action_open_track_info");
        assertEquals(View.VISIBLE, device.top().findViewById(R.id.player_info_track).getVisibility());
        assertFalse(device.texts().contains("Title: Alpha"));
    }

    @Test
    public void plusAddsThePlayingTrackToAPlaylistAndThenShowsItIsInOne() throws IOException {
        open("Alpha", "Beta");
        assertEquals("btn_plus_off", image("btn_add_to_playlist_playback_fragment"));
        device.tap("btn_add_to_playlist_playback_fragment");
        assertTrue(screen() instanceof AddToPlayListFragment);

        device.tap("New playlist");
        ((EditText) device.find("dialog_edit")).setText("Mine");
        device.tap("Save");
        assertTrue(screen() instanceof PlaybackFragment);
        // After saving, the screen returns to PlaybackFragment, and the playing track is found in
        // a custom playlist, which switches the icon to btn_plus_on.
        assertTrue(DatabaseUtils.customPlaylistContainsTrack(service().getPreparedTrackInfo().getId()));
        assertEquals("btn_plus_on", image("btn_add_to_playlist_playback_fragment"));
    }

    @Test
    public void menuBackAndCloseLeadToTheOtherScreens() throws IOException {
        open("Alpha");
        device.tap("More options");
        device.tap("Settings");
        assertTrue(screen() instanceof SettingsMainFragment);
        // Back from Settings returns to the playback screen.
        device.back();
        assertTrue(screen() instanceof PlaybackFragment);
        device.tap("More options");
        device.tap("About");
        assertTrue(screen() instanceof AppInfoFragment);
        device.back();
        device.tap("More options");
        device.tap("Music library");
        assertTrue(screen() instanceof LibraryMainViewFragment);

        // The mini control opens the playback screen over the library; both back and Navigate up
        // return to the library.
        device.tap("mini_playback_control_container");
        assertTrue(screen() instanceof PlaybackFragment);
        device.back();
        assertTrue(screen() instanceof LibraryMainViewFragment);
        device.tap("mini_playback_control_container");
        device.tap("Navigate up");
        assertTrue(screen() instanceof LibraryMainViewFragment);

        device.tap("mini_playback_control_container");
        device.tap("More options");
        device.tap("Drive mode");
        assertTrue(screen() instanceof DriveModePlaybackFragment);
        // Drive mode replaces the screen and stores the preference as on.
        assertTrue(MDPlayerPreferences.getDriveModeOn());
    }
}
