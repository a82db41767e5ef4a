package biz.valnonix.mdplayer.host;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * A text toast of an app that targets API 29 (this app) has a view holding android.R.id.message,
 * as on a device; Robolectric's toasts have none. Registered in robolectric.properties.
 */
@Implements(Toast.class)
public class LegacyToastShadow extends ShadowToast {

    @Implementation
    @Override
    protected View getView() {
        if (super.getView() == null) {
            FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
            TextView message = new TextView(RuntimeEnvironment.getApplication());
            message.setId(android.R.id.message);
            frame.addView(message);
            setView(frame);
        }
        return super.getView();
    }
}
