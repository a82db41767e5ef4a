package biz.valnonix.mdplayer.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The device's Activity: Robolectric's, except that the back key finishes the activity through its
 * own finish(), which an app may override (Robolectric's only marks it finished).
 */
@Implements(Activity.class)
public class DeviceActivity extends ShadowActivity {

    @Implementation
    @Override
    protected void onBackPressed() {
        realActivity.finish();
    }
}
