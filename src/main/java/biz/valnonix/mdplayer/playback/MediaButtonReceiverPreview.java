/*
 * Maps hardware keys of the play/pause kind to a single preview toggle broadcast, acting on key
 * release and dropping key-down events.
 */
package biz.valnonix.mdplayer.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonReceiverPreview extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent == null) {
            return;
        }
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            return;
        }

        // Stop, next, previous and every other key are ignored, since only the play/pause keys are
        // listed.
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                context.sendBroadcast(new Intent("biz.valnonix.mdplayer.PLAY_PAUSE_PREVIEW"));
                break;
        }
    }
}
