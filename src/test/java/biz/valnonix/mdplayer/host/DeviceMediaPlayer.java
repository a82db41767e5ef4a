package biz.valnonix.mdplayer.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's MediaPlayer: Robolectric's, except that while a seek is under way the position is
 * the seek's target and a start plays from there, as the platform's player does (Robolectric's
 * answers the old position and times the end of the track from it).
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected int getCurrentPosition() {
        int position = super.getCurrentPosition();
        return getPendingSeek() >= 0 ? getPendingSeek() : position;
    }

    @Implementation
    @Override
    protected void start() {
        if (getPendingSeek() >= 0) {
            setCurrentPosition(getPendingSeek());
        }
        super.start();
    }
}
