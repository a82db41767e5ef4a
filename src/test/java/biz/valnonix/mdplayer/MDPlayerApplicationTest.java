/*
 * Checks what the application has set up by the time a Robolectric test runs. The singleton must
 * point at the running app, the analytics and thumbnail cache objects must exist, and the
 * notification manager must hold each channel the enum declares, with that channel's name and low
 * importance.
 */
package biz.valnonix.mdplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import biz.valnonix.utils.anroid.models.NotificationChannelInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MDPlayerApplicationTest {

    @Test
    public void startSetsUpAnalyticsThumbnailCacheAndBothNotificationChannels() {
        MDPlayerApplication app = (MDPlayerApplication) RuntimeEnvironment.getApplication();

        assertSame(app, MDPlayerApplication.getInstance());
        assertNotNull(app.getAnalytics());
        assertNotNull(app.getThumbnailCacheManager());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (NotificationChannelInfo info : NotificationChannelInfo.values()) {
            NotificationChannel channel = notifications.getNotificationChannel(info.id);
            assertEquals(info.name, channel.getName());
            assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        }
        // The count pins the whole set, so a channel registered outside the enum would make this
        // fail.
        assertEquals(2, notifications.getNotificationChannels().size());
    }
}
