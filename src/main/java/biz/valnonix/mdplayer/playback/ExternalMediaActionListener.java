/*
 * Starts a media library scan whenever external storage is mounted or removed, through a broadcast
 * receiver that the owner registers and unregisters with a Context.
 */
package biz.valnonix.mdplayer.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.utils.models.Action0;

public class ExternalMediaActionListener {

    private static final String TAG = "ExternalMediaActionLnr";

    /**
     * Action run on each broadcast; it defaults to starting the music scan.
     */
    private Action0 mAction = MusicGrabberService::startScan;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "Storage state changed. Intent: " + intent);
            mAction.call();
        }
    };
    private IntentFilter mIntentFilter;

    public ExternalMediaActionListener() {
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // The storage broadcasts carry the volume as a file: URI, which only a filter with that scheme matches.
        mIntentFilter.addDataScheme("file");
    }

    /**
     * Each register must be matched by an unregister on the same Context. Unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    public void register(Context context) {
        context.registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(mBroadcastReceiver);
    }
}
