/*
 * Checks how MediaButtonReceiver and MediaButtonReceiverPreview act on media key broadcasts
 * against a running PlaybackService. Each key is handed to a fresh receiver as a down event and
 * then an up event, with the fake device settled after each. The main test walks through pause,
 * play, next, previous, the headset hook, play/pause and stop on the normal queue. The preview
 * test starts a preview by intent and uses the preview receiver.
 */
package biz.valnonix.mdplayer.playback;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import static biz.valnonix.mdplayer.playback.ServiceHost.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Media keys as the system hands them to the receiver the app named to it. */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonReceiverTest {

    /**
     * Owns the app, the fake device and the started service that each test drives.
     */
    private final ServiceHost host = new ServiceHost();
    private PlaybackService service;

    @Before
    public void startWithAnAlbum() throws Exception {
        // Lays the album tracks in the library before the service starts; the tests expect them to
        // play as Alpha, Bravo and Charlie.
        ServiceHost.album();
        service = host.start();
    }

    /** The system makes the named receiver and hands it the key going down and up. */
    private void press(BroadcastReceiver receiver, int key) {
        // Both halves of a key press are sent, and the device settles after each so the service
        // has acted before the next event or assertion.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            receiver.onReceive(host.app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
            host.device.settle();
        }
    }

    @Test
    public void mediaKeysControlPlayback() {
        // The queue starts on the first track, Alpha, and plays.
        host.play(TrackListsManager.getAllMusicTrackList());

        press(new MediaButtonReceiver(), KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(service.isPlaying());
        press(new MediaButtonReceiver(), KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(service.isPlaying());
        press(new MediaButtonReceiver(), KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Bravo", current());
        press(new MediaButtonReceiver(), KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Alpha", current());
        // The headset hook acts as a toggle here: playing turns to paused.
        press(new MediaButtonReceiver(), KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(service.isPlaying());
        press(new MediaButtonReceiver(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service.isPlaying());

        // Stop resets the position to 0 and removes the playback notification as well as pausing.
        press(new MediaButtonReceiver(), KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());
        assertNull(host.notification());
    }

    @Test
    public void duringAPreviewThePlayPauseKeysToggleThePreview() throws Exception {
        // The preview is started with the file's URI as the intent data; until a play key comes,
        // the service is not playing.
        host.app.startService(new Intent(host.app, PlaybackService.class).setAction(PlaybackService.ACTION_PLAY_PREVIEW)
                .setData(Uri.fromFile(ServiceHost.file("Album/2.mp3"))));
        host.device.settle();
        assertFalse(service.isPlaying());

        press(new MediaButtonReceiverPreview(), KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(service.isPlaying());
        // Next during a preview leaves the preview playing.
        press(new MediaButtonReceiverPreview(), KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(service.isPlaying());
        press(new MediaButtonReceiverPreview(), KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(service.isPlaying());
    }
}
