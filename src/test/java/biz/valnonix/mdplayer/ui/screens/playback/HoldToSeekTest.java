package biz.valnonix.mdplayer.ui.screens.playback;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.playback.ServiceHost;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;

import static biz.valnonix.mdplayer.playback.ServiceHost.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The playback screen's forward and rewind buttons: a hold seeks, a tap skips. */
@RunWith(RobolectricTestRunner.class)
public class HoldToSeekTest {

    private final ServiceHost host = new ServiceHost();

    /** A finger held on the button for the given time, then lifted. */
    private void press(String button, long millis) {
        View view = host.device.find(button);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
            if (action == MotionEvent.ACTION_UP || millis > 0) {
                host.device.advance(action == MotionEvent.ACTION_DOWN ? millis : 0);
            }
        }
    }

    @Test
    public void holdingSeeksFurtherTheLongerItIsHeldAndATapSkips() throws Exception {
        ServiceHost.album();
        PlaybackService service = host.start();
        host.device.launch(new Intent(host.app, MainFragmentHolderActivity.class));
        host.device.tap("Album");
        host.device.tap("Alpha");

        press("btn_ffwd_playback_fragment", 2000);
        int held = service.getCurrentPosition();
        assertEquals("Alpha", current());
        assertTrue("at " + held, held > 2000 + 2000 + 4000 + 6000);

        press("btn_rew_playback_fragment", 1500);
        assertTrue("at " + service.getCurrentPosition(), service.getCurrentPosition() < held);

        press("btn_ffwd_playback_fragment", 0);
        assertEquals("Bravo", current());
        assertTrue(service.isPlaying());
    }
}
