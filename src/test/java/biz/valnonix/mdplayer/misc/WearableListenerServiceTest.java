/*
 * Checks that each message path a watch sends to the phone makes the app start PlaybackService
 * with the matching intent action. The test builds a Wearable API client, sends one message per
 * table row, runs the main looper so the message gets delivered, and then reads the next service
 * start that Robolectric recorded.
 */
package biz.valnonix.mdplayer.misc;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.playback.PlaybackService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WearableListenerServiceTest {

    @Test
    public void eachWatchPathStartsThePlayerWithItsAction() {
        Application app = RuntimeEnvironment.getApplication();
        new Device();
        GoogleApiClient watch = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        watch.connect();
        // Each row pairs a message path with the action the started service intent should carry;
        // for "/next" the expected action is null.
        String[][] paths = {
                {"/launch_phone_service", "biz.valnonix.mdplayer.START_FROM_WEAR_APP"},
                {"/request_playlists", "biz.valnonix.mdplayer.REQUEST_PLAYLISTS"},
                {"/request_state", "biz.valnonix.mdplayer.REQUEST_STATE"},
                {"/request_metadata", "biz.valnonix.mdplayer.REQUEST_METADATA"},
                {"/next", null},
        };
        for (String[] path : paths) {
            // The message goes to the node "phone" with no payload, so only the path can tell the
            // paths apart.
            Wearable.MessageApi.sendMessage(watch, "phone", path[0], null);
            // Idling the main looper delivers the message and runs the resulting startService
            // before the recorded starts are read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started.getComponent().getClassName().equals(WearableListenerService.class.getName())) {
                // Robolectric records the bind of the listener service as a start too.
                started = shadowOf(app).getNextStartedService();
            }
            assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());
            // The path is the assertion message, so a failure names the row that broke.
            assertEquals(path[0], path[1], started.getAction());
        }
    }
}
