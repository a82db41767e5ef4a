/*
 * Exercises PlaybackService through intents, direct method calls, focus changes, headset
 * broadcasts and rescans, using the three-track album laid in setup. Most tests start the service
 * on the all-music queue and read the current title, the play state, the position, the
 * notification and toasts after the device settles or advances. A few tests stop the service and
 * start it again to check saved state and saved effects. PlaybackManager is a singleton the
 * service and tests share; the restart test clears it by reflection so a fresh queue gets built.
 */
package biz.valnonix.mdplayer.playback;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import static biz.valnonix.mdplayer.playback.ServiceHost.current;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    /**
     * Every test creates its service through this host; the field keeps the latest one.
     */
    private final ServiceHost host = new ServiceHost();
    private PlaybackService service;

    @Before
    public void layAnAlbum() throws Exception {
        // The album holds Alpha, Bravo and Charlie, each 60 s long.
        ServiceHost.album();
    }

    /**
     * Starts the service and plays the all-music queue from its first track.
     */
    private void startAndPlayAll() {
        service = host.start();
        host.play(TrackListsManager.getAllMusicTrackList());
    }

    /**
     * The flag tells actions such as next whether playback should go on afterwards.
     */
    private void send(String action, boolean playing) {
        host.send(new Intent(action).putExtra(PlaybackService.EXTRA_START_PLAYBACK, playing));
    }

    @Test
    public void aListStartsPlayingFromItsFirstTrack() {
        startAndPlayAll();

        assertTrue(service.isPlaying());
        assertEquals("Alpha", current());
        assertEquals("Alpha", service.getPreparedTrackInfo().getTitle());
    }

    @Test
    public void anEmptyOrUnplayableListSaysSoAndPlaysNothing() {
        service = host.start();
        // Favorites is empty, so the service shows a toast instead of playing.
        host.play(TrackListsManager.getFavoritesTrackList());
        assertFalse(service.isPlaying());
        assertEquals("The playlist is empty", ShadowToast.getTextOfLatestToast());

        // With Alpha damaged, the first track of all music cannot be opened.
        ServiceHost.damage(ServiceHost.file("Album/1.mp3"));
        host.play(TrackListsManager.getAllMusicTrackList());
        assertFalse(service.isPlaying());
        assertEquals("Cannot play this track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playPausePlayAndStop() {
        startAndPlayAll();
        // The position after 5 s of play; pause keeps it.
        host.device.advance(5000);

        send(PlaybackService.ACTION_PLAY_PAUSE_LEAVE_FOREGROUND, false);
        assertFalse(service.isPlaying());
        assertEquals(5000, service.getCurrentPosition());
        // A pause from this action keeps the notification.
        assertNotNull(host.notification());

        send(PlaybackService.ACTION_PLAY_PAUSE_LEAVE_FOREGROUND, false);
        assertTrue(service.isPlaying());

        // Stop resets the position to 0 and removes the notification.
        send(PlaybackService.ACTION_STOP, false);
        assertFalse(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());
        assertNull(host.notification());

        // The drive mode's toggle takes the notification away on pause.
        send("biz.valnonix.mdplayer.PLAY", false);
        assertTrue(service.isPlaying());
        send("biz.valnonix.mdplayer.PLAY_PAUSE_STOP_FOREGROUND", false);
        assertFalse(service.isPlaying());
        assertNull(host.notification());
    }

    @Test
    public void nextAndPreviousWrapAndSkipWhatCannotBePlayed() throws Exception {
        // Bravo cannot be opened, so going next from Alpha skips to Charlie and shows a toast.
        ServiceHost.damage(ServiceHost.file("Album/2.mp3"));
        startAndPlayAll();

        send(PlaybackService.ACTION_NEXT, true);
        assertEquals("Charlie", current());
        assertTrue(service.isPlaying());
        assertEquals("Cannot open the next track", ShadowToast.getTextOfLatestToast());

        // Next from the last track wraps to the first.
        send(PlaybackService.ACTION_NEXT, true);
        assertEquals("Alpha", current());

        // Previous from the first track wraps to the last.
        send(PlaybackService.ACTION_PREVIOUS, true);
        assertEquals("Charlie", current());

        // Previous from Charlie skips the damaged Bravo and lands on Alpha.
        send(PlaybackService.ACTION_PREVIOUS, true);
        assertEquals("Alpha", current());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfTheQueueFollowsTheRepeatMode() {
        startAndPlayAll();
        // Jumps to Charlie, the last track.
        host.send(new Intent(PlaybackService.ACTION_TO_PLAY_POS).putExtra(PlaybackService.EXTRA_POS, 2));

        // 61 s runs past Charlie's 60 s end; with repeat off, playback stops there and the
        // notification goes away.
        host.device.advance(61000);
        assertEquals("Charlie", current());
        assertFalse(service.isPlaying());
        assertNull(host.notification());

        // One toggle from off gives repeat all, so the end of Charlie wraps to Alpha.
        service.toggleRepeat();
        send(PlaybackService.ACTION_PLAY_PAUSE_LEAVE_FOREGROUND, false);
        host.device.advance(61000);
        assertEquals("Alpha", current());
        assertTrue(service.isPlaying());

        // A second toggle gives repeat one: after 61 s Alpha has restarted and is about 1 s in,
        // under 5000.
        service.toggleRepeat();
        host.device.advance(61000);
        assertEquals("Alpha", current());
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 5000);
    }

    @Test
    public void jumpToAPositionPlaysOnlyIfPlayingOrAsked() {
        startAndPlayAll();
        send(PlaybackService.ACTION_PLAY_PAUSE_LEAVE_FOREGROUND, false);

        // While paused, a jump without the flag only prepares the track.
        host.send(new Intent(PlaybackService.ACTION_TO_PLAY_POS).putExtra(PlaybackService.EXTRA_POS, 1));
        assertEquals("Bravo", current());
        assertFalse(service.isPlaying());

        // The flag makes the jump play even from a pause.
        host.send(new Intent(PlaybackService.ACTION_TO_PLAY_POS).putExtra(PlaybackService.EXTRA_POS, 2)
                .putExtra(PlaybackService.EXTRA_START_PLAYBACK, true));
        assertEquals("Charlie", service.getPreparedTrackInfo().getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aNewStartPreparesTheSavedQueueWhereItStopped() {
        // Builds a state to restore: shuffled order, a next, repeat all, 5 s played, then paused.
        startAndPlayAll();
        service.toggleShuffle();
        send(PlaybackService.ACTION_NEXT, true);
        service.toggleRepeat();
        host.device.advance(5000);
        send(PlaybackService.ACTION_PLAY_PAUSE_LEAVE_FOREGROUND, false);
        String track = current();
        List<Pair<Integer, Long>> order = new ArrayList<>(PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentPlayList());

        // The process ends; the next start makes a new service and queue.
        service.stopSelf();
        host.device.settle();
        // Clears the singleton by reflection so the new start has to rebuild the queue from the
        // saved state.
        ServiceHost.set(PlaybackManager.class, null, "sInstance", null);
        PlaybackService restarted = host.start();

        assertNotSame(service, restarted);
        assertTrue(restarted.isPrepared());
        assertFalse(restarted.isPlaying());
        assertEquals(track, current());
        assertEquals(track, restarted.getPreparedTrackInfo().getTitle());
        // The position saved at pause, 5000, comes back.
        assertEquals(5000, restarted.getCurrentPosition());
        assertEquals(order, PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentPlayList());
        assertEquals(AbstractPlaybackList.LOOP_ALL, PlaybackManager.getInstance().getCurrentPlaybackList().getLoopMode());
    }

    @Test
    public void theStateIsSavedOnTrackChangeAndPause() {
        startAndPlayAll();
        send(PlaybackService.ACTION_NEXT, true);
        // Moving to the next track saves its ID and the list type.
        assertEquals(service.getPreparedTrackInfo().getId(), PlaybackStateSaver.getTrackId());
        assertEquals(TrackList.Type.ALL_MUSIC, PlaybackStateSaver.getTrackList().getType());

        host.device.advance(3000);
        service.toggleRepeat();
        send(PlaybackService.ACTION_PLAY_PAUSE_LEAVE_FOREGROUND, false);
        // Pausing after 3000 ms of play saves that position and the loop mode just set.
        assertEquals(3000, PlaybackStateSaver.getPlaybackPosition());
        assertEquals(AbstractPlaybackList.LOOP_ALL, PlaybackStateSaver.getLoopMode());
    }

    @Test
    public void favoriteRepeatAndShuffleToggle() {
        startAndPlayAll();
        send(PlaybackService.ACTION_NEXT, true);

        // Marks Bravo, the current track, as a favorite.
        service.toggleFavorite();
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertTrue(DatabaseUtils.getTrackInfoFromTracksTable(service.getPreparedTrackInfo().getId()).isFavorite());

        // Repeat cycles off, all, one, off, with a toast for each.
        service.toggleRepeat();
        assertEquals("Repeat all", ShadowToast.getTextOfLatestToast());
        service.toggleRepeat();
        assertEquals("Repeat one", ShadowToast.getTextOfLatestToast());
        service.toggleRepeat();
        assertEquals("Repeat off", ShadowToast.getTextOfLatestToast());

        List<Pair<Integer, Long>> original = new ArrayList<>(PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentPlayList());
        service.toggleShuffle();
        List<Pair<Integer, Long>> shuffled = PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentPlayList();
        assertTrue(MDPlayerPreferences.getShuffleEnabled());
        // Shuffle puts the current track, Bravo at index 1 of the original order, first, and keeps
        // all three tracks.
        assertEquals(original.get(1), shuffled.get(0));
        assertTrue(shuffled.containsAll(original) && shuffled.size() == 3);
        assertEquals("Bravo", current());
        // The last broadcast tells listeners the queue changed.
        assertEquals(PlaybackService.PLAYBACK_QUEUE_CHANGED, shadowOf(host.app).getBroadcastIntents().get(
                shadowOf(host.app).getBroadcastIntents().size() - 1).getAction());

        service.toggleShuffle();
        // Turning shuffle off restores the original order, with Bravo back at position 1.
        assertEquals(original, PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentPlayList());
        assertEquals(1, PlaybackManager.getInstance().getCurrentPlaybackList().getPlayPos());
    }

    @Test
    public void seekAndHoldToSeekStepFurtherTheLongerTheHold() {
        startAndPlayAll();
        // Settling lets the seek finish before the position is read.
        service.seekTo(20000);
        host.device.settle();
        assertEquals(20000, service.getCurrentPosition());

        // Holding the forward button calls fastForward every 300 ms: steps of 0, 2 and 4 s.
        int[] steps = new int[3];
        for (int i = 0; i < 3; i++) {
            int before = service.getCurrentPosition();
            service.fastForward();
            host.device.advance(100);
            // Subtracting the 100 ms played after each call leaves only the jump the call made.
            steps[i] = service.getCurrentPosition() - before - 100;
        }
        assertArrayEquals(new int[] {0, 2000, 4000}, steps);

        // Released for more than half a second, the steps start again from 0.
        host.device.advance(1000);
        int before = service.getCurrentPosition();
        service.rewind();
        host.device.advance(100);
        service.rewind();
        host.device.advance(100);
        // The first rewind jumps 0 and the second 2000 ms back, with 200 ms played in between.
        assertEquals(before + 200 - 2000, service.getCurrentPosition());
        // Rewinding stays within the current track.
        assertEquals("Alpha", current());
    }

    @Test
    public void audioFocusLossPausesOrDucksAndItsReturnResumes() {
        startAndPlayAll();
        // The private player is read by reflection so its volume can be checked through its
        // shadow.
        MediaPlayer player = (MediaPlayer) ServiceHost.get(PlaybackService.class, service, "mCustomPlayer");

        // A transient loss pauses but keeps the notification, and regaining focus resumes at full
        // volume.
        host.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        assertNotNull(host.notification());
        host.focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertTrue(shadowOf(player).getLeftVolume() >= 1f);

        host.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        // A duckable loss keeps playing at a volume of 0.2.
        assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0.001f);
        host.focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(shadowOf(player).getLeftVolume() >= 1f);

        // A permanent loss pauses and removes the notification, and a later gain does not resume.
        host.focus(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());
        assertNull(host.notification());
        host.focus(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
    }

    @Test
    public void theSoundEffectsComeBackAsSaved() {
        MDPlayerPreferences.saveEqualizerOn(true);
        // Band levels band1 to band5 are expected at band indices 0 to 4: index 0 is 300 and index
        // 2 is -200.
        MDPlayerPreferences.saveEqualizerCurrentSettings("Equalizer;curPreset=-1;numBands=5;band1Level=300;band2Level=0;band3Level=-200;band4Level=0;band5Level=100");
        MDPlayerPreferences.saveTuneOn(true);
        MDPlayerPreferences.saveBassBoostSettings("BassBoost;strength=500");
        MDPlayerPreferences.saveVirtualizerSettings("Virtualizer;strength=300");
        service = host.start();

        assertTrue(service.getEqualizer().getEnabled());
        assertEquals(300, service.getEqualizer().getBandLevel((short) 0));
        assertEquals(-200, service.getEqualizer().getBandLevel((short) 2));
        assertTrue(service.getBassBoost().getEnabled());
        assertEquals(500, service.getBassBoost().getRoundedStrength());
        assertTrue(service.getVirtualizer().getEnabled());
        assertEquals(300, service.getVirtualizer().getRoundedStrength());
    }

    @Test
    public void switchedOffEffectsStayOff() {
        // Settings saved without the on flags give effects that are disabled but still hold the
        // saved levels.
        MDPlayerPreferences.saveEqualizerCurrentSettings("Equalizer;curPreset=-1;numBands=5;band1Level=300;band2Level=0;band3Level=-200;band4Level=0;band5Level=100");
        MDPlayerPreferences.saveBassBoostSettings("BassBoost;strength=500");
        service = host.start();

        assertFalse(service.getEqualizer().getEnabled());
        assertEquals(300, service.getEqualizer().getBandLevel((short) 0));
        assertFalse(service.getBassBoost().getEnabled());
        assertFalse(service.getVirtualizer().getEnabled());
    }

    @Test
    public void aDeletedFileLeavesTheQueueAnAddedOneJoinsItAndTheCurrentTrackStays() throws Exception {
        startAndPlayAll();
        send(PlaybackService.ACTION_NEXT, true);

        // Deletes Alpha while Bravo plays, then waits until the host's scan count changes.
        assertTrue(ServiceHost.file("Album/1.mp3").delete());
        int scans = host.scans();
        MusicGrabberService.startScan();
        while (host.scans() == scans) {
            host.device.settle();
        }

        AbstractPlaybackList queue = PlaybackManager.getInstance().getCurrentPlaybackList();
        // With Alpha gone, the queue holds two tracks and Bravo moves to position 0 while still
        // playing.
        assertEquals(2, queue.getCurrentPlayList().size());
        assertEquals(0, queue.getPlayPos());
        assertEquals("Bravo", current());
        assertTrue(service.isPlaying());
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(intent -> PlaybackService.DATABASE_TRACKS_DELETED.equals(intent.getAction())));

        // A new file adds Delta; after the rescan the queue has three tracks and Bravo stays at
        // position 0.
        ServiceHost.track("Album/4.mp3", "Delta", "Artist", "Album", "Rock");
        scans = host.scans();
        MusicGrabberService.startScan();
        while (host.scans() == scans) {
            host.device.settle();
        }
        queue = PlaybackManager.getInstance().getCurrentPlaybackList();
        assertEquals(3, queue.getCurrentPlayList().size());
        assertEquals("Bravo", current());
        assertEquals(0, queue.getPlayPos());
    }

    @Test
    public void removingTheTaskStopsAndReleasesTheService() {
        startAndPlayAll();

        // Called directly, as when the task is swiped away.
        service.onTaskRemoved(new Intent());
        host.device.settle();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(host.notification());
        assertFalse(service.isPrepared());
        // The media session is released along with the player.
        assertNull(ServiceHost.session(service));
    }

    @Test
    public void theScreenLeavingWhilePausedReleasesThePlayerAndItsReturnPreparesItAgain() {
        startAndPlayAll();
        // Launching the main screen first puts it in front while the player pauses.
        host.device.launch(new Intent(host.app, MainFragmentHolderActivity.class));
        send(PlaybackService.ACTION_PLAY_PAUSE_LEAVE_FOREGROUND, false);

        // Finishing the screen while paused releases the player.
        host.device.top().finish();
        host.device.settle();
        assertFalse(service.isPrepared());

        // Bringing the screen back prepares the same track again.
        host.device.launch(new Intent(host.app, MainFragmentHolderActivity.class));
        assertTrue(service.isPrepared());
        assertEquals("Alpha", service.getPreparedTrackInfo().getTitle());
    }

    /**
     * The extra "state" is 1 for a headset plugged in and 0 for unplugged. A sticky broadcast also
     * reaches a receiver registered later.
     */
    private void headset(int state) {
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        host.device.settle();
    }

    @Test
    public void byDefaultPluggingAHeadsetPausesAndUnpluggingDoesNothing() {
        startAndPlayAll();

        // By default, plugging in pauses and keeps the notification.
        headset(1);
        assertFalse(service.isPlaying());
        assertNotNull(host.notification());

        // Resumed first, so the test can check that unplugging leaves playback running.
        send(PlaybackService.ACTION_PLAY_PAUSE_LEAVE_FOREGROUND, false);
        headset(0);
        assertTrue(service.isPlaying());
    }

    @Test
    public void withResumeAPlugInPlaysAfterTwoSecondsAndUnplugPauses() {
        MDPlayerPreferences.saveHeadphonesPlugInAction(MDPlayerPreferences.HeadphonesPlugInAction.RESUME);
        startAndPlayAll();
        send(PlaybackService.ACTION_PLAY_PAUSE_LEAVE_FOREGROUND, false);

        // The resume waits between 1.5 and 2.5 s after the plug: not playing at 1500 ms, playing
        // at 2500 ms.
        headset(1);
        host.device.advance(1500);
        assertFalse(service.isPlaying());
        host.device.advance(1000);
        assertTrue(service.isPlaying());

        // With resume set, unplugging pauses.
        headset(0);
        assertFalse(service.isPlaying());
    }

    @Test
    public void afterAFocusPauseAndItsReturnAPlugInResumesAgain() {
        MDPlayerPreferences.saveHeadphonesPlugInAction(MDPlayerPreferences.HeadphonesPlugInAction.RESUME);
        startAndPlayAll();
        // A focus pause and its return come before the manual pause; the plug-in still resumes
        // afterwards.
        host.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.focus(AudioManager.AUDIOFOCUS_GAIN);
        send(PlaybackService.ACTION_PLAY_PAUSE_LEAVE_FOREGROUND, false);

        headset(1);
        host.device.advance(2500);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theHeadsetStateGivenAtRegistrationIsNoPlugIn() {
        MDPlayerPreferences.saveHeadphonesPlugInAction(MDPlayerPreferences.HeadphonesPlugInAction.RESUME);
        startAndPlayAll();
        send(PlaybackService.ACTION_PLAY_PAUSE_LEAVE_FOREGROUND, false);
        service.stopSelf();
        host.device.settle();

        // The sticky plug is already there when the new service registers, so it arrives at once.
        // The test expects it not to count as a plug-in: after 3 s the track is prepared but not
        // playing.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        service = host.start();
        host.device.advance(3000);
        assertTrue(service.isPrepared());
        assertFalse(service.isPlaying());
    }
}
