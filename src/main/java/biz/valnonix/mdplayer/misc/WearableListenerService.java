/*
 * Receives messages from a paired wearable and forwards them to PlaybackService as an action on a
 * started-service intent. The message path picks the action: launching from the watch, or requests
 * for playlists, playback state or metadata. A launch message also sends an analytics event. A
 * path that matches none of these still starts the service, with an intent that has no action.
 */
package biz.valnonix.mdplayer.misc;

import android.content.Intent;
import android.util.Log;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.analytics.AnalyticsEventHelper;
import biz.valnonix.mdplayer.playback.PlaybackService;

import com.google.android.gms.wearable.MessageEvent;

public class WearableListenerService extends com.google.android.gms.wearable.WearableListenerService {
    private static final String TAG = "WearableListenerService";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        Log.d(TAG, "#cmnd# " + "WearableListenerService.onMessageReceived() path: " + path);

        Intent intentPlaybackService = new Intent(this, PlaybackService.class);
        intentPlaybackService.addFlags(Intent.FLAG_FROM_BACKGROUND);

        // Paths are compared exactly, with case, so other spellings fall through to the
        // action-less intent.
        if (path.equals("/launch_phone_service")) {
            intentPlaybackService.setAction("biz.valnonix.mdplayer.START_FROM_WEAR_APP");
            AnalyticsEventHelper.sendCustomEvent(R.string.ga_connect_android_wear, null);
        }
        else if (path.equals("/request_playlists")) {
            intentPlaybackService.setAction("biz.valnonix.mdplayer.REQUEST_PLAYLISTS");
        }
        else if (path.equals("/request_state")) {
            intentPlaybackService.setAction("biz.valnonix.mdplayer.REQUEST_STATE");
        }
        else if (path.equals("/request_metadata")) {
            intentPlaybackService.setAction("biz.valnonix.mdplayer.REQUEST_METADATA");
        }

        startService(intentPlaybackService);
    }
}
