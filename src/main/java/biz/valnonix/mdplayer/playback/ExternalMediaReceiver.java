/*
 * When storage is ejected, stops playback and rescans the library if the current track lies
 * outside the primary external storage path.
 */
package biz.valnonix.mdplayer.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.mdplayer.models.TrackInfo;

public class ExternalMediaReceiver extends BroadcastReceiver {

    private static final String TAG = ExternalMediaReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Storage state changed. Intent: " + intent);
        // Only ACTION_MEDIA_EJECT is handled; any other action does nothing.
        if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
            TrackInfo currentTrack =
                    PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrack();
            if (currentTrack != null) {
                Uri trackUri = currentTrack.getFileUri();
                String externalStorageDir =
                        Environment.getExternalStorageDirectory().getPath();
                // Checks whether the encoded path of the track URI begins with the primary
                // external storage path. A track under that path keeps playing; any other sends
                // the stop broadcast and starts a scan.
                if (!trackUri.getEncodedPath().startsWith(externalStorageDir)) {
                    Intent stopIntent = new Intent("biz.valnonix.mdplayer.STOP");
                    MDPlayerApplication.getInstance().sendBroadcast(stopIntent);
                    MusicGrabberService.startScan();
                }
            }
        }
    }
}
