/*
 * Turns hardware media key events into the player's own broadcast actions. Keys of the play/pause
 * kind all send one play/pause action. Stop, next and previous each map to their own action.
 */
package biz.valnonix.mdplayer.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent == null) {
            return;
        }
        // Key-down events are dropped, so a press and release sends one broadcast, on release.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            return;
        }

        // Keys not listed below are ignored.
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                context.sendBroadcast(new Intent("biz.valnonix.mdplayer.PLAY_PAUSE_LEAVE_FOREGROUND"));
                break;
            // The play and pause keys send the same action as the play/pause key, so the receiver
            // of that action can't tell them apart.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                context.sendBroadcast(new Intent("biz.valnonix.mdplayer.PLAY_PAUSE_LEAVE_FOREGROUND"));
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                context.sendBroadcast(new Intent("biz.valnonix.mdplayer.PLAY_PAUSE_LEAVE_FOREGROUND"));
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                context.sendBroadcast(new Intent("biz.valnonix.mdplayer.STOP"));
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                context.sendBroadcast(new Intent("biz.valnonix.mdplayer.NEXT"));
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                context.sendBroadcast(new Intent("biz.valnonix.mdplayer.PREVIOUS"));
                break;
        }

    }
}
