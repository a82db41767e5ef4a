/*
 * Immutable pair of a track's duration and playback position; the no-argument form gives both as
 * zero.
 */
package biz.valnonix.mdplayer.ui.screens.playback;

public class TrackTime {
    final public int duration;
    final public int position;

    public TrackTime() {
        this(0, 0);
    }

    public TrackTime(int duration, int position) {
        this.duration = duration;
        this.position = position;
    }
}
