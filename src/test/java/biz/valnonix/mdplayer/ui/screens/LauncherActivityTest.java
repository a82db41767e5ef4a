package biz.valnonix.mdplayer.ui.screens;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.dialogs.UserDataGatheringDialogFragment;
import biz.valnonix.mdplayer.host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void firstLaunchShowsTheConsentDialog() {
        Device device = new Device();
        LauncherActivity activity = device.launch(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));

        assertTrue(RuntimeEnvironment.getApplication() instanceof MDPlayerApplication);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("UserDataGatheringDialogFragment")
                instanceof UserDataGatheringDialogFragment);
        assertTrue(device.texts().contains("Accept"));
        assertEquals(false, device.find("inform_gather_dialog_btn_ok").isEnabled());
    }
}
