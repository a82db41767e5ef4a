package biz.valnonix.mdplayer.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's MediaPlayer: Robolectric's, except that while a seek is under way the position is
 * the seek's target, as the platform's player answers (Robolectric's answers the old position).
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected int getCurrentPosition() {
        int position = super.getCurrentPosition();
        return getPendingSeek() >= 0 ? getPendingSeek() : position;
    }
}
