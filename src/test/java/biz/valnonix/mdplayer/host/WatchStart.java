package biz.valnonix.mdplayer.host;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;

import biz.valnonix.mdplayer.MDPlayerWearApplication;
import biz.valnonix.mdplayer.MainActivity;
import biz.valnonix.mdplayer.misc.WearableListenerService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the watch app as a watch does (README: "Start the watch app"): MDPlayerWearApplication and
 * MainActivity at a watch size. Run it with -Dtest=WatchStart; -Dsteps and -Dout as for PhoneStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MDPlayerWearApplication.class, qualifiers = "w227dp-h227dp-round-watch-hdpi")
public class WatchStart {

    @Test
    public void start() throws IOException {
        Device device = new Device();
        // The watch's package holds the watch app only: the phone's listener service is not on it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(
                new ComponentName(RuntimeEnvironment.getApplication(), WearableListenerService.class));
        File out = new File(System.getProperty("out", "target/start/watch"));
        device.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        PhoneStart.show(device, new File(out, "0-start.png"));
        int n = 1;
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.isEmpty()) {
                System.out.println("[step " + n + "] " + step);
                device.step(step);
                PhoneStart.show(device, new File(out, n++ + "-" + step.replaceAll("[^A-Za-z0-9_]", "_") + ".png"));
            }
        }
    }
}
