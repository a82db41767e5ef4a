/*
 * Receives broadcasts fired by widget buttons and forwards each button's action string to
 * PlaybackService as that service intent's action. createIntent builds these broadcasts, and
 * WidgetManager wraps them in PendingIntents.
 */
package biz.valnonix.mdplayer.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.storage.StorageUtils;
import biz.valnonix.mdplayer.ui.screens.LauncherActivity;

/**
 * Broadcast receiver to receiving all events from player desktop widget(s)
 */
public class WidgetActionBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION = "biz.valnonix.mdplayer.WIDGET_ACTION";
    private static final String EXTRA_WIDGET_ACTION = "EXTRA_WIDGET_ACTION";
    private static final String TAG = "WidgetActionBroadcastRe";

    /**
     * The button's action rides in an extra; the intent's own action is the same fixed ACTION for
     * every button.
     */
    public static Intent createIntent(Context context, String widgetAction) {
        Intent receiverIntent = new Intent(context, WidgetActionBroadcastReceiver.class);
        receiverIntent.setAction(ACTION);
        receiverIntent.putExtra(EXTRA_WIDGET_ACTION, widgetAction);
        return receiverIntent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive() action: " + extractWidgetAction(intent));

        // Without the storage permission that StorageUtils checks, the service is not started; the
        // launcher activity opens in a new, cleared task instead.
        if (!StorageUtils.hasRWStoragePermission(context)) {
            Intent launcherIntent = new Intent(context, LauncherActivity.class);
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(launcherIntent);

        } else {
            Intent playbackServiceIntent = new Intent(context, PlaybackService.class);
            playbackServiceIntent.setAction(extractWidgetAction(intent));

            // From Android O on, starting a service from the background needs
            // startForegroundService, which obliges the service to call startForeground soon
            // after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getApplicationContext().startForegroundService(playbackServiceIntent);

            } else {
                context.getApplicationContext().startService(playbackServiceIntent);
            }
        }
    }

    private String extractWidgetAction(Intent intent) {
        return intent.getStringExtra(EXTRA_WIDGET_ACTION);
    }
}
