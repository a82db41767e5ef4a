/*
 * Reports whether the playing track's file sits under the external storage root, through
 * AnalyticsEventHelper.sendCustomEvent, and switches Firebase collection on or off.
 */
package biz.valnonix.mdplayer.analytics;

import android.os.Bundle;
import android.os.Environment;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.models.TrackInfo;

public class AnalyticsMisc
{
    /**
     * A plain string-prefix test of the URI's encoded path against the external storage root path.
     */
    private static boolean isTrackLocal(TrackInfo trackInfo)
    {
        return trackInfo.getFileUri().getEncodedPath().startsWith(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * A null track sends nothing.
     */
    public static void sendTrackLocation(TrackInfo trackInfo)
    {
        if (trackInfo != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString("value", (isTrackLocal(trackInfo)) ?
                "Local Memory" : "External Memory");
            AnalyticsEventHelper.sendCustomEvent(R.string.ga_playing_track_location, bundle);
        }
    }

    /**
     * No null check here, so getAnalytics must return an instance.
     */
    public static void setAnalyticsEnabled(boolean enabled)
    {
        MDPlayerApplication.getInstance().getAnalytics().setAnalyticsCollectionEnabled(enabled);
    }
}
