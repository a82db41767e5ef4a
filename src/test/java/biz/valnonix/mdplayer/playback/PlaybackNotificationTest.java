/*
 * Checks the media notification PlaybackService shows while playing: its channel, its texts and
 * session token, its three actions and its content intent. It then checks that the actions drive
 * playback and that closing the notification keeps or releases the player depending on whether the
 * main screen is up. Each test starts the service on the album's all-music queue, sends intents or
 * fires the notification's pending intents, and settles the device before asserting.
 */
package biz.valnonix.mdplayer.playback;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import static biz.valnonix.mdplayer.playback.ServiceHost.current;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackNotificationTest {

    private final ServiceHost host = new ServiceHost();
    private PlaybackService service;

    @Before
    public void playAnAlbum() throws Exception {
        ServiceHost.album();
        service = host.start();
        host.play(TrackListsManager.getAllMusicTrackList());
    }

    @Test
    public void playingShowsAMediaNotificationOnTheMainChannel() {
        // Read while Alpha plays.
        Notification notification = host.notification();

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals("main", notification.getChannelId());
        assertEquals("Alpha", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // All three actions appear in the compact view.
        assertArrayEquals(new int[] {0, 1, 2}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertEquals("Previous", notification.actions[0].title);
        // While playing, the middle action shows the pause icon.
        assertEquals(R.drawable.btn_pause_notif, notification.actions[1].getIcon().getResId());
        assertEquals("Next", notification.actions[2].title);
        assertEquals(MainFragmentHolderActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Playing keeps the service in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void itsButtonsControlPlaybackAndPauseKeepsIt() throws Exception {
        // Actions are indexed 0 previous, 1 play/pause, 2 next.
        host.notification().actions[2].actionIntent.send();
        host.device.settle();
        assertEquals("Bravo", current());
        assertTrue(service.isPlaying());

        host.notification().actions[0].actionIntent.send();
        host.device.settle();
        assertEquals("Alpha", current());

        host.notification().actions[1].actionIntent.send();
        host.device.settle();
        assertFalse(service.isPlaying());
        // Once paused, the middle action shows the play icon.
        assertEquals(R.drawable.btn_play_notif, host.notification().actions[1].getIcon().getResId());

        host.send(new Intent(PlaybackService.ACTION_STOP));
        assertNull(host.notification());
    }

    @Test
    public void closingItReleasesThePlayerUnlessTheScreenIsBound() {
        // With the main screen up, closing the notification only pauses and keeps the track
        // prepared.
        host.device.launch(new Intent(host.app, MainFragmentHolderActivity.class));
        host.send(new Intent(PlaybackService.ACTION_CLOSE_NOTIFICATION));
        assertFalse(service.isPlaying());
        assertTrue(service.isPrepared());
        assertNull(host.notification());

        // With the screen finished, play/pause resumes from the earlier pause; closing the
        // notification then releases the player.
        host.device.top().finish();
        host.device.settle();
        host.send(new Intent(PlaybackService.ACTION_PLAY_PAUSE_LEAVE_FOREGROUND));
        host.send(new Intent(PlaybackService.ACTION_CLOSE_NOTIFICATION));
        assertFalse(service.isPrepared());
        assertNull(host.notification());
    }
}
