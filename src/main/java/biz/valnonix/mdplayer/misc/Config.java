package biz.valnonix.mdplayer.misc;

/**
 * App runtime parameters.
 */
public interface Config {
    /**
     * Number of tracks in 'Most played tracks'.
     */
    int MOST_PLAYED_TRACKS_COUNT_LIMIT = 100;
    /**
     * Number of playbacks specifies a boundary for include/exclude
     * mechanism for 'Most played tracks'.
     */
    int MOST_PLAYED_TRACK_PLAYBACKS_THRESHOLD = 3;
}
